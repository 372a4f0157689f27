package it.fenbetra.mycars.Models;

/**
 * Deadline Inspection
 *
 */
@Entity(table = "deadlines_inspections")
@Sync(restUrl = "")
public class DeadlineInspection extends BaseModel {

    /* CONSTRUCTORS */

    public DeadlineInspection() {
        super();
    }


    /* PUBLIC */

    /**
     * Is Valid
     * @return {Boolean}
     */
    @Override
    public boolean isValid() {
        // With no fields of its own, an inspection is always valid.
        return true;
    }

    /**
     * Is Nullable
     * @return {Boolean}
     */
    @Override
    public boolean isNullable() {
        // Always counts as empty, since there is nothing to fill.
        return true;
    }
}
