/*
 * Asks the Play billing client, held by the application singleton, for in-app product details and
 * owned purchases, and hands the results to caller-supplied listeners. The two cover methods first
 * turn each item into a product id, query all ids in one asynchronous request and build result
 * objects from each returned detail; getPurchases collects the product ids of every owned
 * purchase. The cover methods pass null to their listener at once when the activity or client is
 * missing, the client is not connected or the input list is empty. Otherwise results arrive later
 * through the billing client's callback, not before the method returns.
 */
package net.ralleria.roularta.rmgmagazine.utils.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;
import net.ralleria.roularta.rmgmagazine.ui.activities.BaseActivity;

public class BillingInfo {

    /**
     * Builds one PublicationDate per returned product detail, keyed by the product id in upper
     * case and carrying a cleaned price string; the order follows the billing response, not
     * coversToDownload.
     */
    public static void getPayableCovers(final BaseActivity activity,
                                        final ArrayList<PublicationDate> coversToDownload,
                                        final PayableCoversListener listener) {

        final ArrayList<PublicationDate> payableCovers = new ArrayList<>();

        if (activity == null || RMGApplication.getInstance().mBillingClient == null ||
                RMGApplication.getInstance().mBillingClient.getConnectionState() != BillingClient.ConnectionState.CONNECTED ||
                coversToDownload.size() == 0) {
            listener.onPayableCoversLoaded(null);
            return;
        }

        final ArrayList<String> coverCodes = new ArrayList<>();
        for (PublicationDate publicationDate : coversToDownload) {
            // Only the first publication of each date is used, and its key needs at least 8
            // characters or substring throws; a key "XYZ12345678" gives "KW12345678", sent as
            // "kw12345678".
            String skuString = "KW" + publicationDate.getPublicationList().get(0).getPublicationKey()
                    .substring(publicationDate.getPublicationList().get(0).getPublicationKey().length() - 8);
            coverCodes.add(skuString.toLowerCase());
        }

        final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(coverCodes).setType(BillingClient.SkuType.INAPP);
        RMGApplication.getInstance().mBillingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

                        // When the query yields no list the listener is not called at all, so
                        // callers get no callback in that case.
                        if (skuDetailsList == null) {
                            return;
                        }

                        for (SkuDetails skuDetails : skuDetailsList) {
                            String sku = skuDetails.getSku();
                            String price = skuDetails.getPrice();
                            PublicationDate payableCover = new PublicationDate("", new ArrayList<Publication>());

                            // The euro sign is stripped from either end, then commas become dots
                            // and normal and non-breaking spaces are removed: "3,99 €" becomes
                            // "3.99", as does "€3,99"; any other currency symbol is kept.
                            if (price.length() > 0 && price.charAt(price.length() - 1) == '\u20ac') {
                                payableCover.setPrice(price.substring(0, price.length() - 1).replace(",", ".").replace(" ", "").replace("\u00A0", ""));
                            } else if (price.length() > 0 && price.charAt(0) == '\u20ac') {
                                payableCover.setPrice(price.substring(1, price.length()).replace(",", ".").replace(" ", "").replace("\u00A0", ""));
                            } else {
                                payableCover.setPrice(price.replace(",", ".").replace(" ", "").replace("\u00A0", ""));
                            }

                            // Upper-casing turns "kw12345678" back into "KW12345678", the form
                            // built before lowering.
                            payableCover.setPublicationDateKey(sku.toUpperCase());
                            payableCovers.add(payableCover);
                        }
                        listener.onPayableCoversLoaded(payableCovers);
                    }
                }
        );
    }

    public static void getPayableExtraCovers(final BaseActivity activity,
                                             final ArrayList<Publication> coversToDownload,
                                             final PayableExtraCoversListener listener) {

        final ArrayList<Publication> payableExtraCovers = new ArrayList<>();

        if (activity == null || RMGApplication.getInstance().mBillingClient == null ||
                RMGApplication.getInstance().mBillingClient.getConnectionState() != BillingClient.ConnectionState.CONNECTED ||
                coversToDownload.size() == 0) {
            listener.onPayableExtraCoversLoaded(null);
            return;
        }

        final ArrayList<String> coverCodes = new ArrayList<>();
        for (Publication publication : coversToDownload) {
            // The id is "kwspecials" followed by the publication date, with no case change applied
            // to the date part.
            String skuString = "KW".toLowerCase() + "specials" + publication.getPublicationDate();
            coverCodes.add(skuString);
        }

        final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(coverCodes).setType(BillingClient.SkuType.INAPP);
        RMGApplication.getInstance().mBillingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        if (skuDetailsList == null) {
                            return;
                        }

                        // Each returned detail becomes a Publication built from price and product
                        // id, and the listener is called after every addition with the same
                        // growing list, so it can fire several times per query.
                        for (SkuDetails skuDetails : skuDetailsList) {
                            String sku = skuDetails.getSku();
                            String price = skuDetails.getPrice();
                            payableExtraCovers.add(new Publication(price, sku));
                            listener.onPayableExtraCoversLoaded(payableExtraCovers);
                        }
                    }
                }
        );
    }

    /**
     * Uses the shared billing client without a connection check and passes every product id of
     * every owned in-app purchase, so a purchase holding several products adds all of them.
     */
    public static void getPurchases(final PurchasedItemsListener listener) {
        RMGApplication.getInstance().mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {

                ArrayList<String> purchasedItemsIds = new ArrayList<>();

                for (Purchase purchase : list) {
                    purchasedItemsIds.addAll(purchase.getSkus());
                }
                listener.onPurchasedItemsLoaded(purchasedItemsIds);
            }
        });
    }
}
