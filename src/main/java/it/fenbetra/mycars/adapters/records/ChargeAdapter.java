/*
 * Renders charges in a RecyclerView built on ModelAdapter, which supplies the item list and the
 * context. Each row gets an icon, a content description and a title chosen by charge type, a cost
 * string in euros, and the charge date as dd/MM/yyyy. Maintenance, repair and other charges use
 * their child record's description as the title when it is present. Binding ends with the
 * superclass's onBindViewHolder, after the row is filled.
 */
package it.fenbetra.mycars.adapters.records;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.fenbetra.mycars.Models.Charge;
import it.fenbetra.mycars.Models.ChargeMaintenance;
import it.fenbetra.mycars.Models.ChargeOther;
import it.fenbetra.mycars.Models.ChargeRepair;
import it.fenbetra.mycars.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public final class ChargeAdapter extends ModelAdapter<Charge, ChargeAdapter.ChargeHolder> {

    /**
     * Both arguments go straight to ModelAdapter, and getItems() and getContext() read them back.
     */
    public ChargeAdapter(Context context, List<Charge> charges) {
        super(context, charges);
    }

    @Override
    public final ChargeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_charge, parent, false);

        // setHotspot needs API 21, so the ripple-to-finger listener is installed only from
        // Lollipop on. Returning false keeps normal touch and click handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Set hotspot to touch position
            itemView.setOnTouchListener((view, event) -> {
                view.getBackground().setHotspot(event.getX(), event.getY());
                view.performClick();
                return false;
            });
        }
        return new ChargeHolder(itemView);
    }

    @Override
    public final void onBindViewHolder(ChargeHolder holder, int position) {
        // Entries are read by position from the superclass list and may be null, as checked next.
        Charge charge = getItems().get(position);

        // With a null charge or no context nothing is bound and the superclass is not called, so a
        // recycled holder keeps its previous content.
        if (charge != null && getContext() != null) {

            // Verify charge type and set icon and name label
            switch (charge.getType()) {

                // A type code that matches none of these cases leaves the title and icon as they
                // were; the cost and date below are still set.
                case Charge.ChargeType.REFUEL:
                    // getString(...).intern() returns the canonical instance of the same text, so
                    // the displayed string does not change.
                    holder.titleView.setText(getContext().getString(R.string.refuel).intern());
                    holder.iconView.setImageResource(R.mipmap.ic_fuel);
                    holder.iconView.setContentDescription(getContext().getString(R.string.refuel).intern());
                    break;

                case Charge.ChargeType.MAINTENANCE:
                    // The child is cast to the type's subclass. A null child or a null description
                    // falls back to the localized maintenance label.
                    ChargeMaintenance maintenance = (ChargeMaintenance) charge.getChild();
                    if (maintenance == null || maintenance.getDescription() == null)
                        holder.titleView.setText(getContext().getString(R.string.maintenance).intern());
                    else if (maintenance.getDescription() != null)
                        holder.titleView.setText(maintenance.getDescription());
                    holder.iconView.setImageResource(R.mipmap.ic_maintenance);
                    holder.iconView.setContentDescription(getContext().getString(R.string.maintenance).intern());
                    break;

                case Charge.ChargeType.REPAIR:
                    // Uses the same fallback as maintenance: a missing repair child, or one
                    // without a description, gives the localized repair title.
                    ChargeRepair repair = (ChargeRepair) charge.getChild();
                    if (repair == null || repair.getDescription() == null)
                        holder.titleView.setText(getContext().getString(R.string.repair).intern());
                    else if (repair.getDescription() != null)
                        holder.titleView.setText(repair.getDescription());
                    // Repairs share the maintenance icon but keep their own content description.
                    holder.iconView.setImageResource(R.mipmap.ic_maintenance);
                    holder.iconView.setContentDescription(getContext().getString(R.string.repair).intern());
                    break;

                case Charge.ChargeType.PARKING:
                    holder.titleView.setText(getContext().getString(R.string.parking).intern());
                    holder.iconView.setImageResource(R.mipmap.ic_parking);
                    holder.iconView.setContentDescription(getContext().getString(R.string.parking).intern());
                    break;

                case Charge.ChargeType.TOLL:
                    holder.titleView.setText(getContext().getString(R.string.toll).intern());
                    holder.iconView.setImageResource(R.mipmap.ic_tollbooth);
                    holder.iconView.setContentDescription(getContext().getString(R.string.toll).intern());
                    break;

                case Charge.ChargeType.CONTRAVENTION:
                    holder.titleView.setText(getContext().getString(R.string.contravention).intern());
                    holder.iconView.setImageResource(R.mipmap.ic_police);
                    holder.iconView.setContentDescription(getContext().getString(R.string.contravention).intern());
                    break;

                case Charge.ChargeType.WASH:
                    holder.titleView.setText(getContext().getString(R.string.wash).intern());
                    holder.iconView.setImageResource(R.mipmap.ic_wash);
                    holder.iconView.setContentDescription(getContext().getString(R.string.wash).intern());
                    break;

                case Charge.ChargeType.TYRES:
                    holder.titleView.setText(getContext().getString(R.string.tyres).intern());
                    holder.iconView.setImageResource(R.mipmap.ic_tyre);
                    holder.iconView.setContentDescription(getContext().getString(R.string.tyres).intern());
                    break;

                case Charge.ChargeType.INSURANCE:
                    // The INSURANCE type takes the R.string.RCA text for both the title and the
                    // content description.
                    holder.titleView.setText(getContext().getString(R.string.RCA).intern());
                    holder.iconView.setImageResource(R.mipmap.ic_rca);
                    holder.iconView.setContentDescription(getContext().getString(R.string.RCA).intern());
                    break;

                case Charge.ChargeType.INSPECTION:
                    holder.titleView.setText(getContext().getString(R.string.inspection).intern());
                    holder.iconView.setImageResource(R.mipmap.ic_inspection);
                    holder.iconView.setContentDescription(getContext().getString(R.string.inspection).intern());
                    break;

                case Charge.ChargeType.VED:
                    holder.titleView.setText(getContext().getString(R.string.VED).intern());
                    // VED shares the money icon with OTHER.
                    holder.iconView.setImageResource(R.mipmap.ic_money);
                    holder.iconView.setContentDescription(getContext().getString(R.string.VED).intern());
                    break;

                case Charge.ChargeType.OTHER:
                    ChargeOther other = (ChargeOther) charge.getChild();

                    // The title is the description, or the localized name when there is none.
                    if (other != null && other.getDescription() != null) {
                        holder.titleView.setText(other.getDescription());
                    } else
                        holder.titleView.setText(getContext().getString(R.string.other).intern());
                    holder.iconView.setImageResource(R.mipmap.ic_money);
                    holder.iconView.setContentDescription(getContext().getString(R.string.other).intern());
                    break;
            }

            // setting of cost
            float cost = charge.getCost();
            // Whole amounts drop their decimals: 25.0 gives "25 €", while 12.5 gives "12.50 €".
            // Locale.US fixes the decimal point whatever the device locale. An amount beyond int
            // range no longer equals its int cast, so it takes the two-decimal form.
            holder.valueView.setText(((int) cost == cost ? String.format(Locale.US, "%d", (int) cost) : String.format(Locale.US, "%.2f", cost)).concat(" \u20ac"));

            // Get charge's day
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            try {
                Calendar calendar = Calendar.getInstance();
                // getDate() is read as epoch milliseconds. On any failure the stack trace is
                // printed and the subtitle keeps its previous text.
                calendar.setTimeInMillis(charge.getDate());
                holder.subtitleView.setText(formatter.format(calendar.getTime()));
            }
            catch(Exception e) {
                e.printStackTrace();
            }

            // The superclass bind runs last, after every view of the row is set.
            super.onBindViewHolder(holder, position);
        }
    }

    /**
     * Caches the four row views once per inflated row, so binding needs no lookups.
     */
    static final class ChargeHolder extends RecyclerView.ViewHolder {

        ImageView iconView;
        TextView titleView;
        TextView subtitleView;
        TextView valueView;

        ChargeHolder(View v) {
            super(v);

            // Initialize view fields
            titleView = v.findViewById(R.id.title);
            subtitleView = v.findViewById(R.id.subtitle);
            valueView = v.findViewById(R.id.value);
            iconView = v.findViewById(R.id.appIcon);
        }
    }
}
