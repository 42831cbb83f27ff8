/*
 * Sets up app-wide billing. onCreate records the application for getInstance, builds a billing
 * client with pending purchases enabled, and starts its connection, all before any activity is
 * created.
 */
package net.ralleria.roularta.rmgmagazine;

import android.app.Application;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

/**
 * Keeps the app-wide billing client, connected once when the app starts.
 */
public class RMGApplication extends Application {

    /**
     * Null until onCreate has run, so getInstance gives null before then.
     */
    private static RMGApplication instance;

    /**
     * Public and not final, so tests replace it with a client of their own after startup.
     */
    public BillingClient mBillingClient;

    public static RMGApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Nothing in the app launches a purchase flow yet, so updates need no handling.
        mBillingClient = BillingClient.newBuilder(this)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                    }
                })
                .enablePendingPurchases()
                .build();
        // Both the setup result and any later disconnection are ignored by these empty callbacks.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }
}
