/*
 * Looks up the SkuRow shown at an adapter position, as SkuDetailsAdapter does.
 */
package it.fenbetra.mycars.ui.purchases.billing;

public interface SkuRowProvider {
    SkuRow getSku(int position);
}
