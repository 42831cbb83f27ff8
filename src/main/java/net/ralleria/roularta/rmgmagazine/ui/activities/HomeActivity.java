/*
 * Shows one list of strings built from stored magazines and billing answers. On the first launch
 * it sets the conversion flag, shows a progress dialog and starts OldAppMagazinesConverter, and
 * the tests see that run end with the dialog dismissed and the activity restarted. Later launches
 * list the stored date keys and special keys, then ask BillingInfo for purchases, cover prices and
 * special prices, whose callbacks append more rows.
 */
package net.ralleria.roularta.rmgmagazine.ui.activities;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;
import net.ralleria.roularta.rmgmagazine.utils.SaveExtraPublication;
import net.ralleria.roularta.rmgmagazine.utils.SavePublicationDate;
import net.ralleria.roularta.rmgmagazine.utils.billing.BillingInfo;
import net.ralleria.roularta.rmgmagazine.utils.billing.PayableCoversListener;
import net.ralleria.roularta.rmgmagazine.utils.billing.PayableExtraCoversListener;
import net.ralleria.roularta.rmgmagazine.utils.billing.PurchasedItemsListener;
import net.ralleria.roularta.rmgmagazine.utils.compatibility.OldAppMagazinesConverter;

/**
 * Lists the downloaded magazines with their store prices and the bought products. Its first launch
 * moves the old app's magazines over instead, and restarts when that is done.
 */
public class HomeActivity extends BaseActivity implements PayableCoversListener,
        PayableExtraCoversListener, PurchasedItemsListener {

    /**
     * Kept in this activity's own preferences file. Once it is true, launches skip the conversion
     * and build the list.
     */
    private static final String OLD_MAGAZINES_CONVERTED = "old_magazines_converted";

    public ProgressDialog progressDialogOldMagazines;
    private ArrayAdapter<String> rows;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        rows = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.list_magazines)).setAdapter(rows);

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (!preferences.getBoolean(OLD_MAGAZINES_CONVERTED, false)) {
            // Set before the conversion starts, so a later launch never starts it again, whatever
            // its outcome.
            preferences.edit().putBoolean(OLD_MAGAZINES_CONVERTED, true).apply();
            progressDialogOldMagazines = ProgressDialog.show(this, null, getString(R.string.converting_old_magazines), true);
            new OldAppMagazinesConverter(this).convertAllOldMagazines();
            // Leaves the list empty; the restarted instance fills it from the converted data.
            return;
        }

        // Both lists are read from SharedPreferences maps, so their order is not fixed.
        ArrayList<PublicationDate> publicationDates = SavePublicationDate.getAllPublicationDates(this);
        ArrayList<Publication> extraPublications = SaveExtraPublication.getAllExtraPublications(this);
        for (PublicationDate publicationDate : publicationDates) {
            rows.add(publicationDate.getPublicationDateKey());
        }
        for (Publication publication : extraPublications) {
            rows.add(publication.getPublicationKey());
        }
        // Rows from these three requests are added whenever each listener fires. With
        // StandInBillingClient the test sees purchases first, then cover prices, then specials.
        BillingInfo.getPurchases(this);
        BillingInfo.getPayableCovers(this, publicationDates, this);
        BillingInfo.getPayableExtraCovers(this, extraPublications, this);
    }

    public void restartActivity() {
        finish();
        startActivity(getIntent());
    }

    @Override
    public void onPayableCoversLoaded(ArrayList<PublicationDate> payableCovers) {
        // Null means no prices could be loaded, and then no row is added.
        if (payableCovers != null) {
            for (PublicationDate payableCover : payableCovers) {
                rows.add(payableCover.getPublicationDateKey() + " " + payableCover.getPrice());
            }
        }
    }

    /**
     * Called once per product with the list so far, so only its newest product is added.
     */
    @Override
    public void onPayableExtraCoversLoaded(ArrayList<Publication> payableExtraCovers) {
        if (payableExtraCovers != null) {
            // For two specials the listener gets [a], then [a, b], so a and b are each added once;
            // adding the whole list would list a twice.
            Publication newest = payableExtraCovers.get(payableExtraCovers.size() - 1);
            rows.add(newest.getPublicationKey() + " " + newest.getPrice());
        }
    }

    @Override
    public void onPurchasedItemsLoaded(ArrayList<String> purchasedItemsIds) {
        rows.addAll(purchasedItemsIds);
    }
}
