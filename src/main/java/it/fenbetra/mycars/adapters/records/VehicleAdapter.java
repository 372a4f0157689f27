/*
 * Shows each Vehicle as a list row with a title, a fuel and plate subtitle, an image and a
 * deadline warning icon. RecyclerView calls onCreateViewHolder to inflate a row and wrap its views
 * in a VehicleHolder, then onBindViewHolder to fill it from the vehicle at that position. Binding
 * reads the stored Context through getContext on each step, and ends by calling the ModelAdapter
 * binding, which applies the selection state and the first-time fade-in. The deadline icon comes
 * from a database query made on every bind.
 */
package it.fenbetra.mycars.adapters.records;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import it.fenbetra.mycars.Database.DBAdapterDeadline;
import it.fenbetra.mycars.LicenseManager;
import it.fenbetra.mycars.Models.Vehicle;
import it.fenbetra.mycars.R;
import it.fenbetra.mycars.tasks.ImageLoadTask;

import java.util.Calendar;
import java.util.List;

/**
 * This class contains the adapter used in the application to visualize the all the vehicles.
 */
public final class VehicleAdapter extends ModelAdapter {

    /**
 * Initialize the adapter.
 *
 * @param items the list of all Vehicle.
 */
public VehicleAdapter(Context context, List items) {
        // The list is passed on raw; each element is later cast to Vehicle when bound.
        super(context, items);
    }

    /**
     * Moves the background's ripple hotspot to the touch coordinates so the effect starts where
     * the finger is.
     */
    private static boolean handleTouch(View v, MotionEvent event) {
        Drawable background = v.getBackground();
        background.setHotspot(event.getX(), event.getY());

        // Manually perform click action
        v.performClick();

        // Return false to allow the system to handle other tasks (e.g., setPressed)
        return false;
    }

    /**
     * Every holder made here is a VehicleHolder, which the cast in onBindViewHolder relies on.
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_vehicle, parent, false);

        // Drawable.setHotspot exists only from API 21, so older devices get no touch listener at
        // all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Add touch for animation
            v.setOnTouchListener((v1, event) -> handleTouch(v1, event));
        }

        return new VehicleHolder(v);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        // Holds only because onCreateViewHolder never returns another holder type.
        VehicleHolder holder = (VehicleHolder) vh;

        // Get element from the dataset at this position.
        Vehicle currentItem = ((Vehicle) getItems().get(position));
        // Returning here also skips the superclass call at the end, so neither selection state nor
        // the animation is applied to this row.
        if (currentItem == null || getContext() == null) return;

        // Bind item title.
        String title = currentItem.getManufacturer() + " " + currentItem.getModel();
        holder.titleView.setText(title);

        // Bind item subtitle.
        String subtitle = "";
        // Fuel type 0 and any value not listed leave the subtitle empty, since there is no default
        // branch.
        switch (currentItem.getFuelType()) {
            case 0:
                break;
            case Vehicle.FuelType.GASOLINE:
                subtitle += "" + getContext().getResources().getString(R.string.gasoline);
                break;
            case Vehicle.FuelType.GASOLINE_GPL:
                subtitle += "" + getContext().getResources().getString(R.string.
                        gasolineGpl);
                break;
            case Vehicle.FuelType.GASOLINE_METHANE:
                subtitle += "" + getContext().getResources().getString(R.string.
                        gasolineMethane);
                break;
            case Vehicle.FuelType.GASOLINE_ELECTRIC:
                subtitle += "" + getContext().getResources().getString(R.string.
                        gasolineElectric);
                break;
            case Vehicle.FuelType.DIESEL:
                subtitle += "" + getContext().getResources().getString(R.string.diesel);
                break;
            case Vehicle.FuelType.ELECTRIC:
                subtitle += "" + getContext().getResources().getString(R.string.electric);
                break;
            case Vehicle.FuelType.OTHER:
                subtitle += "" + getContext().getResources().getString(R.string.other);
                break;
        }
        // Without a fuel name the subtitle starts with the separator, for example " - " followed
        // by the plate.
        String numberplate = currentItem.getNumberplate();
        if (numberplate != null) {
            subtitle += " - " + numberplate;
        }
        holder.subtitleView.setText(subtitle);

        // Bind item image.
        String image = currentItem.getImage();
        // A vehicle without its own image gets an icon chosen from its vehicle type.
        if (image == null) {
            holder.imageView.setVisibility(View.VISIBLE);
            // Type 0 and any unknown type fall to the same branch and clear the image a recycled
            // holder had.
            switch (currentItem.getVehicleType()) {
                default:
                case 0:
                    holder.imageView.setImageDrawable(null);
                    break;
                case Vehicle.VehicleType.CAR:
                    holder.imageView.setImageResource(R.mipmap.ic_car);
                    break;
                case Vehicle.VehicleType.MOTORCYCLE:
                    holder.imageView.setImageResource(R.mipmap.ic_motorcycle);
                    break;
                case Vehicle.VehicleType.SCOOTER:
                    holder.imageView.setImageResource(R.mipmap.ic_scooter);
                    break;
                case Vehicle.VehicleType.BOAT:
                    holder.imageView.setImageResource(R.mipmap.ic_sailboat);
                    break;
                case Vehicle.VehicleType.OTHER:
                    holder.imageView.setImageResource(R.mipmap.ic_wheel);
                    break;
                case Vehicle.VehicleType.TRUCK:
                    holder.imageView.setImageResource(R.mipmap.ic_truck);
                    break;
                case Vehicle.VehicleType.CAMPER:
                    holder.imageView.setImageResource(R.mipmap.ic_camper);
                    break;
                case Vehicle.VehicleType.ROULOTTE:
                    holder.imageView.setImageResource(R.mipmap.ic_roulotte);
                    break;
                case Vehicle.VehicleType.VAN:
                    holder.imageView.setImageResource(R.mipmap.ic_van);
                    break;
            }
        } else {
            // One dimension serves as both width and height, giving the task a square target size.
            int imageSide = getContext().getResources().getDimensionPixelSize
                    (R.dimen.recyclerviewItemIconBig);

            // The task is handed the holder's image view as its target, so the picture is set
            // there by the task rather than here.
            ImageLoadTask imageTask = new ImageLoadTask(getContext(), image, holder.imageView,
                    null, imageSide, imageSide);
            imageTask.execute();
        }

        // Bind item deadline warning.
        Long vehicleId = currentItem.getId();
        // The cutoff is midnight at the start of the day after the notification window: with a
        // setting of 7 on day D at 15:30, soonDate becomes D+8 at 00:00, so any time on D+7 is
        // still before it.
        Calendar soonDate = Calendar.getInstance();
        soonDate.add(Calendar.DATE, LicenseManager.getNotificationsDays(getContext()) + 1);
        soonDate.set(Calendar.HOUR_OF_DAY, 0);
        soonDate.set(Calendar.MINUTE, 0);
        soonDate.set(Calendar.SECOND, 0);
        soonDate.set(Calendar.MILLISECOND, 0);
        Long deadlineId = DBAdapterDeadline.getInstance(getContext()).
                getFirstDeadlineBeforeDate(vehicleId, soonDate);
        // The warning icon shows only when the query returns a deadline id; GONE removes it from
        // the layout when none is found.
        holder.warningView.setVisibility(deadlineId == null ? View.GONE : View.VISIBLE);

        // Called last so the activated state and fade-in are applied once the row content is
        // filled.
        super.onBindViewHolder(holder, position);
    }

    /**
     * Provide a reference to the type of views that are used in the items.
     */
    final static class VehicleHolder extends RecyclerView.ViewHolder {

        /**
         * Shows either the task-loaded picture or a vehicle type icon, or nothing for type 0.
         */
        final CircleImageView imageView;
        /**
         * Visibility is set on every bind from the deadline query.
         */
        final ImageView warningView;
        final TextView subtitleView;
        final TextView titleView;

        /**
         * Initialize the views references.
         *
         * @param v the view of the ViewHolder.
         */
        VehicleHolder(View v) {
            super(v);

            // The views are looked up once per holder so that binding does not search the view
            // tree.
            titleView = v.findViewById(R.id.title);
            subtitleView = v.findViewById(R.id.subtitle);

            warningView = v.findViewById(R.id.warning);
            imageView = v.findViewById(R.id.image);
        }
    }
}
