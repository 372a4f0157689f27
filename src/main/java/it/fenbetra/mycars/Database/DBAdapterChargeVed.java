/*
 * Maps rows of "charges_veds" to ChargeVed objects. The type has no columns of its own, so only
 * the id and origin table are read, and writes add nothing to the parent's values.
 */
package it.fenbetra.mycars.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import it.fenbetra.mycars.Models.ChargeVed;

public class DBAdapterChargeVed extends BaseDBAdapter<ChargeVed> {

    private DBAdapterChargeVed(Context context)
    {
        // Passes null for the column list and the REST path; there are no detail columns.
        super(context, ChargeVed.class,DATABASE_TABLE, null, null);
    }

    /**
     * One shared adapter, rebuilt when it is missing or its context is null.
     */
    public static synchronized DBAdapterChargeVed getInstance(Context context)
    {
        if(sInstance == null || sInstance.getContext() == null)
            sInstance = new DBAdapterChargeVed(context);
        return sInstance;
    }
    private static DBAdapterChargeVed sInstance;

    public static final String DATABASE_TABLE = "charges_veds";

    /**
     * The returned object holds only the row's id and origin table.
     */
    @Override
    protected ChargeVed cursorToObject(Cursor cursor) {
        ChargeVed i = new ChargeVed();
        i.setId(cursorFieldToObject(cursor, "id", Long.class));
        i.setOriginTable(cursorFieldToObject(cursor, "origin_table", String.class));
        return i;
    }

    @Override
    protected ContentValues objectToContentValues(ChargeVed chargeVed) {
        return super.objectToContentValues(chargeVed);
    }
}
