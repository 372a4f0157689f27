/*
 * Models a vehicle deadline record whose type code selects one of four detail models, held as a
 * child by ParentModel. parseJSON first lets ParentModel read the flat JSON object, then builds
 * the matching child and has it parse that same object, so the type and details ID must be read
 * before the child is chosen. calcAlarm turns the end date into an alarm timestamp, using the
 * notification time of day and the lead days from LicenseManager, with a separate rule for VED
 * deadlines. A valid record needs a type, a vehicle ID, an end date and, if a child is set, a
 * valid child.
 */
package it.fenbetra.mycars.Models;

import android.content.Context;

import it.fenbetra.mycars.Annotations.FieldName;
import it.fenbetra.mycars.LicenseManager;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * Deadline
 *
 */
@Entity(table = "deadlines")
@Sync(restUrl = "/deadlines")
public class Deadline extends ParentModel implements AlarmModelInterface{

    /**
     * Deadline type
     */
    public @interface DeadlineType {
        /**
         * Each value selects the detail class that parseJSON attaches: INSURANCE gives
         * DeadlineInsurance, INSPECTION gives DeadlineInspection, VED gives DeadlineVed and OTHER
         * gives DeadlineOther.
         */
        int INSURANCE = 1;
        int INSPECTION = 2;
        int VED = 3;
        int OTHER = 4;
    }

    /**
     * Vehicle ID
     */
    @FieldName(name = "vehicle_id")
    @Column(name = "vehicle_id", description = "Vehicle ID", order = 10, nullable = false)
    private Long vehicleId;

    /**
     * Alarm ID
     */
    @FieldName(name = "alarm_id")
    @Column(name = "alarm_id", description = "Alarm ID", order = 11)
    private Long alarmId;

    /**
     * Image
     */
    @FieldName(name = "image")
    @Column(name = "image", description = "Image", order = 12)
    private String image;

    /**
     * Start date
     */
    @FieldName(name = "start_date")
    @Column(name = "start_date", description = "Start date", order = 13)
    private Long startDate;

    /**
     * End date
     */
    @FieldName(name = "end_date")
    @Column(name = "end_date", description = "End date", order = 14, nullable = false)
    private Long endDate;

    /**
     * Notes
     */
    @FieldName(name = "notes")
    @Column(name = "notes", description = "Notes", order = 15)
    private String notes;


    /* CONSTRUCTORS */

    public Deadline() {
        super();
    }

    /**
     * Goes through the setters so that empty image and notes strings are stored as null; the child
     * is left unset.
     */
    public Deadline(Long id, Integer type, Long detailsId, Long vehicleId, Long alarmId, String image, Long startDate, Long endDate, String notes) {
        super(id, type, detailsId);
        setVehicleId(vehicleId);
        setAlarmId(alarmId);
        setImage(image);
        setStartDate(startDate);
        setEndDate(endDate);
        setNotes(notes);
    }


    /* PUBLIC */

    /**
     * Is Valid
     * @return {Boolean}
     */
    @Override
    public boolean isValid() {
        // Requires the two columns marked not nullable; ParentModel adds the type check and the
        // child's own validity.
        return super.isValid() && getVehicleId() != null && getEndDate() != null;
    }

    @Override
    public void parseJSON(JSONObject object) {
        super.parseJSON(object);

        // Without a details ID there is no detail record to attach, so the child is left as it
        // was.
        if (getDetailsId() != null && getType() != null) {
            switch (getType()) {
                case DeadlineType.INSURANCE:
                    setChild(new DeadlineInsurance());
                    break;
                case DeadlineType.INSPECTION:
                    setChild(new DeadlineInspection());
                    break;
                case DeadlineType.VED:
                    setChild(new DeadlineVed());
                    break;
                case DeadlineType.OTHER:
                    setChild(new DeadlineOther());
                    break;
                default: break;
            }

            // The child reads its fields from the same flat object; its ID is overwritten
            // afterwards with the details ID, so no ID it read from the object is kept.
            getChild().parseJSON(object);
            getChild().setId(getDetailsId());
        }
    }

    /**
     * Get Vehicle ID
     * @return {Long}
     */
    public Long getVehicleId() {
        return vehicleId;
    }

    /**
     * Set Vehicle ID
     * @param vehicleId {Long}
     */
    public void setVehicleId(Long vehicleId) {
        this.vehicleId = vehicleId;
    }

    /**
     * Get Alarm ID
     * @return {Long}
     */
    @Override
    public Long getAlarmId() {
        return alarmId;
    }

    /**
     * Set Alarm ID
     * @param alarmId {Long}
     */
    @Override
    public void setAlarmId(Long alarmId) {
        this.alarmId = alarmId;
    }

    /**
     * Get Image
     * @return {String}
     */
    public String getImage() {
        return image;
    }

    /**
     * Set Image
     * @param image {String}
     */
    public void setImage(String image) {
        // Empty strings become null, so the stored value is either null or non-empty.
        this.image = (image == null || image.isEmpty() ? null : image);
    }

    /**
     * Get Start Date
     * @return {Long} [timestamp]
     */
    public Long getStartDate() {
        return startDate;
    }

    /**
     * Set Start Date
     * @param startDate {Long} [timestamp]
     */
    public void setStartDate(Long startDate) {
        this.startDate = startDate;
    }

    /**
     * Get End Date
     * @return {Long} [timestamp]
     */
    @Override
    public Long getEndDate() {
        return endDate;
    }

    /**
     * Set End Date
     * @param endDate {Long} [timestamp]
     */
    @Override
    public void setEndDate(Long endDate) {
        this.endDate = endDate;
    }

    /**
     * Get Notes
     * @return {String}
     */
    public String getNotes() {
        return notes;
    }

    /**
     * Set Notes
     * @param notes {String}
     */
    public void setNotes(String notes) {
        this.notes = (notes == null || notes.isEmpty() ? null : notes);
    }


    /**
     * Calc Alarm
     * @return {Alarm}
     */
    @Override
    public Alarm calcAlarm(Context context) {
        // With no end date there is nothing to schedule, so callers get null.
        if (getEndDate() == null) {
            return null;
        }

        Alarm alarm = new Alarm();
        alarm.setId(getAlarmId());
        alarm.setType(Alarm.AlarmType.DEADLINE);

        // Set alarm time
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(this.getEndDate());

        Integer type = getType();
        Calendar calTime = LicenseManager.getNotificationsTime(context);
        // Only hour, minute and second are copied from the configured time; the day comes from the
        // end date and the milliseconds stay as they were.
        cal.set(Calendar.HOUR_OF_DAY, calTime.get(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, calTime.get(Calendar.MINUTE));
        cal.set(Calendar.SECOND, calTime.get(Calendar.SECOND));

        // Example: an end date on the 20th with 7 notification days gives an alarm on the 13th at
        // the configured time; for VED the same end date gives the 1st of the following month.
        if (type != DeadlineType.VED) {
            int days = LicenseManager.getNotificationsDays(context);
            // Subtracting moves the alarm earlier; zero days leaves it on the end date itself.
            cal.add(Calendar.DATE, days * -1);
        } else {
            // VED: first day of the following month
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.add(Calendar.MONTH, 1);
        }

        alarm.setDate(cal.getTimeInMillis());
        return alarm;
    }

    /**
     * Is Nullable
     * @return {Boolean}
     */
    @Override
    public boolean isNullable() {
        // A deadline is never reported as empty, unlike its detail models, which judge emptiness
        // from their own fields.
        return false;
    }
}
