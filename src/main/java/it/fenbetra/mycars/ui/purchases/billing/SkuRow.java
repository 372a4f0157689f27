/*
 * Holds one row of the purchase list: either a product built from billing SkuDetails (rowType 1)
 * or a header with only a title (rowType 0). compareTo sorts in-app rows before subscriptions, a
 * header before products of its type, and products by ascending price.
 */
package it.fenbetra.mycars.ui.purchases.billing;

import com.android.billingclient.api.SkuDetails;

public final class SkuRow implements Comparable {
    public String title;
    public String productId;
    public int rowType;
    String description;
    String billingType;
    String price;
    /**
     * Left null for headers, which compareTo uses to put a header before a product row of the same
     * billing type.
     */
    private Long priceMicros;

    public SkuRow(SkuDetails skuDetails, String billingType) {
        this.productId = skuDetails.getSku();
        this.title = shortenTitle(skuDetails.getTitle());
        this.price = skuDetails.getPrice();
        this.priceMicros = skuDetails.getPriceAmountMicros();
        this.description = skuDetails.getDescription();
        // Any non-zero row type selects the product layout and handler binding in the adapter.
        this.rowType = 1;
        this.billingType = billingType;
    }

    public SkuRow(String title, String billingType) {
        this.title = shortenTitle(title);
        // Row type 0 is what the adapter and spacing decoration treat as a header.
        this.rowType = 0;
        this.billingType = billingType;
        // Use null priceMicros in order to compare this item first.
        this.priceMicros = null;
    }

    /**
     * Cuts everything from the first " (" on: "Premium license (App)" becomes "Premium license";
     * titles without it are unchanged.
     */
    private static String shortenTitle(String title) {
        if (title.contains(" (")) {
            title = title.substring(0, title.indexOf(" ("));
        }
        return title;
    }

    /**
     * Within one billing type a product row at 1,990,000 micros minus one at 4,990,000 gives a
     * negative value, so -1 places the cheaper first.
     */
    @Override
    public final int compareTo(Object object) {
        SkuRow another = (SkuRow) object;
        boolean inapp = "inapp".equals(this.billingType);
        boolean inappOther = "inapp".equals(another.billingType);
        boolean subs = "subs".equals(this.billingType);
        boolean subsOther = "subs".equals(another.billingType);
        // An in-app row paired with a subscription row is placed first whatever its row type or
        // price.
        if (inapp && subsOther) return -1;
        else if (!subs || !inappOther) // subs && inappOther sorts after
        {
            if (this.rowType != another.rowType) {
                if (this.priceMicros == null) {
                    return -1;
                } else {
                    return 1;
                }
            } else if (this.priceMicros - another.priceMicros > 0) {
                return 1;
            } else {
                return -1;
            }
        }
        // Reached only when this row is a subscription and the other is in-app, placing this one
        // after.
        return 1;
    }
}
