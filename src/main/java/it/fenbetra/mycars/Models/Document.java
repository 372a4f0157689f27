/*
 * Models a document record whose type code selects a detail model, held as a child by ParentModel.
 * parseJSON lets ParentModel read the flat JSON object first, then picks the child from the type
 * and has it parse the same object. calcAlarm derives an alarm timestamp from the end date, the
 * notification time of day and the lead days from LicenseManager. Unlike Deadline, only the type
 * is required and the end date may be absent, in which case no alarm is produced.
 */
package it.fenbetra.mycars.Models;

import android.content.Context;

import it.fenbetra.mycars.Annotations.FieldName;
import it.fenbetra.mycars.LicenseManager;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * Document
 *
 */
@Entity(table = "documents")
@Sync(restUrl = "/documents")
public class Document extends ParentModel implements AlarmModelInterface {

    /**
     * Document type
     */
    public @interface DocumentType {
        /**
         * parseJSON attaches DocumentDrivingLicense for DRIVING_LICENSE, DocumentIcc for ICC and
         * DocumentOther for OTHER; CQC has no case.
         */
        int DRIVING_LICENSE = 1;
        int ICC = 2;
        int CQC = 3;
        int OTHER = 10;
    }

    /**
     * Alarm ID
     */
    @FieldName(name = "alarm_id")
    @Column(name = "alarm_id", description = "Alarm ID", order = 10)
    private Long alarmId;

    /**
     * Image
     */
    @FieldName(name = "image")
    @Column(name = "image", description = "Image", order = 11)
    private String image;

    /**
     * Start date
     */
    @FieldName(name = "start_date")
    @Column(name = "start_date", description = "Start date", order = 12)
    private Long startDate;

    /**
     * End date
     */
    @FieldName(name = "end_date")
    @Column(name = "end_date", description = "End date", order = 13)
    private Long endDate;

    /**
     * Notes
     */
    @FieldName(name = "notes")
    @Column(name = "notes", description = "Notes", order = 14)
    private String notes;


    /* CONSTRUCTORS */

    public Document() {
        super();
    }

    /**
     * Setters turn empty image and notes strings into null; the child stays unset until it is set
     * or parsed.
     */
    public Document(Long id, Integer type, Long detailsId, Long alarmId, String image, Long startDate, Long endDate, String notes) {
        super(id, type, detailsId);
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
        // Only ParentModel's rules apply: a type must be present and any child must be valid.
        return super.isValid();
    }

    @Override
    public void parseJSON(JSONObject object) {
        super.parseJSON(object);

        // A missing details ID or type means no child is chosen.
        if (getDetailsId() != null && getType() != null) {
            switch (getType()) {
                case DocumentType.DRIVING_LICENSE:
                    setChild(new DocumentDrivingLicense());
                    break;
                case DocumentType.ICC:
                    setChild(new DocumentIcc());
                    break;
                case DocumentType.OTHER:
                    setChild(new DocumentOther());
                    break;
                default: break;
            }

            // For CQC or an unknown type no new child is set, so this guard skips parsing and the
            // child keeps whatever value it had.
            if (getChild() != null) {
                getChild().parseJSON(object);
                // The ID is assigned after parsing, so the details ID replaces any ID the child
                // read from the object.
                getChild().setId(getDetailsId());
            }
        }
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
        // The end date may be null for documents, so a document without one gets no alarm.
        if (getEndDate() == null) {
            return null;
        }

        Alarm alarm = new Alarm();
        alarm.setId(getAlarmId());
        alarm.setType(Alarm.AlarmType.DOCUMENT);

        // Set alarm time
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(this.getEndDate());

        Calendar calTime = LicenseManager.getNotificationsTime(context);
        // Only hour, minute and second come from the configured time, so the alarm stays on the
        // end date's day until the shift below; the milliseconds keep the end date's value.
        cal.set(Calendar.HOUR_OF_DAY, calTime.get(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, calTime.get(Calendar.MINUTE));
        cal.set(Calendar.SECOND, calTime.get(Calendar.SECOND));

        int days =  LicenseManager.getNotificationsDays(context);
        // Example: an end date on the 10th with 3 notification days gives the 7th at the
        // configured time; unlike Deadline, there is no month rule.
        cal.add(Calendar.DATE, days * -1);

        alarm.setDate(cal.getTimeInMillis());
        return alarm;

    }

    /**
     * Is Nullable
     * @return {Boolean}
     */
    @Override
    public boolean isNullable() {
        // A document is never reported as empty, whatever its fields hold.
        return false;
    }
}
