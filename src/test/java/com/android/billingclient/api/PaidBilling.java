package com.android.billingclient.api;

/** Test code only: sets the billing stand-in to paid (owned SKUs, purchase flows that complete) and back. */
public final class PaidBilling {
    public static void own(String sku) {
        BillingClient.ownedSkus.add(sku);
    }

    public static void completePurchases() {
        BillingClient.purchaseCompletes = true;
    }

    public static void unpaid() {
        BillingClient.ownedSkus.clear();
        BillingClient.purchaseCompletes = false;
    }
}
