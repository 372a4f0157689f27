/*
 * Holds the details of a charge of the other type: one description, stored in charges_others. An
 * empty description is stored as null.
 */
package it.fenbetra.mycars.Models;

import it.fenbetra.mycars.Annotations.FieldName;

@Entity(table = "charges_others")
@Sync(restUrl = "")
public class ChargeOther extends BaseModel {
    @Column(description = "Description", name = "description", nullable = false, order = 10)
    @FieldName(name = "description")
    private String description;

    public ChargeOther() {

    }

    public ChargeOther(Long id, String description) {
        super(id);
        this.setDescription(description);
    }

    @Override
    public boolean isValid() {
        // The description is required here, unlike in the maintenance details.
        return this.description != null;
    }

    @Override
    public boolean isNullable() {
        // Nullable exactly when the description is missing.
        return description == null;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description == null || description.isEmpty() ? null : description;
    }
}
