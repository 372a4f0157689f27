/*
 * Turns a click at an adapter position into a purchase. It reads the row from the SkuRowProvider
 * and passes it to the handler registered for its productId.
 */
package it.fenbetra.mycars.ui.purchases.billing;

import it.fenbetra.mycars.billing.BillingProvider;

public final class SkuClickHandler implements SkuViewHolder.OnSkuClickListener {

    private final SkuRowProvider skuProvider;
    public final PurchaseHandlers handlers;

    public SkuClickHandler(SkuRowProvider skuProvider, BillingProvider
            billingManager) {
        this.skuProvider = skuProvider;
        this.handlers = new PurchaseHandlers(billingManager);
    }

    @Override
    public final void onSkuClick(int position) {
        // A null row, as when the provider has no list, makes the click do nothing.
        SkuRow sku = this.skuProvider.getSku(position);
        if (sku != null) {
            PurchaseHandler handler = this.handlers.handlers
                    .get(sku.productId);
            // Assumes a handler exists for the product id, as in the adapter's bind step.
            handler.purchase(sku);
        }
    }
}
