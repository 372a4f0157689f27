package it.fenbetra.mycars.Models;

import it.fenbetra.mycars.Annotations.FieldName;

/**
 * Document Driving License
 *
 */
@Entity(table = "documents_driving_licenses")
@Sync(restUrl = "")
public class DocumentDrivingLicense extends BaseModel {

    /**
     * Owner
     */
    @FieldName(name = "owner")
    @Column(name = "owner", description = "Owner", order = 10)
    private String owner;

    /**
     * Number
     */
    @FieldName(name = "number")
    @Column(name = "number", description = "Number", order = 11)
    private String number;

    /**
     * Category
     */
    @FieldName(name = "category")
    @Column(name = "category", description = "Category", order = 12)
    private String category;


    /* CONSTRUCTORS */

    public DocumentDrivingLicense() {
        super();
    }

    /**
     * Goes through the setters, so empty strings become null.
     */
    public DocumentDrivingLicense(Long id, String owner, String number, String category) {
        super(id);
        setOwner(owner);
        setNumber(number);
        setCategory(category);
    }


    /* PUBLIC */

    /**
     * Is Valid
     * @return {Boolean}
     */
    @Override
    public boolean isValid() {
        // Every field is optional, so a driving license is always valid.
        return true;
    }

    /**
     * Is Nullable
     * @return {Boolean}
     */
    @Override
    public boolean isNullable() {
        // Empty only when owner, number and category are all null. The setters have already turned
        // empty strings into null.
        return (
            getOwner() == null &&
            getNumber() == null &&
            getCategory() == null
        );
    }

    /**
     * Get Owner
     * @return {String}
     */
    public String getOwner() {
        return owner;
    }

    /**
     * Set Owner
     * @param owner {String}
     */
    public void setOwner(String owner) {
        // Empty text becomes null. Whitespace-only text is kept.
        this.owner = (owner == null || owner.isEmpty() ? null : owner);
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
        // Empty text becomes null, so it counts as unset in isNullable.
        this.number = (number == null || number.isEmpty() ? null : number);
    }

    /**
     * Get Category
     * @return {String}
     */
    public String getCategory() {
        return category;
    }

    /**
     * Set Category
     * @param category {String}
     */
    public void setCategory(String category) {
        this.category = (category == null || category.isEmpty() ? null : category);
    }
}
