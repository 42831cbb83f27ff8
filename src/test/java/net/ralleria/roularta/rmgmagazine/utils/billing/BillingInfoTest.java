/*
 * Checks BillingInfo's answers through StandInBillingClient, set as RMGApplication's client: cover
 * price normalisation, null answers, the per-product specials callback and flattened purchases.
 * Each assertion directly follows its call, so each listener must have run before the call
 * returns.
 */
package net.ralleria.roularta.rmgmagazine.utils.billing;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;
import net.ralleria.roularta.rmgmagazine.stubs.StandInBillingClient;
import net.ralleria.roularta.rmgmagazine.ui.activities.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingInfoTest {

    /**
     * Created with new rather than through Robolectric, since it only has to be a non-null
     * Activity.
     */
    private final BaseActivity activity = new BaseActivity();
    private final StandInBillingClient store = new StandInBillingClient();

    @Test
    public void coverPricesAreNormalisedAndKeyedByTheirProductId() throws Exception {
        ArrayList<PublicationDate> dates = new ArrayList<>();
        // The first key starts with KNACK, yet its expected price appears under KW20210301, so
        // answers are keyed by the upper-cased product id, not by the date key passed in.
        for (String key : new String[]{"KNACK20210301", "KW20210302", "KW20210303", "KW20210304"}) {
            ArrayList<Publication> covers = new ArrayList<>();
            covers.add(new Publication(null, key));
            dates.add(new PublicationDate(key, covers));
        }
        // Euro prices lose the sign, spaces and no-break spaces, and the comma becomes a point:
        // 2,99 € and €2,99 give 2.99, and 1 299,00 € gives 1299.00. The dollar price $2.99 stays
        // as it is.
        addProduct("kw20210301", "2,99 \u20ac");
        addProduct("kw20210302", "\u20ac2,99");
        addProduct("kw20210303", "$2.99");
        addProduct("kw20210304", "1\u00a0299,00\u00a0\u20ac");
        RMGApplication.getInstance().mBillingClient = store;

        final Map<String, String> prices = new HashMap<>();
        BillingInfo.getPayableCovers(activity, dates, payableCovers -> {
            for (PublicationDate payableCover : payableCovers) {
                prices.put(payableCover.getPublicationDateKey(), payableCover.getPrice());
            }
        });

        Map<String, String> expected = new HashMap<>();
        expected.put("KW20210301", "2.99");
        expected.put("KW20210302", "2.99");
        expected.put("KW20210303", "$2.99");
        expected.put("KW20210304", "1299.00");
        assertEquals(expected, prices);
    }

    @Test
    public void noConnectedClientNoActivityOrNothingToQueryAnswersNull() {
        ArrayList<PublicationDate> dates = new ArrayList<>();
        dates.add(new PublicationDate("20210301", new ArrayList<>(Arrays.asList(new Publication(null, "KW20210301")))));
        ArrayList<Publication> specials = new ArrayList<>(Arrays.asList(new Publication("KW", "20210401", "20210401", "KW20210401", 0, null)));
        final List<Object> answers = new ArrayList<>();

        // The real client, with no Play Store to connect to.
        BillingInfo.getPayableCovers(activity, dates, answers::add);
        BillingInfo.getPayableExtraCovers(activity, specials, answers::add);
        // From here the client is connected, so the remaining nulls come from the null activity
        // and the empty specials list.
        RMGApplication.getInstance().mBillingClient = store;
        BillingInfo.getPayableCovers(null, dates, answers::add);
        BillingInfo.getPayableExtraCovers(activity, new ArrayList<Publication>(), answers::add);

        assertEquals(Arrays.asList(null, null, null, null), answers);
    }

    @Test
    public void specialsListenerIsCalledOncePerProductWithTheListSoFar() throws Exception {
        ArrayList<Publication> specials = new ArrayList<>();
        specials.add(new Publication("KW", "20210401", "20210401", "KW20210401", 0, null));
        specials.add(new Publication("KW", "20210415", "20210415", "KW20210415", 0, null));
        // Specials keep the store's price text unchanged, unlike covers, and are keyed by the
        // product id in lower case.
        addProduct("kwspecials20210401", "\u20ac4,99");
        addProduct("kwspecials20210415", "5,99 \u20ac");
        RMGApplication.getInstance().mBillingClient = store;

        final List<String> calls = new ArrayList<>();
        BillingInfo.getPayableExtraCovers(activity, specials, payableExtraCovers -> {
            StringBuilder call = new StringBuilder();
            for (Publication special : payableExtraCovers) {
                call.append(special.getPublicationKey()).append('=').append(special.getPrice()).append(' ');
            }
            calls.add(call.toString().trim());
        });

        // Two calls: the first with one product, the second with both.
        assertEquals(Arrays.asList("kwspecials20210401=\u20ac4,99",
                "kwspecials20210401=\u20ac4,99 kwspecials20210415=5,99 \u20ac"), calls);
    }

    @Test
    public void purchasesWithSeveralProductIdsAreFlattened() throws Exception {
        // A purchase may hold several ids under productIds or one under productId. Both shapes are
        // flattened into one list, in purchase order.
        store.addPurchase("{\"productIds\":[\"kw20210301\",\"kw20210308\"]}");
        store.addPurchase("{\"productId\":\"kwspecials20210401\"}");
        RMGApplication.getInstance().mBillingClient = store;

        final List<String> bought = new ArrayList<>();
        BillingInfo.getPurchases(bought::addAll);

        assertEquals(Arrays.asList("kw20210301", "kw20210308", "kwspecials20210401"), bought);
    }

    private void addProduct(String productId, String price) throws Exception {
        // The type inapp must match the sku type that StandInBillingClient compares with each
        // query.
        store.addProduct("{\"productId\":\"" + productId + "\",\"type\":\"inapp\",\"price\":\"" + price + "\"}");
    }
}
