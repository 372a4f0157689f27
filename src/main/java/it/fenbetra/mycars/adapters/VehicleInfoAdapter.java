/*
 * Binds InfoRow entries to item_vehicle_info rows: the icon resource, the label with a trailing
 * colon, and the value followed by the unit when one is set. One StringBuilder per bind builds
 * both strings in turn.
 */
package it.fenbetra.mycars.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.fenbetra.mycars.Activities.VehicleDetails.VehicleDetailsFragment.InfoRow;
import it.fenbetra.mycars.R;

import java.util.List;

public final class VehicleInfoAdapter extends RecyclerView.Adapter<VehicleInfoAdapter.VehicleInfoHolder> {

    /**
     * Held by reference; the row count and contents follow this list.
     */
    private List<InfoRow> vehicleInfos;

    public VehicleInfoAdapter(List<InfoRow> vehicleInfos) {
        this.vehicleInfos = vehicleInfos;
    }

    @Override
    public final VehicleInfoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vehicle_info, parent, false);
        return new VehicleInfoHolder(itemView);
    }

    @Override
    public final void onBindViewHolder(VehicleInfoHolder holder, int position) {

        // Capacity 0 is only a starting size. The builder grows as text is appended and is cleared
        // before it is reused for the value.
        StringBuilder stringBuilder = new StringBuilder(0);
        InfoRow infoRow = vehicleInfos.get(position);

        holder.iconView.setImageResource(infoRow.iconResId);

        // A label of "Mass" becomes the title "Mass:".
        stringBuilder.append(infoRow.label).append(':');
        holder.titleView.setText(stringBuilder.toString());

        stringBuilder.setLength(0);
        stringBuilder.append(infoRow.value);

        // With value 1200 and unit "kg" the text is "1200 kg"; a null unit leaves just "1200".
        String unit = infoRow.unit;
        if (unit != null)
            stringBuilder.append(' ').append(unit);

        // Set value
        holder.valueView.setText(stringBuilder.toString());
    }

    static final class VehicleInfoHolder extends RecyclerView.ViewHolder {

        ImageView iconView;
        TextView titleView;
        TextView valueView;

        VehicleInfoHolder(View v) {
            super(v);

            // Initialize view fields
            iconView = v.findViewById(R.id.appIcon);
            titleView = v.findViewById(R.id.title);
            valueView = v.findViewById(R.id.value);
        }
    }

    @Override
    public final int getItemCount() {
        return vehicleInfos.size();
    }
}
