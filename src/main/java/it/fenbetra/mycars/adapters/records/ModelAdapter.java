package it.fenbetra.mycars.adapters.records;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.recyclerview.widget.RecyclerView;

import it.fenbetra.mycars.Models.BaseModel;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * This class represents the adapter linked to the items represented by the M classes.
 *
 * @param <M>  the subclass of BaseModel related to the class.
 * @param <VH> the ViewHolder subclass related to the class.
 */
public abstract class ModelAdapter<M extends BaseModel, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    /**
     * Selection is keyed by adapter position, not by item id. A deselected position is deleted
     * rather than stored as false.
     */
    public SparseBooleanArray selectedItems;

    /**
     * Held weakly so the adapter does not keep the context alive; getContext() returns null once
     * it has been collected.
     */
    private WeakReference<Context> contextRef;
    protected List<M> items;
    /**
     * Highest position that has already faded in. Starting at -1 lets position 0 animate on its
     * first bind.
     */
    private int lastPosition = -1;

    /**
     * Initialize the adapter.
     *
     * @param items list of the items related to the adapter.
     */
    ModelAdapter(Context context, List<M> items) {
        selectedItems = new SparseBooleanArray();

        this.items = items;
        this.contextRef = new WeakReference<>(context);

        // Stable ids can only be enabled while no observers are registered.
        if (hasObservers()) {
            throw new IllegalStateException("Cannot change whether this adapter has " +
                    "stable IDs while the adapter has registered observers.");
        }
        setHasStableIds(true);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // Select element
        holder.itemView.setActivated(selectedItems.get(position, false));

        // Here you apply the animation when the view is bound
        View itemView = holder.itemView;
        // Only positions past the highest animated one fade in, so scrolling back does not replay
        // it. Without a context, lastPosition is not advanced and the item can still animate on a
        // later bind.
        if (position > lastPosition) {
            Context context = getContext();
            if (context != null) {
                itemView.startAnimation(AnimationUtils
                        .loadAnimation(context, android.R.anim.fade_in));
                lastPosition = position;
            }
        }
    }

    /**
     * Get the Context related of this adapter.
     *
     * @return The Context.
     */
    protected final Context getContext() {
        return contextRef.get();
    }

    /**
     * Get all items.
     *
     * @return the List containing all the items.
     */
    public final List<M> getItems() {
        return items;
    }

    @Override
    public final int getItemCount() {
        // A null list counts as empty.
        if (items == null) return 0;
        return items.size();
    }

    @Override
    public final long getItemId(int i) {
        // Ids come from each item's getId(), so they must be distinct within the list for stable
        // ids to hold.
        if (!hasStableIds() || items == null) {
            return RecyclerView.NO_ID;
        } else {
            return items.get(i).getId();
        }
    }

    /**
     * Get an item given the position.
     *
     * @param position the item position in the list
     * @return an item subclass of BaseModel at the given position.
     */
    public final M getItem(int position) {
        return items.get(position);
    }

    @Override
    public String toString() {
        StringBuilder toString = new StringBuilder();
        for (M item : items) {
            toString.append(item.toString());
            toString.append("\n");
        }
        return toString.toString();
    }

    /**
     * Set the entire list of items.
     *
     * @param items the new list of items.
     */
    public final void setItems(List<M> items) {
        // Read before the list is replaced, because after a null assignment getItemCount() is 0
        // and the removed range would be empty.
        int oldCount = getItemCount();
        this.items = items;
        if (items != null) notifyDataSetChanged();
        else notifyItemRangeRemoved(0, oldCount);
    }

    // region SELECTION

    /**
     * Toggle the selection state of an item.
     *
     * @param position Position of the item to toggle the selection state
     */
    public final void toggleSelection(int position) {
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        notifyItemChanged(position);
    }

    /**
     * Clear the selection status for all items
     */
    public final void clearSelections() {
        if (selectedItems.size() > 0) {
            selectedItems.clear();
            // Full refresh because any set of positions may have been highlighted; skipped when
            // nothing was selected.
            notifyDataSetChanged();
        }
    }

    // endregion

}
