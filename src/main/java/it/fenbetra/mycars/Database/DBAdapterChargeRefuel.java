/*
 * Maps refuel details in "charges_refuels" (tank, liters, price, place id) to ChargeRefuel objects
 * and back. Updates and deletes with rest set to false also remove the gas station a refuel points
 * to, but only when that station is counted in exactly one charge. The station is removed before
 * the refuel row changes. Calls with rest set to true skip this cleanup.
 */
package it.fenbetra.mycars.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import it.fenbetra.mycars.Models.ChargeRefuel;

public class DBAdapterChargeRefuel extends BaseDBAdapter<ChargeRefuel> {

    private DBAdapterChargeRefuel(Context context)
    {
        // Passes the four refuel columns and a null REST path.
        super(context, ChargeRefuel.class, DATABASE_TABLE, columns, null);
    }

    /**
     * One shared adapter, rebuilt only when it is missing or its context is null.
     */
    public static synchronized DBAdapterChargeRefuel getInstance(Context context)
    {
        if(sInstance == null || sInstance.getContext() == null)
            sInstance = new DBAdapterChargeRefuel(context);
        return sInstance;
    }
    private static DBAdapterChargeRefuel sInstance = null;

    public static final String DATABASE_TABLE = "charges_refuels";

    public static final String KEY_TANK = "tank";
    public static final String KEY_LITERS = "liters";
    public static final String KEY_PRICE = "price";
    public static final String KEY_PLACE_ID = "place_id";

    public static final String[] columns = new String[] {KEY_TANK, KEY_LITERS, KEY_PRICE, KEY_PLACE_ID};

    /**
     * Tank is read as an integer, liters and price as floats, and the place id as a long.
     */
    @Override
    protected ChargeRefuel cursorToObject(Cursor cursor) {
        ChargeRefuel cr = new ChargeRefuel();
        cr.setId(cursorFieldToObject(cursor, "id", Long.class));
        cr.setOriginTable(cursorFieldToObject(cursor, "origin_table", String.class));
        cr.setTank(cursorFieldToObject(cursor, KEY_TANK, Integer.class));
        cr.setLiters(cursorFieldToObject(cursor, KEY_LITERS, Float.class));
        cr.setPrice(cursorFieldToObject(cursor, KEY_PRICE, Float.class));
        cr.setPlaceId(cursorFieldToObject(cursor, KEY_PLACE_ID, Long.class));
        return cr;
    }

    @Override
    protected ContentValues objectToContentValues(ChargeRefuel chargeRefuel) {
        ContentValues initialValues = super.objectToContentValues(chargeRefuel);
        insertValue(initialValues, KEY_TANK, chargeRefuel.getTank());
        insertValue(initialValues, KEY_LITERS, chargeRefuel.getLiters());
        insertValue(initialValues, KEY_PRICE, chargeRefuel.getPrice());
        insertValue(initialValues, KEY_PLACE_ID, chargeRefuel.getPlaceId());
        return initialValues;
    }

    /**
     * Cleanup runs only when rest is false and the new place id is null or differs from the stored
     * one. The count is taken before super.update, while this refuel still points to the old
     * station. Example: if station 7 is used only here and the place changes to 9, station 7 is
     * deleted; if another charge also uses 7, the count is 2 and 7 stays. If no refuel has this
     * id, old is null and only the parent update runs.
     */
    @Override
    public synchronized Long update(Long id, ChargeRefuel value, boolean rest) {
        ChargeRefuel old = get(id);
        if(!rest)
            if(value != null && old != null && (value.getPlaceId() == null || !value.getPlaceId().equals(old.getPlaceId()))) {
                DBAdapterGasStation dbAdapterGasStation = DBAdapterGasStation.getInstance(getContext());
                if(dbAdapterGasStation.countInCharges(old.getPlaceId()) == 1) {
                    dbAdapterGasStation.delete(old.getPlaceId());
                }
            }
        return super.update(id, value, rest);
    }

    /**
     * The refuel is read first so its place id is known before the row is gone. A station counted
     * in exactly one charge is deleted before the refuel itself; a null place id skips the
     * cleanup.
     */
    @Override
    public synchronized boolean delete(Long id, boolean rest) {
        ChargeRefuel old = get(id);
        if(!rest)
            if(old != null && old.getPlaceId() != null) {
                DBAdapterGasStation dbAdapterGasStation = DBAdapterGasStation.getInstance(getContext());
                if(dbAdapterGasStation.countInCharges(old.getPlaceId()) == 1) {
                    dbAdapterGasStation.delete(old.getPlaceId());
                }
            }
        return super.delete(id, rest);
    }
}
