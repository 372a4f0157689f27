/*
 * Spaces the rows of the purchase list, asking the SkuRowProvider for each row's type. Header rows
 * (type 0) get spacingPx above them, every row gets a 1 pixel bottom gap, and the last row gets
 * spacingPx below instead.
 */
package it.fenbetra.mycars.ui.purchases;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import it.fenbetra.mycars.ui.purchases.billing.SkuRowProvider;

public final class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
    private final SkuRowProvider modelProvider;
    private final int topSpacing;
    private final int bottomSpacing;

    public ItemSpacingDecoration(SkuRowProvider modelProvider, int spacingPx) {
        this.modelProvider = modelProvider;
        this.topSpacing = spacingPx;
        // Fixed at 1 pixel, a thin separation between consecutive rows.
        this.bottomSpacing = 1;
    }

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView
            parent, RecyclerView.State state) {
        // The adapter position is the index used both for the provider lookup and for the last-row
        // test.
        int position = parent.getChildAdapterPosition(view);

        // Add top margin above header rows.
        if (this.modelProvider.getSku(position).rowType == 0) {
            outRect.top = topSpacing;
        }

        // Add a larger bottom margin to the last item only.
        if (position == parent.getAdapter().getItemCount() - 1) {
            // The last row reuses the top spacing value as its bottom margin.
            outRect.bottom = topSpacing;
        } else {
            outRect.bottom = bottomSpacing;
        }
    }
}
