/*
 * Maps rows of "charges_parkings" to ChargeParking objects. The type has no columns of its own, so
 * only the id and origin table are read, and writes add nothing to the parent's values.
 */
package it.fenbetra.mycars.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import it.fenbetra.mycars.Models.ChargeParking;

public class DBAdapterChargeParking extends BaseDBAdapter<ChargeParking> {

    private DBAdapterChargeParking(Context context)
    {
        // Passes null for the column list and the REST path; there are no detail columns.
        super(context, ChargeParking.class,DATABASE_TABLE, null, null);
    }

    /**
     * One shared adapter, rebuilt when it is missing or its context is null.
     */
    public static synchronized DBAdapterChargeParking getInstance(Context context)
    {
        if(sInstance == null || sInstance.getContext() == null)
            sInstance = new DBAdapterChargeParking(context);
        return sInstance;
    }
    private static DBAdapterChargeParking sInstance;

    public static final String DATABASE_TABLE = "charges_parkings";

    /**
     * The returned object holds only the row's id and origin table.
     */
    @Override
    protected ChargeParking cursorToObject(Cursor cursor) {
        ChargeParking p = new ChargeParking();
        p.setId(cursorFieldToObject(cursor, "id", Long.class));
        p.setOriginTable(cursorFieldToObject(cursor, "origin_table", String.class));
        return p;
    }

    @Override
    protected ContentValues objectToContentValues(ChargeParking chargeParking) {
        return super.objectToContentValues(chargeParking);
    }
}
