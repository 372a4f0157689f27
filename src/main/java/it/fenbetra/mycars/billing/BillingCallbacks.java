package it.fenbetra.mycars.billing;

/**
 * Screen-side billing events. Home listens for purchases, LicenseUpgrade lists the products; each
 * overrides only the events it uses.
 */
public interface BillingCallbacks {
    /** Billing is connected: the SKU details can be queried. */
    default void loadProducts() {
    }

    /** The owned purchases changed the licence state: redraw the product rows. */
    default void refreshAdapter() {
    }

    /** The owned purchases were loaded and recorded. */
    default void onPurchasesLoaded() {
    }

    /** A purchase flow ended with a purchase, now recorded. */
    default void onPurchaseCompleted() {
    }
}
