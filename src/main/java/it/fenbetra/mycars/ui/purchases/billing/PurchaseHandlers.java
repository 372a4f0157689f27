/*
 * Maps product ids to the handler that binds and buys them, built once from a BillingProvider. The
 * adapter and click handler look up handlers by productId.
 */
package it.fenbetra.mycars.ui.purchases.billing;

import it.fenbetra.mycars.billing.BillingProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PurchaseHandlers {

    public final Map<String, PurchaseHandler> handlers = new HashMap<>();

    public PurchaseHandlers(BillingProvider billingManager) {
        // Only this id has a handler, so product rows with any other productId find none.
        handlers.put("premium_license", new InAppPurchaseHandler(billingManager));
    }

    /**
     * Filters the map's keys by handler billing type: "inapp" yields ["premium_license"] and
     * "subs" an empty list; order follows HashMap iteration.
     */
    public final List<String> getSkusByType(String billingType) {
        List<String> allowedSkus = new ArrayList<>();
        for (String sku : handlers.keySet()) {
            if (handlers.get(sku).getBillingType().equals(billingType)) {
                allowedSkus.add(sku);
            }
        }
        return allowedSkus;
    }
}
