/*
 * Toll charge details with no fields of their own, so always valid and nullable.
 */
package it.fenbetra.mycars.Models;

@Entity(table = "charges_tolls")
@Sync(restUrl = "")
public class ChargeToll extends BaseModel {
    public ChargeToll() {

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
