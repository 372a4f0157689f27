/*
 * Shows deadlines in a RecyclerView with one row layout per deadline type. getItemViewType returns
 * the type code, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it
 * according to the holder's view type. Every bound row sets a warning flag from the end date and
 * the notification lead days in LicenseManager. Insurance and VED rows show optional rows from the
 * child record, with dividers only between rows actually shown; each of the four type branches
 * shows a validity range through bindValidity.
 */
package it.fenbetra.mycars.adapters.records;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.fenbetra.mycars.LicenseManager;
import it.fenbetra.mycars.Models.Deadline;
import it.fenbetra.mycars.Models.DeadlineInsurance;
import it.fenbetra.mycars.Models.DeadlineOther;
import it.fenbetra.mycars.Models.DeadlineVed;
import it.fenbetra.mycars.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Item views come from onCreateViewHolder per view type; ModelAdapter holds the list and the
 * context.
 */
public final class DeadlineAdapter extends ModelAdapter<Deadline, DeadlineAdapter.DeadlineHolder> {

    public DeadlineAdapter(Context context, List<Deadline> deadlines) {
        super(context, deadlines);
    }

    @Override
    public final DeadlineHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Verify deadline type
        View itemView;
        // The view type is the deadline's type code from getItemViewType. Codes 1 to 4 map to the
        // RCA, inspection, VED and other layouts; any other code, or none, takes the other layout.
        switch (viewType) {
            case Deadline.DeadlineType.INSURANCE:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_deadline_rca, parent, false);
                break;

            case Deadline.DeadlineType.INSPECTION:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_deadline_inspection, parent, false);
                break;

            case Deadline.DeadlineType.VED:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_deadline_ved, parent, false);
                break;

            case Deadline.DeadlineType.OTHER:
            default:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_deadline_other, parent, false);
                break;
        }

        // The ripple hotspot follows the finger from API 21, where setHotspot exists. Returning
        // false keeps normal touch and click handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Set hotspot to touch position
            itemView.setOnTouchListener((view, event) -> {
                view.getBackground().setHotspot(event.getX(), event.getY());
                view.performClick();
                return false;
            });
        }
        return new DeadlineHolder(itemView);
    }

    @Override
    public final void onBindViewHolder(DeadlineHolder holder, int position) {
        Deadline deadline = getItems().get(position);

        // A null deadline or a missing context binds nothing and skips the superclass call.
        if (deadline != null && getContext() != null) {

            // Set warning
            Long endDate = deadline.getEndDate();
            // The warning shows once now is past midnight of the end date minus the notification
            // days. For example, an end date on day 20 with 7 days gives a threshold of 00:00:00
            // on day 13. Milliseconds keep the end date's value. A null end date leaves the
            // warning as it was.
            if (endDate != null) {
                Calendar c = Calendar.getInstance();
                Calendar deadlineCalendar = Calendar.getInstance();
                deadlineCalendar.setTimeInMillis(endDate);
                // Multiplying by -1 turns the lead days into a step back in time.
                deadlineCalendar.add(Calendar.DAY_OF_MONTH, (LicenseManager.getNotificationsDays(getContext()) * -1));
                deadlineCalendar.set(Calendar.HOUR_OF_DAY, 0);
                deadlineCalendar.set(Calendar.MINUTE, 0);
                deadlineCalendar.set(Calendar.SECOND, 0);
                holder.rootView.findViewById(R.id.warning).setVisibility(deadlineCalendar.before(c) ? View.VISIBLE : View.GONE);
            }

            // The branches follow the holder's view type, which is the layout inflated for it, not
            // the deadline's current type.
            if (holder.getItemViewType() == Deadline.DeadlineType.INSURANCE) {
                // A null child (nothing entered) binds as an empty one, so every optional row is
                // hidden, and "visible" stays false.
                DeadlineInsurance child = deadline.getChild() != null ? (DeadlineInsurance) deadline.getChild() : new DeadlineInsurance();
                // visible records whether an earlier optional row is shown, so a divider is drawn
                // only between two shown rows.
                boolean visible = false;

                if (child != null) {
                    // Optional rows are looked up again in rootView on every bind; each is shown
                    // only when its field is non-null.
                    LinearLayout layout = holder.rootView.findViewById(R.id.rowRCACompany);

                    if (child.getCompany() != null) {
                        layout.setVisibility(View.VISIBLE);
                        ((TextView) holder.rootView.findViewById(R.id.textViewRCACompany)).setText(child.getCompany());
                        visible = true;
                    } else
                        layout.setVisibility(View.GONE);

                    // Each divider is hidden first and shown only if its own row and some row
                    // above it are visible. For example, with a null company and both number and
                    // cost set, the number row has no divider but the cost row does.
                    holder.rootView.findViewById(R.id.dividerRCANumber).setVisibility(View.GONE);
                    layout = holder.rootView.findViewById(R.id.rowRCANumber);
                    if(child.getNumber() != null) {
                        layout.setVisibility(View.VISIBLE);
                        ((TextView) holder.rootView.findViewById(R.id.textViewRCANumber)).setText(child.getNumber());
                        if(visible)
                            holder.rootView.findViewById(R.id.dividerRCANumber).setVisibility(View.VISIBLE);
                        visible = true;
                    } else
                        layout.setVisibility(View.GONE);

                    holder.rootView.findViewById(R.id.dividerRCACost).setVisibility(View.GONE);
                    layout = holder.rootView.findViewById(R.id.rowRCACost);
                    // The cost goes through formatCost, so 300.0 reads "300 €".
                    if(child.getCost() != null) {
                        layout.setVisibility(View.VISIBLE);
                        ((TextView) holder.rootView.findViewById(R.id.textViewRCACost)).setText(formatCost(child.getCost(), " \u20ac"));
                        if(visible)
                            holder.rootView.findViewById(R.id.dividerRCACost).setVisibility(View.VISIBLE);
                        visible = true;
                    } else
                        layout.setVisibility(View.GONE);
                }

                // Setting of validity
                TextView textView = holder.rootView.findViewById(R.id.textViewRCAValidity);
                bindValidity(textView, deadline.getStartDate(), deadline.getEndDate());

                // The validity divider follows the same rule: it is shown only when at least one
                // optional row sits above it.
                if(visible)
                    holder.rootView.findViewById(R.id.dividerRCAValidity).setVisibility(View.VISIBLE);
                else
                    holder.rootView.findViewById(R.id.dividerRCAValidity).setVisibility(View.GONE);

            } else if (holder.getItemViewType() == Deadline.DeadlineType.INSPECTION) {
                // Inspection rows show only the validity range.
                TextView textView = holder.rootView.findViewById(R.id.textViewInspectionValidity);
                bindValidity(textView, deadline.getStartDate(), deadline.getEndDate());

            } else if (holder.getItemViewType() == Deadline.DeadlineType.VED) {
                // A null child (no cost entered) binds as an empty one, hiding the cost row.
                DeadlineVed child = deadline.getChild() != null ? (DeadlineVed) deadline.getChild() : new DeadlineVed();
                // Here visible tracks only the cost row, the one optional row in this layout.
                boolean visible = false;

                if (child != null) {

                    // Cost
                    LinearLayout layout = holder.rootView.findViewById(R.id.rowVEDCost);
                    if (child.getCost() != null) {
                        layout.setVisibility(View.VISIBLE);
                        ((TextView) holder.rootView.findViewById(R.id.textViewVEDCost)).setText(formatCost(child.getCost(), " \u20ac"));
                        visible = true;

                    } else
                        layout.setVisibility(View.GONE);
                }

                // As with insurance, the validity divider appears only when the cost row is shown.
                TextView textView = holder.rootView.findViewById(R.id.textViewVEDValidity);
                bindValidity(textView, deadline.getStartDate(), deadline.getEndDate());
                if (visible)
                    holder.rootView.findViewById(R.id.dividerVEDValidity).setVisibility(View.VISIBLE);
                else
                    holder.rootView.findViewById(R.id.dividerVEDValidity).setVisibility(View.GONE);
            } else if (holder.getItemViewType() == Deadline.DeadlineType.OTHER) {
                // For this layout the validity text goes into the description view, and the title
                // takes the child's description when present, else the layout's "other" label.
                TextView textView = holder.rootView.findViewById(R.id.description);
                bindValidity(textView, deadline.getStartDate(), deadline.getEndDate());
                DeadlineOther child = (DeadlineOther) deadline.getChild();
                if (child != null && child.getDescription() != null) {
                    ((TextView) holder.rootView.findViewById(R.id.title)).setText(child.getDescription());
                } else
                    ((TextView) holder.rootView.findViewById(R.id.title)).setText(R.string.other);
            }

            // The superclass bind runs after this row is filled.
            super.onBindViewHolder(holder, position);
        }
    }

    static final class DeadlineHolder extends RecyclerView.ViewHolder {

        /**
         * Keeps the whole item view, since each layout has different ids that are looked up at
         * bind time.
         */
        View rootView;

        DeadlineHolder(View v) {
            super(v);
            rootView = v;
        }
    }

    @Override
    public final int getItemViewType(int position) {
        // Reads the items field directly. The type code returned here becomes viewType in
        // onCreateViewHolder and the holder's getItemViewType during binding. A null deadline or
        // type gives RecyclerView's default type, 0.
        Deadline deadline = items.get(position);
        if(deadline != null && deadline.getType() != null)
            return deadline.getType();
        return super.getItemViewType(position);
    }

    /**
     * Produces "dd/MM/yyyy - dd/MM/yyyy", or only the end date when startDate is null or fails to
     * format.
     */
    private static void bindValidity(TextView textView, Long startDate, Long endDate) {
        StringBuilder stringBuilder = new StringBuilder();
        Calendar calendar = Calendar.getInstance();
        // Dates use the fixed dd/MM/yyyy pattern, with one formatter per call.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

        stringBuilder.setLength(0);
        if (startDate != null) {
            try {
                calendar.setTimeInMillis(startDate);
                // The separator is appended only after the start date formats, so a failure leaves
                // no dangling " - ".
                stringBuilder.append(formatter.format(calendar.getTime())).append(" - ");
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }

        // A null endDate throws when unboxed. The exception is caught and logged, and textView keeps
        // its old text.
        try {
            calendar.setTimeInMillis(endDate);
            textView.setText(stringBuilder.append(formatter.format(calendar.getTime())).toString());
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Whole amounts drop their decimals: 300.0 with " €" gives "300 €", and 300.5 gives "300.50
     * €". Locale.US keeps '.' as the decimal separator, and a value outside int range takes the
     * decimal form.
     */
    private static String formatCost(float cost, String label) {
        return (int) cost == cost ? String.format(Locale.US, "%d%s", (int) cost, label) : String.format(Locale.US, "%.2f%s", cost, label);
    }
}
