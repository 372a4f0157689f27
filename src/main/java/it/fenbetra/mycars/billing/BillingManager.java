/*
 * Builds the billing client with the updates listener as its purchase listener and starts
 * connecting at once. When setup reports OK, it marks the state connected, tells the listener and
 * loads the owned in-app purchases; any other code, or a later disconnect, sets the state back to
 * 0. connectionState and billingClientResponseCode are public, so callers can check them before
 * querying SKUs or starting a flow. The constructor is the only place here that calls connect().
 */
package it.fenbetra.mycars.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

/**
 * Wraps the Play Billing client: connects, lists SKUs, starts purchase flows and reports the owned
 * purchases through the BillingUpdatesListener. connectionState is 0 (disconnected), 1 (connecting)
 * or 2 (connected).
 */
public final class BillingManager {
    public int connectionState = 0;
    public int billingClientResponseCode = BillingClient.BillingResponse.SERVICE_DISCONNECTED;

    private final Activity activity;
    private final BillingUpdatesListener updatesListener;
    private final BillingClient billingClient;

    public BillingManager(Activity activity, BillingUpdatesListener updatesListener) {
        this.activity = activity;
        this.updatesListener = updatesListener;
        billingClient = BillingClient.newBuilder(activity).setListener(updatesListener).build();
        connect();
    }

    public void connect() {
        // Marked as connecting before startConnection, so callers can tell a pending setup from a
        // failed one.
        connectionState = 1;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                billingClientResponseCode = responseCode;
                if (responseCode == BillingClient.BillingResponse.OK) {
                    connectionState = 2;
                    updatesListener.onBillingClientSetupFinished();
                    queryPurchases();
                } else {
                    connectionState = 0;
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                connectionState = 0;
                billingClientResponseCode = BillingClient.BillingResponse.SERVICE_DISCONNECTED;
            }
        });
    }

    public void queryPurchases() {
        // Only INAPP purchases are queried, and the response code and list go straight to the
        // listener, even when the code is an error.
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        updatesListener.onPurchasesLoaded(result.getResponseCode(), result.getPurchasesList());
    }

    public void querySkuDetailsAsync(String itemType, List<String> skuList, SkuDetailsResponseListener listener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build();
        billingClient.querySkuDetailsAsync(params, listener);
    }

    public void initiatePurchaseFlow(String skuId, String billingType) {
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSku(skuId).setType(billingType).build());
    }

    public void destroy() {
        billingClient.endConnection();
        // The state is reset after the connection ends, so connect() is needed before the client
        // is used again.
        connectionState = 0;
    }
}
