/*
 * Maps rows of "charges_tolls" to ChargeToll objects. The type has no columns of its own, so only
 * the id and origin table are read, and writes add nothing to the parent's values.
 */
package it.fenbetra.mycars.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import it.fenbetra.mycars.Models.ChargeToll;

public class DBAdapterChargeToll extends BaseDBAdapter<ChargeToll> {

    private DBAdapterChargeToll(Context context)
    {
        // Passes null for the column list and the REST path; there are no detail columns.
        super(context, ChargeToll.class,DATABASE_TABLE, null, null);
    }

    /**
     * One shared adapter, rebuilt when it is missing or its context is null.
     */
    public static synchronized DBAdapterChargeToll getInstance(Context context)
    {
        if(sInstance == null || sInstance.getContext() == null)
            sInstance = new DBAdapterChargeToll(context);
        return sInstance;
    }
    private static DBAdapterChargeToll sInstance;

    public static final String DATABASE_TABLE = "charges_tolls";

    /**
     * The returned object holds only the row's id and origin table.
     */
    @Override
    protected ChargeToll cursorToObject(Cursor cursor) {
        ChargeToll p = new ChargeToll();
        p.setId(cursorFieldToObject(cursor, "id", Long.class));
        p.setOriginTable(cursorFieldToObject(cursor, "origin_table", String.class));
        return p;
    }

    @Override
    protected ContentValues objectToContentValues(ChargeToll chargeToll) {
        return super.objectToContentValues(chargeToll);
    }
}
