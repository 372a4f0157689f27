/*
 * Holds the details of a repair charge: an optional description and mechanic, stored in
 * charges_repairs. Setters turn empty strings into null.
 */
package it.fenbetra.mycars.Models;

import it.fenbetra.mycars.Annotations.FieldName;

@Entity(table = "charges_repairs")
@Sync(restUrl = "")
public class ChargeRepair extends BaseModel {
    @Column(description = "Description", name = "description", order = 10)
    @FieldName(name = "description")
    private String description;

    @Column(description = "Mechanic", name = "mechanic", order = 11)
    @FieldName(name = "mechanic")
    private String mechanic;

    public ChargeRepair() {

    }

    public ChargeRepair(Long id, String description, String mechanic) {
        super(id);
        this.setDescription(description);
        this.setMechanic(mechanic);
    }

    @Override
    public boolean isValid() {
        // Always valid; both texts are optional.
        return true;
    }

    @Override
    public boolean isNullable() {
        // Nullable only when both the description and the mechanic are missing.
        return description == null && mechanic == null;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        // An empty string is stored as null, so it counts as missing in isNullable.
        this.description = description == null || description.isEmpty() ? null : description;
    }

    public String getMechanic() {
        return mechanic;
    }

    public void setMechanic(String mechanic) {
        // An empty mechanic is stored as null as well.
        this.mechanic = mechanic == null || mechanic.isEmpty() ? null : mechanic;
    }
}
