/*
 * Base for the per-product logic that fills a product row and starts its purchase through the
 * BillingProvider's billing manager. Subclasses add their own bind changes and return the billing
 * type that PurchaseHandlers filters on.
 */
package it.fenbetra.mycars.ui.purchases.billing;

import it.fenbetra.mycars.Utils.Logger;
import it.fenbetra.mycars.billing.BillingProvider;

public abstract class PurchaseHandler {
    protected final BillingProvider host;

    PurchaseHandler(BillingProvider host) {
        this.host = host;
    }

    public void bind(SkuRow sku, SkuViewHolder viewHolder) {
        viewHolder.descriptionView.setText(sku.description);
        viewHolder.priceView.setText(sku.price);
        // Re-enabling on every bind resets a recycled holder so subclasses decide alone when to
        // disable it.
        viewHolder.buyButton.setEnabled(true);
    }

    public abstract String getBillingType();

    public void purchase(SkuRow sku) {
        Logger.logVerbose("Billing", "Starting purchase " + sku.productId);
        // Product id and billing type come from the row, so the row must be a product row, not a
        // header.
        host.getBillingManager().initiatePurchaseFlow(sku.productId, sku.billingType);
    }
}
