/*
 * Maps repair details in "charges_repairs" to ChargeRepair objects and back. The fields are a
 * description and a mechanic, both strings, stored beside the id and origin table. DBAdapterCharge
 * registers this class for REPAIR charges.
 */
package it.fenbetra.mycars.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import it.fenbetra.mycars.Models.ChargeRepair;

public class DBAdapterChargeRepair extends BaseDBAdapter<ChargeRepair> {

    private DBAdapterChargeRepair(Context context)
    {
        // Passes its two-column list and a null REST path.
        super(context, ChargeRepair.class,DATABASE_TABLE, columns, null);
    }

    /**
     * One shared adapter, rebuilt only when it is missing or its context is null.
     */
    public static synchronized DBAdapterChargeRepair getInstance(Context context)
    {
        if(sInstance == null || sInstance.getContext() == null)
            sInstance = new DBAdapterChargeRepair(context);
        return sInstance;
    }
    private static DBAdapterChargeRepair sInstance = null;

    public static final String DATABASE_TABLE = "charges_repairs";

    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_MECHANIC = "mechanic";

    public static final String[] columns = new String[] {KEY_DESCRIPTION, KEY_MECHANIC};

    /**
     * Reads the id, the origin table, the description and the mechanic from the current row.
     */
    @Override
    protected ChargeRepair cursorToObject(Cursor cursor) {
        ChargeRepair p = new ChargeRepair();
        p.setId(cursorFieldToObject(cursor, "id", Long.class));
        p.setOriginTable(cursorFieldToObject(cursor, "origin_table", String.class));
        p.setDescription(cursorFieldToObject(cursor, KEY_DESCRIPTION, String.class));
        p.setMechanic(cursorFieldToObject(cursor, KEY_MECHANIC, String.class));
        return p;
    }

    /**
     * Adds the description and the mechanic to the values the parent builds for the shared fields.
     */
    @Override
    protected ContentValues objectToContentValues(ChargeRepair chargeRepair) {
        ContentValues initialValues = super.objectToContentValues(chargeRepair);
        insertValue(initialValues, KEY_DESCRIPTION, chargeRepair.getDescription());
        insertValue(initialValues, KEY_MECHANIC, chargeRepair.getMechanic());
        return initialValues;
    }
}
