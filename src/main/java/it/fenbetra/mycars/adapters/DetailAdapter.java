/*
 * Shows a list of label/value pairs in a RecyclerView, one item_detail row per entry, with the
 * first string in the field view and the second in the value view.
 */
package it.fenbetra.mycars.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.fenbetra.mycars.R;

import java.util.List;

public final class DetailAdapter extends RecyclerView.Adapter<DetailAdapter.DetailHolder> {

    /**
     * Each array needs at least two elements. Extra elements are ignored, and a shorter array
     * throws ArrayIndexOutOfBoundsException when bound.
     */
    private List<String[]> rows;

    public DetailAdapter(List<String[]> rows) {
        // Keeps the caller's list itself, not a copy, so later edits to it show only once the
        // adapter is notified.
        this.rows = rows;
    }

    @Override
    public final DetailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_detail, parent, false);
        return new DetailHolder(itemView);
    }

    @Override
    public final void onBindViewHolder(DetailHolder holder, int position) {
        String[] row = rows.get(position);
        holder.fieldView.setText(row[0]);
        holder.valueView.setText(row[1]);
    }

    static final class DetailHolder extends RecyclerView.ViewHolder {

        TextView fieldView;
        TextView valueView;

        DetailHolder(View v) {
            super(v);

            // Initialize view fields
            fieldView = v.findViewById(R.id.field);
            valueView = v.findViewById(R.id.value);
        }
    }

    @Override
    public final int getItemCount() {
        return rows.size();
    }
}
