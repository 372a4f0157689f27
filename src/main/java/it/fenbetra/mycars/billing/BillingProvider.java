package it.fenbetra.mycars.billing;

/**
 * The screen that hosts the billing manager, as seen by the purchase rows.
 */
public interface BillingProvider {
    BillingManager getBillingManager();

    boolean isSubscriptionSupported();

    boolean isInAppSupported();

    boolean hasPurchasedPremium();

    boolean isPurchaseBlocked();
}
