/*
 * Inspection charge details with no fields of their own, so it always counts as valid and
 * nullable.
 */
package it.fenbetra.mycars.Models;

@Entity(table = "charges_inspections")
@Sync(restUrl = "")
public class ChargeInspection extends BaseModel {
    public ChargeInspection() {

    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public boolean isNullable() {
        return true;
    }
}
