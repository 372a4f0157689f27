package it.fenbetra.mycars.Models;

import it.fenbetra.mycars.Annotations.FieldName;

/**
 * Deadline Insurance
 *
 */
@Entity(table = "deadlines_insurances")
@Sync(restUrl = "")
public class DeadlineInsurance extends BaseModel {

    /**
     * Company
     */
    @FieldName(name = "company")
    @Column(name = "company", description = "Company", order = 10)
    private String company;

    /**
     * Number
     */
    @FieldName(name = "number")
    @Column(name = "number", description = "Number", order = 11)
    private String number;

    /**
     * Cost
     */
    @FieldName(name = "cost")
    @Column(name = "cost", description = "Cost", order = 12)
    private Float cost;


    /* CONSTRUCTORS */

    public DeadlineInsurance() {
        super();
    }

    /**
     * Goes through the setters, so empty strings become null here as well.
     */
    public DeadlineInsurance(Long id, String company, String number, Float cost) {
        super(id);
        setCompany(company);
        setNumber(number);
        setCost(cost);
    }


    /* PUBLIC */

    /**
     * Is Valid
     * @return {Boolean}
     */
    @Override
    public boolean isValid() {
        // Every field is optional, so an insurance is always valid.
        return true;
    }

    /**
     * Is Nullable
     * @return {Boolean}
     */
    @Override
    public boolean isNullable() {
        // Empty only when company, number and cost are all unset. A cost of 0 counts as set.
        return (
                getCompany() == null &&
                getNumber() == null &&
                getCost() == null
        );
    }

    /**
     * Get Company
     * @return {String}
     */
    public String getCompany() {
        return company;
    }

    /**
     * Set Company
     * @param company {String}
     */
    public void setCompany(String company) {
        // Empty text becomes null, so isNullable treats it as unset. Whitespace-only text is kept.
        this.company = (company == null || company.isEmpty() ? null : company);
    }

    /**
     * Get Number
     * @return {String}
     */
    public String getNumber() {
        return number;
    }

    /**
     * Set Number
     * @param number {String}
     */
    public void setNumber(String number) {
        this.number = (number == null || number.isEmpty() ? null : number);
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
        // Stored as given, with no range check. Null means no cost.
        this.cost = cost;
    }
}
