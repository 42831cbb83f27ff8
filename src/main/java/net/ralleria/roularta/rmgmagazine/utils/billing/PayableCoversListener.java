/*
 * Receives cover prices from BillingInfo, or null when none could be loaded.
 */
package net.ralleria.roularta.rmgmagazine.utils.billing;

import java.util.ArrayList;

import net.ralleria.roularta.rmgmagazine.models.PublicationDate;

public interface PayableCoversListener {

    void onPayableCoversLoaded(ArrayList<PublicationDate> payableCovers);
}
