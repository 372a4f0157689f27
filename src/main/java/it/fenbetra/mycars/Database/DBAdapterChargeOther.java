/*
 * Maps details of charges of type OTHER in "charges_others" to ChargeOther objects and back. A
 * description string is the only field of its own, stored beside the id and origin table.
 */
package it.fenbetra.mycars.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import it.fenbetra.mycars.Models.ChargeOther;

public class DBAdapterChargeOther extends BaseDBAdapter<ChargeOther> {

    private DBAdapterChargeOther(Context context)
    {
        // Passes its single-column list and a null REST path.
        super(context, ChargeOther.class, DATABASE_TABLE, columns, null);
    }

    /**
     * One shared adapter, rebuilt only when it is missing or its context is null.
     */
    public static synchronized DBAdapterChargeOther getInstance(Context context)
    {
        if(sInstance == null || sInstance.getContext() == null)
            sInstance = new DBAdapterChargeOther(context);
        return sInstance;
    }
    private static DBAdapterChargeOther sInstance = null;

    public static final String DATABASE_TABLE = "charges_others";

    public static final String KEY_DESCRIPTION = "description";

    public static final String[] columns = new String[] {KEY_DESCRIPTION};

    /**
     * Reads the id, the origin table and the description from the current row.
     */
    @Override
    protected ChargeOther cursorToObject(Cursor cursor) {
        ChargeOther v = new ChargeOther();
        v.setId(cursorFieldToObject(cursor, "id", Long.class));
        v.setOriginTable(cursorFieldToObject(cursor, "origin_table", String.class));
        v.setDescription(cursorFieldToObject(cursor, KEY_DESCRIPTION, String.class));
        return v;
    }

    /**
     * Adds the description to the values the parent builds for the shared fields.
     */
    @Override
    protected ContentValues objectToContentValues(ChargeOther chargeOther) {
        ContentValues initialValues = super.objectToContentValues(chargeOther);
        insertValue(initialValues, KEY_DESCRIPTION, chargeOther.getDescription());
        return initialValues;
    }
}
