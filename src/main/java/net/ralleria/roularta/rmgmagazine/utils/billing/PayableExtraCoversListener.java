/*
 * Called once per found special with the list so far, or once with null.
 */
package net.ralleria.roularta.rmgmagazine.utils.billing;

import java.util.ArrayList;

import net.ralleria.roularta.rmgmagazine.models.Publication;

public interface PayableExtraCoversListener {

    void onPayableExtraCoversLoaded(ArrayList<Publication> payableExtraCovers);
}
