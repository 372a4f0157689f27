// Stand-in for Play Billing Library 1.x com.android.billingclient.api.BillingClient (billing 1.x is not
// served, and the billing service can't be had). It answers unpaid: it connects OK, owns nothing, lists
// the requested SKUs, and a purchase flow completes no purchase (USER_CANCELED). Only tests set it paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    /** SKUs reported as owned by queryPurchases. Empty; main code never fills it (only tests may). */
    static final List<String> ownedSkus = new ArrayList<>();
    /** Whether a purchase flow completes the purchase. False; main code never sets it (only tests may). */
    static boolean purchaseCompletes = false;

    public @interface BillingResponse {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ERROR = 6;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        handler.post(() -> stateListener.onBillingSetupFinished(BillingResponse.OK));
    }

    public void endConnection() {
        ready = false;
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return BillingResponse.SERVICE_DISCONNECTED;
        if (purchaseCompletes) {
            ownedSkus.add(params.getSku());
            handler.post(() -> listener.onPurchasesUpdated(BillingResponse.OK, queryPurchases(params.getSkuType()).getPurchasesList()));
        } else
            handler.post(() -> listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null));
        return BillingResponse.OK;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
        List<Purchase> purchases = new ArrayList<>();
        try {
            for (String sku : ownedSkus)
                purchases.add(new Purchase(new JSONObject().put("productId", sku).toString(), ""));
        } catch (JSONException e) {
            return new Purchase.PurchasesResult(BillingResponse.ERROR, null);
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, purchases);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : params.getSkusList())
                details.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.getSkuType())
                        .put("title", sku + " (MyCars)").put("description", sku).put("price", "1.00 €")
                        .put("price_amount_micros", 1000000L).toString()));
        } catch (JSONException e) {
            handler.post(() -> responseListener.onSkuDetailsResponse(BillingResponse.ERROR, null));
            return;
        }
        handler.post(() -> responseListener.onSkuDetailsResponse(ready ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED, ready ? details : null));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
