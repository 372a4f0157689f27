/*
 * Insurance charge details with no fields of their own, so it always counts as valid and nullable.
 */
package it.fenbetra.mycars.Models;

@Entity(table = "charges_insurances")
@Sync(restUrl = "")
public class ChargeInsurance extends BaseModel {
    public ChargeInsurance() {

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
