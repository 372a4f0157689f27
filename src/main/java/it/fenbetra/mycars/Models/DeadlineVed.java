package it.fenbetra.mycars.Models;

import it.fenbetra.mycars.Annotations.FieldName;

/**
 * Deadline VED
 *
 */
@Entity(table = "deadlines_veds")
@Sync(restUrl = "")
public class DeadlineVed extends BaseModel {

    /**
     * Cost
     */
    @FieldName(name = "cost")
    @Column(name = "cost", description = "Cost", order = 10)
    private Float cost;


    /* CONSTRUCTORS */

    public DeadlineVed() {
        super();
    }

    public DeadlineVed(Long id, Float cost) {
        super(id);
        setCost(cost);
    }


    /* PUBLIC */

    /**
     * Is Valid
     * @return {Boolean}
     */
    @Override
    public boolean isValid() {
        // The cost is optional, so this is always valid.
        return true;
    }

    /**
     * Is Nullable
     * @return {Boolean}
     */
    @Override
    public boolean isNullable() {
        // Empty only without a cost. A cost of 0 counts as set.
        return getCost() == null;
    }

    /**
     * Get Cost
     * @return {Float}
     */
    public Float getCost() {
        return cost;
    }

    /**
     * Set Cost
     * @param cost {Float}
     */
    public void setCost(Float cost) {
        // Stored as given, with no range check.
        this.cost = cost;
    }
}
