/*
 * Reads and writes rows of the charges_washes table as ChargeWash objects through one shared
 * adapter instance. cursorToObject fills only id and origin_table, and objectToContentValues
 * passes the base class values through unchanged, so this row type adds no columns of its own.
 */
package it.fenbetra.mycars.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import it.fenbetra.mycars.Models.ChargeWash;

public class DBAdapterChargeWash extends BaseDBAdapter<ChargeWash> {

    public static final String DATABASE_TABLE = "charges_washes";

    private static DBAdapterChargeWash sInstance = null;

    public static synchronized DBAdapterChargeWash getInstance(Context ctx) {
        // A held instance whose context has become null is treated as unusable, so a new adapter
        // is built around ctx.
        if (sInstance == null || sInstance.getContext() == null) {
            sInstance = new DBAdapterChargeWash(ctx);
        }

        return sInstance;
    }

    private DBAdapterChargeWash(Context ctx) {
        super(ctx, ChargeWash.class, DATABASE_TABLE, null, null);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected ChargeWash cursorToObject(Cursor cursor) {
        ChargeWash wash = new ChargeWash();
        wash.setId(cursorFieldToObject(cursor, "id", Long.class));
        wash.setOriginTable(cursorFieldToObject(cursor, "origin_table", String.class));

        return wash;
    }

    @Override
    protected ContentValues objectToContentValues(ChargeWash object) {
        return super.objectToContentValues(object);
    }

}
