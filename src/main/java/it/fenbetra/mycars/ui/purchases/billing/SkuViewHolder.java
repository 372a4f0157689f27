/*
 * Holds the title, description, price and buy button views of one purchase list row. A tap on the
 * button reports the holder's current adapter position to the OnSkuClickListener passed in, which
 * SkuClickHandler implements.
 */
package it.fenbetra.mycars.ui.purchases.billing;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.fenbetra.mycars.R;

public final class SkuViewHolder extends RecyclerView.ViewHolder {
    public TextView titleView;
    public TextView descriptionView;
    public TextView priceView;
    public Button buyButton;

    public SkuViewHolder(View view, final OnSkuClickListener listener) {
        super(view);

        this.titleView = view.findViewById(R.id.title);
        this.priceView = view.findViewById(R.id.price);
        this.descriptionView = view.findViewById(R.id.description);
        this.buyButton = view.findViewById(R.id.state_button);
        // A layout without a state_button view yields null here, so no listener is attached to it.
        if (this.buyButton != null) {
            this.buyButton.setOnClickListener(v -> SkuViewHolder.this.onButtonClick(listener, v));
        }
    }

    private void onButtonClick(OnSkuClickListener clickListener, View v) {
        // The position is read at click time, so it reflects where the row is now, not where it
        // was when bound.
        clickListener.onSkuClick(getAdapterPosition());
    }

    public interface OnSkuClickListener {
        void onSkuClick(int position);
    }
}
