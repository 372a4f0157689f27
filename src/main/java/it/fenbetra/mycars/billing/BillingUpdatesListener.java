/*
 * Turns billing results into recorded licenses. Both the purchase-flow callback and the
 * owned-purchases query send an OK result to recordPurchases. That method records premium once,
 * sets the singleton's cached flags and refreshes the adapter. The matching screen callback then
 * runs. When setup finishes, the only effect is asking the screen to load its products.
 */
package it.fenbetra.mycars.billing;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import it.fenbetra.mycars.LicenseManager;

import java.util.List;

/**
 * Records the purchases that billing reports in LicenseManager, then tells the screen.
 */
public class BillingUpdatesListener implements PurchasesUpdatedListener {
    private final Context context;
    private final BillingCallbacks callbacks;

    public BillingUpdatesListener(BillingCallbacks callbacks, Context context) {
        this.context = context;
        this.callbacks = callbacks;
    }

    void onBillingClientSetupFinished() {
        callbacks.loadProducts();
    }

    /** Result of a purchase flow. */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // A cancelled or failed flow, a null list and an empty list all leave the licenses and the
        // screen untouched.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null && !purchases.isEmpty()) {
            recordPurchases(purchases);
            callbacks.onPurchaseCompleted();
        }
    }

    /** Result of a query of the owned purchases. */
    void onPurchasesLoaded(int responseCode, List<Purchase> purchases) {
        // With OK, even a null list reaches callbacks.onPurchasesLoaded, because recordPurchases
        // returns early and skips only refreshAdapter.
        if (responseCode == BillingClient.BillingResponse.OK) {
            recordPurchases(purchases);
            callbacks.onPurchasesLoaded();
        }
    }

    private void recordPurchases(List<Purchase> purchases) {
        if (purchases == null) return;
        for (Purchase purchase : purchases) {
            // "premium_license" is the only product (PurchaseHandlers)
            if ("premium_license".equals(purchase.getSku()) && !LicenseManager.hasPremiumLicense(context)) {
                // The hasPremiumLicense check means a purchase reported again, by the flow and
                // then by the query, is recorded only once.
                LicenseManager.onPremiumPurchased(context);
                LicenseManager.getInstance().premiumLicenseCached = true;
                // premium grants pro access too (LicenseManager.hasProAccess)
                LicenseManager.getInstance().proLicenseCached = true;
            }
        }
        // Runs for every non-null list, even one holding no premium purchase.
        callbacks.refreshAdapter();
    }
}
