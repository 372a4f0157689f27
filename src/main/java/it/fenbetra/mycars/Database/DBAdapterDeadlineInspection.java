/*
 * Maps rows of the deadlines_inspections table to DeadlineInspection objects through one shared
 * adapter instance, which is rebuilt when missing or when its context is gone. cursorToObject
 * fills only id and origin_table, and objectToContentValues adds nothing to the base class values.
 */
package it.fenbetra.mycars.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import it.fenbetra.mycars.Models.DeadlineInspection;

public class DBAdapterDeadlineInspection extends BaseDBAdapter<DeadlineInspection> {

    public static final String DATABASE_TABLE = "deadlines_inspections";

    private static DBAdapterDeadlineInspection sInstance = null;

    public static synchronized DBAdapterDeadlineInspection getInstance(Context ctx) {
        if (sInstance == null || sInstance.getContext() == null) {
            sInstance = new DBAdapterDeadlineInspection(ctx);
        }

        return sInstance;
    }

    private DBAdapterDeadlineInspection(Context ctx) {
        super(ctx, DeadlineInspection.class, DATABASE_TABLE, null, null);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected DeadlineInspection cursorToObject(Cursor cursor) {
        // Only the base fields are read back, since this adapter passes no column list of its own
        // to the base class.
        DeadlineInspection i = new DeadlineInspection();
        i.setId(cursorFieldToObject(cursor, "id", Long.class));
        i.setOriginTable(cursorFieldToObject(cursor, "origin_table", String.class));

        return i;
    }

    @Override
    protected ContentValues objectToContentValues(DeadlineInspection object) {
        return super.objectToContentValues(object);
    }

}
