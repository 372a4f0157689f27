/*
 * Tyre charge details with no fields of their own, so always valid and nullable.
 */
package it.fenbetra.mycars.Models;

@Entity(table = "charges_tyres")
@Sync(restUrl = "")
public class ChargeTyres extends BaseModel {
    public ChargeTyres() {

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
