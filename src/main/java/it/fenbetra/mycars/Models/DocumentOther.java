/*
 * Detail model for documents of the OTHER type, holding one free-text description that Document
 * attaches as its child.
 */
package it.fenbetra.mycars.Models;

import it.fenbetra.mycars.Annotations.FieldName;

/**
 * Document Other
 *
 */
@Entity(table = "documents_others")
@Sync(restUrl = "")
public class DocumentOther extends BaseModel {

    /**
     * Description
     */
    @FieldName(name = "description")
    @Column(name = "description", description = "Description", order = 10)
    private String description;


    /* CONSTRUCTORS */

    public DocumentOther() {
        super();
    }

    public DocumentOther(Long id, String description) {
        super(id);
        setDescription(description);
    }


    /* PUBLIC */

    /**
     * Is Valid
     * @return {Boolean}
     */
    @Override
    public boolean isValid() {
        // The description is required; because the setter maps empty strings to null, an empty
        // description is invalid too.
        return getDescription() != null;
    }

    /**
     * Is Nullable
     * @return {Boolean}
     */
    @Override
    public boolean isNullable() {
        // Always the opposite of isValid: a record with no description is treated as empty.
        return (getDescription() == null);
    }

    /**
     * Get Description
     * @return {String}
     */
    public String getDescription() {
        return description;
    }

    /**
     * Set Description
     * @param description {String}
     */
    public void setDescription(String description) {
        // Empty input is stored as null, so the field is either null or non-empty.
        this.description = (description == null || description.isEmpty() ? null : description);
    }
}
