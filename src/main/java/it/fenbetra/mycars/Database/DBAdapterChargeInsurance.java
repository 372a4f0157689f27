/*
 * Maps rows of "charges_insurances" to ChargeInsurance objects. The type has no columns of its
 * own, so only the id and origin table are read, and writes add nothing to the parent's values.
 */
package it.fenbetra.mycars.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import it.fenbetra.mycars.Models.ChargeInsurance;

public class DBAdapterChargeInsurance extends BaseDBAdapter<ChargeInsurance> {

    private DBAdapterChargeInsurance(Context context)
    {
        // Passes null for both the column list and the REST path, since the adapter declares no
        // detail columns.
        super(context, ChargeInsurance.class,DATABASE_TABLE, null, null);
    }

    /**
     * One shared adapter, rebuilt when it is missing or its context is null.
     */
    public static synchronized DBAdapterChargeInsurance getInstance(Context context)
    {
        if(sInstance == null || sInstance.getContext() == null)
            sInstance = new DBAdapterChargeInsurance(context);
        return sInstance;
    }
    private static DBAdapterChargeInsurance sInstance;

    public static final String DATABASE_TABLE = "charges_insurances";

    /**
     * The returned object holds only the row's id and origin table.
     */
    @Override
    protected ChargeInsurance cursorToObject(Cursor cursor) {
        ChargeInsurance i = new ChargeInsurance();
        i.setId(cursorFieldToObject(cursor, "id", Long.class));
        i.setOriginTable(cursorFieldToObject(cursor, "origin_table", String.class));
        return i;
    }

    @Override
    protected ContentValues objectToContentValues(ChargeInsurance chargeInsurance) {
        return super.objectToContentValues(chargeInsurance);
    }
}
