/*
 * Lists documents in a RecyclerView, using the items and context from ModelAdapter. Each row shows
 * a warning once the notification moment has passed; that moment comes from the end date plus the
 * notification time and lead days in LicenseManager. A switch on document type then sets the icon,
 * the title and a description. The description is built from the end date and, for driving
 * licenses and ICC, the owner from the child record.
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

import it.fenbetra.mycars.LicenseManager;
import it.fenbetra.mycars.Models.Document;
import it.fenbetra.mycars.Models.DocumentDrivingLicense;
import it.fenbetra.mycars.Models.DocumentIcc;
import it.fenbetra.mycars.Models.DocumentOther;
import it.fenbetra.mycars.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public final class DocumentAdapter extends ModelAdapter<Document, DocumentAdapter.DocumentHolder> {

    public DocumentAdapter(Context context, List<Document> documents) {
        super(context, documents);
    }

    @Override
    public final DocumentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_document, parent, false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Set hotspot to touch position
            itemView.setOnTouchListener((view, event) -> {
                view.getBackground().setHotspot(event.getX(), event.getY());
                view.performClick();
                return false;
            });
        }
        return new DocumentHolder(itemView);
    }

    @Override
    public final void onBindViewHolder(DocumentHolder holder, int position) {
        Document document = getItems().get(position);

        // A null document or a missing context binds nothing and skips the superclass call.
        if (document != null && getContext() != null) {

            // Starts as null, so a missing child leaves only the date, or nothing, in the
            // description.
            String description = null;
            // One formatter and one calendar serve every branch of this bind.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            Calendar calendar = Calendar.getInstance();

            // Set warning
            Long endDate = document.getEndDate();
            // No end date means no warning; the visibility is reset so a recycled row does not
            // keep an old flag.
            if (endDate == null)
                holder.warningView.setVisibility(View.GONE);
            else {
                Calendar c = Calendar.getInstance();
                Calendar documentCalendar = Calendar.getInstance();
                // The end day keeps its date but takes the notification time of day, then the lead
                // days are subtracted. For example, an end date on day 30 with time 09:30:00 and
                // 10 days gives a warning from 09:30:00 on day 20. Milliseconds stay as in the end
                // date.
                documentCalendar.setTimeInMillis(endDate);

                // Get hour of day of notification
                Calendar notificationTime = LicenseManager.getNotificationsTime(getContext());
                documentCalendar.set(Calendar.HOUR_OF_DAY, notificationTime.get(Calendar.HOUR_OF_DAY));
                documentCalendar.set(Calendar.MINUTE, notificationTime.get(Calendar.MINUTE));
                documentCalendar.set(Calendar.SECOND, notificationTime.get(Calendar.SECOND));

                // Subtract value of notification days
                documentCalendar.add(Calendar.DAY_OF_MONTH, (LicenseManager.getNotificationsDays(getContext()) * -1));

                // Show or hide warning
                holder.warningView.setVisibility(documentCalendar.before(c) ? View.VISIBLE : View.GONE);
            }

            // A type code that matches no case leaves the icon, title and description from any
            // earlier binding.
            switch (document.getType()) {
                case Document.DocumentType.DRIVING_LICENSE:
                    holder.iconView.setImageResource(R.mipmap.ic_wheel);
                    holder.titleView.setText(getContext().getString(R.string.drivingLicense).intern());

                    // The child is cast to DocumentDrivingLicense, and its owner becomes the
                    // description when the child exists.
                    DocumentDrivingLicense dl = (DocumentDrivingLicense) document.getChild();
                    if (dl != null)
                        description = dl.getOwner();

                    // Reads the same end date as above. With a date the description reads "date -
                    // owner", or the date alone when no owner is known.
                    Long endLicenseDate = document.getEndDate();
                    if (endLicenseDate == null)
                        holder.descriptionView.setText(description);
                    else {
                        try {
                            calendar.setTimeInMillis(endLicenseDate);
                            String date = sdf.format(calendar.getTime());

                            if(description != null)
                                holder.descriptionView.setText(date + " - " + description);
                            else
                                holder.descriptionView.setText(date);
                        }
                        catch(Exception e) {
                            // If formatting fails, only the owner is set, and that owner may be
                            // null.
                            holder.descriptionView.setText(description);
                        }
                    }
                    break;

                case Document.DocumentType.ICC:
                    holder.iconView.setImageResource(R.mipmap.ic_sailboat);
                    holder.titleView.setText(getContext().getString(R.string.ICC).intern());

                    // ICC follows the driving-license pattern with its own child type and icon.
                    DocumentIcc icc = (DocumentIcc) document.getChild();
                    if (icc != null)
                        description = icc.getOwner();

                    Long endIccDate = document.getEndDate();
                    if (endIccDate == null)
                        holder.descriptionView.setText(description);
                    else {
                        try {
                            calendar.setTimeInMillis(endIccDate);
                            String date = sdf.format(calendar.getTime());

                            if(description != null)
                                holder.descriptionView.setText(date + " - " + description);
                            else
                                holder.descriptionView.setText(date);
                        }
                        catch(Exception e) {
                            holder.descriptionView.setText(description);
                        }
                    }
                    break;

                // Type 10 sets the icon, the title (the child's description, or the localized name
                // without a child), and the end date alone.
                case Document.DocumentType.OTHER:
                    holder.iconView.setImageResource(R.mipmap.ic_document);
                    DocumentOther documentOther = (DocumentOther) document.getChild();
                    if(documentOther != null)
                        holder.titleView.setText(documentOther.getDescription());
                    else
                        holder.titleView.setText(getContext().getString(R.string.other).intern());
                    // DateFormat.format(Object) takes the Long as epoch milliseconds, so no
                    // Calendar is needed; a null end date sets null text.
                    holder.descriptionView.setText(endDate == null ? null : sdf.format(endDate));
                    break;
            }

            // The superclass bind runs after the row is filled.
            super.onBindViewHolder(holder, position);
        }
    }

    /**
     * warningView is the per-row flag set by the end-date check; the other three show the icon,
     * the title and the date/owner text.
     */
    static final class DocumentHolder extends RecyclerView.ViewHolder {

        ImageView iconView;
        TextView titleView;
        TextView descriptionView;
        ImageView warningView;

        DocumentHolder(View v) {
            super(v);

            // Initialize view fields
            titleView = v.findViewById(R.id.title);
            descriptionView = v.findViewById(R.id.description);
            iconView = v.findViewById(R.id.appIcon);
            warningView = v.findViewById(R.id.warning);
        }
    }
}
