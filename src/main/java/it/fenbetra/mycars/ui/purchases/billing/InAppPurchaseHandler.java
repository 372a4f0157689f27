/*
 * Binds and buys the single in-app premium product. Binding shows "bought" once premium is owned,
 * otherwise "buy" with the button disabled while purchases are blocked, and purchasing is skipped
 * when premium is already owned.
 */
package it.fenbetra.mycars.ui.purchases.billing;

import it.fenbetra.mycars.R;
import it.fenbetra.mycars.billing.BillingProvider;

public final class InAppPurchaseHandler extends PurchaseHandler {

    InAppPurchaseHandler(BillingProvider host) {
        super(host);
    }

    @Override
    public final void bind(SkuRow sku, SkuViewHolder viewHolder) {
        // The base bind sets description and price and enables the button, so the checks below
        // only ever turn it off.
        super.bind(sku, viewHolder);
        if (this.host.hasPurchasedPremium()) {
            viewHolder.buyButton.setText(R.string.bought);
        } else {
            viewHolder.buyButton.setText(R.string.buy);
            // A recycled row stays enabled here unless purchases are blocked, because the base
            // bind has just enabled it.
            if (this.host.isPurchaseBlocked()) {
                viewHolder.buyButton.setEnabled(false);
            }
        }
    }

    @Override
    public final void purchase(SkuRow sku) {
        // No purchase flow is started once premium is owned, even if the button is tapped.
        if (sku != null && !this.host.hasPurchasedPremium()) {
            super.purchase(sku);
        }
    }

    @Override
    public final String getBillingType() {
        // The same string that SkuRow.compareTo uses to sort in-app rows before subscriptions.
        return "inapp";
    }
}
