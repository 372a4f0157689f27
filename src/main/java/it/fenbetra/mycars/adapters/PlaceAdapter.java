/*
 * Lists Place entries in a RecyclerView, each row showing the name, the vicinity and a distance
 * string from LocationUtils. On API 21 and up, each row also moves its background ripple to the
 * touch point.
 */
package it.fenbetra.mycars.adapters;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.fenbetra.mycars.Activities.PoI.Place;
import it.fenbetra.mycars.R;
import it.fenbetra.mycars.Utils.LocationUtils;

import java.util.List;

public final class PlaceAdapter extends RecyclerView.Adapter<PlaceAdapter.PlaceHolder> {

    private List<Place> places;

    public PlaceAdapter(List<Place> places) {
        this.places = places;
    }

    @Override
    public final PlaceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_place, parent, false);

        // Drawable.setHotspot exists only from API 21 (Lollipop), so older devices skip the touch
        // listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Set hotspot to touch position
            itemView.setOnTouchListener((view, event) -> {
                // The row layout must have a background drawable; a null from getBackground()
                // would throw here.
                view.getBackground().setHotspot(event.getX(), event.getY());
                view.performClick();
                // Returning false leaves the event to the view's normal touch handling, so the
                // pressed state and click handling still run.
                return false;
            });
        }
        return new PlaceHolder(itemView);
    }

    @Override
    public final void onBindViewHolder(PlaceHolder holder, int position) {
        Place place = places.get(position);
        holder.titleView.setText(place.name);
        holder.subtitleView.setText(place.vicinity);
        holder.valueView.setText(LocationUtils.formatDistance(place.distance));
    }

    static final class PlaceHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView subtitleView;
        TextView valueView;

        PlaceHolder(View v) {
            super(v);

            // Initialize view fields
            titleView = v.findViewById(R.id.title);
            subtitleView = v.findViewById(R.id.subtitle);
            valueView = v.findViewById(R.id.value);
        }
    }

    @Override
    public final int getItemCount() {
        return places.size();
    }
}
