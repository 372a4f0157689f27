/*
 * Lists purchasable products under header rows, taking its rows from the public skus list and its
 * click routing from the public purchaseController. Both fields are assigned from outside after
 * construction; purchaseController must be set before holders are created and bound, since both
 * steps read it. Row type 0 uses the header layout and shows only a title; every other row is
 * bound by the PurchaseHandler registered for its productId. The adapter also serves as the
 * SkuRowProvider that the click handler and spacing decoration read.
 */
package it.fenbetra.mycars.ui.purchases;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import androidx.recyclerview.widget.RecyclerView;

import it.fenbetra.mycars.R;
import it.fenbetra.mycars.ui.purchases.billing.PurchaseHandler;
import it.fenbetra.mycars.ui.purchases.billing.SkuClickHandler;
import it.fenbetra.mycars.ui.purchases.billing.SkuRow;
import it.fenbetra.mycars.ui.purchases.billing.SkuRowProvider;
import it.fenbetra.mycars.ui.purchases.billing.SkuViewHolder;

import java.lang.ref.WeakReference;
import java.util.List;

public final class SkuDetailsAdapter extends RecyclerView.Adapter
        implements SkuRowProvider {

    /**
     * Passed to each new SkuViewHolder as its click listener and used during binding to find the
     * handler for a product row.
     */
    public SkuClickHandler purchaseController;
    /**
     * A null list reads as empty: the count is 0 and getSku returns null.
     */
    public List<SkuRow> skus;

    private WeakReference<Context> contextRef;
    private int lastPosition = -1;

    public SkuDetailsAdapter(Context context) {
        contextRef = new WeakReference<>(context);
    }

    private Context getContext() {
        return contextRef.get();
    }

    @Override
    public final int getItemViewType(int position) {
        // With a null list the count is 0, so this fallback only keeps the method from failing.
        if (skus == null) return 0;
        return skus.get(position).rowType;
    }

    @Override
    public final int getItemCount() {
        if (skus == null)
        {
            return 0;
        }
        return skus.size();
    }

    @Override
    public final SkuRow getSku(int position) {
        return (skus == null) ? null : skus.get(position);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup
            parent, int viewType) {
        int layoutId;
        // Row type 0 is a header, every other value a product row.
        if (viewType == 0) {
            layoutId = R.layout.sku_details_row_header;
        } else {
            layoutId = R.layout.sku_details_row;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(
                layoutId, parent, false);
        SkuClickHandler clickHandler = purchaseController;
        return new SkuViewHolder(view, clickHandler);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        SkuViewHolder holder = (SkuViewHolder) viewHolder;
        SkuClickHandler clickHandler = purchaseController;
        SkuRow sku = getSku(position);
        if (sku != null) {
            holder.titleView.setText(sku.title);

            // Header rows stop after the title; product rows need a handler registered for their
            // productId in the click handler's map.
            if (sku.rowType != 0) {
                PurchaseHandler handler = clickHandler.handlers.handlers.get(sku.productId);
                handler.bind(sku, holder);
            }
        }

        // Here you apply the animation when the view is bound
        View itemView = holder.itemView;
        // lastPosition only grows, so each position fades in the first time it is bound and not
        // when scrolled back to.
        if (position > lastPosition) {
            Context context = getContext();
            if (context != null) {
                itemView.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
                lastPosition = position;
            }
        }
    }
}
