/*
 * Receives the product ids of all purchases in one flat list.
 */
package net.ralleria.roularta.rmgmagazine.utils.billing;

import java.util.ArrayList;

public interface PurchasedItemsListener {

    void onPurchasedItemsLoaded(ArrayList<String> purchasedItemsIds);
}
