/*
 * Models an alarm with a date, a type code and a shown flag, declared as annotated columns so
 * BaseModel can map it by reflection to the alarms table and to JSON keys. Constructors go through
 * the setters, and equals ignores the id, so two alarms with equal data but different ids are
 * equal.
 */
package it.fenbetra.mycars.Models;

import it.fenbetra.mycars.Annotations.FieldName;

@Entity(table = "alarms")
@Sync(restUrl = "/alarms")
public class Alarm extends BaseModel {
    @Column(description = "Date", name = "date", nullable = false, order = 10)
    @FieldName(name = "date")
    private Long date;

    /**
     * @see AlarmType
     */
    @Column(description = "Type", name = "type", nullable = false, order = 11)
    @FieldName(name = "type")
    private Integer type;

    @Column(description = "Shown", name = "shown", nullable = false, order = 12)
    @FieldName(name = "shown")
    private Boolean shown;

    /**
     * Integer codes allowed for type; the annotation marks parameters and return values that carry
     * one.
     */
    public @interface AlarmType {
        int DOCUMENT = 1;
        int DEADLINE = 2;
    }

    /**
     * Leaves id, date and type null; shown starts as false rather than null.
     */
    public Alarm() {
        shown = false;
    }

    /**
     * A new alarm starts as not shown.
     */
    public Alarm(Long id, Long date, @AlarmType Integer type) {
        this(id, date, type, false);
    }

    public Alarm(Long id, Long date, @AlarmType Integer type, Boolean shown) {
        super(id);
        this.setDate(date);
        this.setType(type);
        this.setShown(shown);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof Alarm))
            return false;

        Alarm that = (Alarm) obj;
        // Each field is compared null-safely: both null counts as equal, and one null counts as
        // different.
        if (getDate() == null ? that.getDate() != null : !getDate().equals(that.getDate()))
            return false;
        if (getType() == null ? that.getType() != null : !getType().equals(that.getType()))
            return false;

        return isShown() == null ? that.isShown() == null : isShown().equals(that.isShown());
    }

    @Override
    public boolean isValid() {
        // Both date and type must be set; shown is not checked.
        return date != null && type != null;
    }

    @Override
    public boolean isNullable() {
        // True only when neither date nor type is set.
        return date == null && type == null;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    @AlarmType
    public Integer getType() {
        return type;
    }

    public void setType(@AlarmType Integer type) {
        this.type = type;
    }

    public Boolean isShown() {
        return shown;
    }

    public void setShown(Boolean seen) {
        this.shown = seen;
    }
}
