/*
 * Wash charge details with no own fields, so always valid and nullable.
 */
package it.fenbetra.mycars.Models;

@Entity(table = "charges_washes")
@Sync(restUrl = "")
public class ChargeWash extends BaseModel {
    public ChargeWash() {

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
