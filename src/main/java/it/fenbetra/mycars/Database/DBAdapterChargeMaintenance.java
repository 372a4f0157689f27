/*
 * Maps maintenance details in "charges_maintenances" to ChargeMaintenance objects and back. The
 * only field of its own is a description string, kept next to the id and origin table.
 * DBAdapterCharge registers this class for MAINTENANCE charges.
 */
package it.fenbetra.mycars.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import it.fenbetra.mycars.Models.ChargeMaintenance;

public class DBAdapterChargeMaintenance extends BaseDBAdapter<ChargeMaintenance> {

    private DBAdapterChargeMaintenance(Context context)
    {
        // Passes its single-column list and a null REST path.
        super(context, ChargeMaintenance.class,DATABASE_TABLE, columns, null);
    }

    /**
     * One shared adapter, rebuilt only when it is missing or its context is null.
     */
    public static synchronized DBAdapterChargeMaintenance getInstance(Context context)
    {
        if(sInstance == null || sInstance.getContext() == null)
            sInstance = new DBAdapterChargeMaintenance(context);
        return sInstance;
    }
    private static DBAdapterChargeMaintenance sInstance = null;

    public static final String DATABASE_TABLE = "charges_maintenances";

    public static final String KEY_DESCRIPTION = "description";

    public static final String[] columns = new String[] {KEY_DESCRIPTION};

    /**
     * Reads the id, the origin table and the description from the current row.
     */
    @Override
    protected ChargeMaintenance cursorToObject(Cursor cursor) {
        ChargeMaintenance v = new ChargeMaintenance();
        v.setId(cursorFieldToObject(cursor, "id", Long.class));
        v.setOriginTable(cursorFieldToObject(cursor, "origin_table", String.class));
        v.setDescription(cursorFieldToObject(cursor, KEY_DESCRIPTION, String.class));
        return v;
    }

    /**
     * Adds the description to the values the parent builds for the shared fields.
     */
    @Override
    protected ContentValues objectToContentValues(ChargeMaintenance chargeMaintenance) {
        ContentValues initialValues = super.objectToContentValues(chargeMaintenance);
        insertValue(initialValues, KEY_DESCRIPTION, chargeMaintenance.getDescription());
        return initialValues;
    }
}
