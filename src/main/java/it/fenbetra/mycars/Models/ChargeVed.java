/*
 * Vehicle tax charge details with no own fields, so always valid and nullable.
 */
package it.fenbetra.mycars.Models;

@Entity(table = "charges_veds")
@Sync(restUrl = "")
public class ChargeVed extends BaseModel {
    public ChargeVed() {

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
