/*
 * Maps rows of "charges_tyres" to ChargeTyres objects. The type has no columns of its own, so only
 * the id and origin table are read, and writes add nothing to the parent's values.
 */
package it.fenbetra.mycars.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import it.fenbetra.mycars.Models.ChargeTyres;

public class DBAdapterChargeTyres extends BaseDBAdapter<ChargeTyres> {

    private DBAdapterChargeTyres(Context context)
    {
        // Passes null for the column list and the REST path; there are no detail columns.
        super(context, ChargeTyres.class,DATABASE_TABLE, null, null);
    }

    /**
     * One shared adapter, rebuilt when it is missing or its context is null.
     */
    public static synchronized DBAdapterChargeTyres getInstance(Context context)
    {
        if(sInstance == null || sInstance.getContext() == null)
            sInstance = new DBAdapterChargeTyres(context);
        return sInstance;
    }
    private static DBAdapterChargeTyres sInstance;

    public static final String DATABASE_TABLE = "charges_tyres";

    /**
     * The returned object holds only the row's id and origin table.
     */
    @Override
    protected ChargeTyres cursorToObject(Cursor cursor) {
        ChargeTyres p = new ChargeTyres();
        p.setId(cursorFieldToObject(cursor, "id", Long.class));
        p.setOriginTable(cursorFieldToObject(cursor, "origin_table", String.class));
        return p;
    }

    @Override
    protected ContentValues objectToContentValues(ChargeTyres chargeTyres) {
        return super.objectToContentValues(chargeTyres);
    }
}
