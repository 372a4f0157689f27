/*
 * Maps rows of "charges_inspections" to ChargeInspection objects. The type has no columns of its
 * own, so only the id and origin table are read, and writes add nothing to the parent's values.
 */
package it.fenbetra.mycars.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import it.fenbetra.mycars.Models.ChargeInspection;

public class DBAdapterChargeInspection extends BaseDBAdapter<ChargeInspection> {

    private DBAdapterChargeInspection(Context context)
    {
        // Passes null for both the column list and the REST path, since the adapter declares no
        // detail columns.
        super(context, ChargeInspection.class,DATABASE_TABLE, null, null);
    }

    /**
     * One shared adapter, rebuilt when it is missing or its context is null.
     */
    public static synchronized DBAdapterChargeInspection getInstance(Context context)
    {
        if(sInstance == null || sInstance.getContext() == null)
            sInstance = new DBAdapterChargeInspection(context);
        return sInstance;
    }
    private static DBAdapterChargeInspection sInstance;

    public static final String DATABASE_TABLE = "charges_inspections";

    /**
     * The returned object holds only the row's id and origin table.
     */
    @Override
    protected ChargeInspection cursorToObject(Cursor cursor) {
        ChargeInspection i = new ChargeInspection();
        i.setId(cursorFieldToObject(cursor, "id", Long.class));
        i.setOriginTable(cursorFieldToObject(cursor, "origin_table", String.class));
        return i;
    }

    @Override
    protected ContentValues objectToContentValues(ChargeInspection chargeInspection) {
        return super.objectToContentValues(chargeInspection);
    }
}
