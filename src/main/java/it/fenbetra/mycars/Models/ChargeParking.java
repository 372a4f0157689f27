/*
 * Parking charge details with no fields of their own, so it always counts as valid and nullable.
 */
package it.fenbetra.mycars.Models;

@Entity(table = "charges_parkings")
@Sync(restUrl = "")
public class ChargeParking extends BaseModel {
    public ChargeParking() {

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
