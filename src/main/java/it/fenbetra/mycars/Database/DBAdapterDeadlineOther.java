/*
 * Converts "other" deadline records between cursors and models for the "deadlines_others" table,
 * adding a single description column to the base adapter's fields. One shared instance comes from
 * getInstance, and reading and writing handle the same description key.
 */
package it.fenbetra.mycars.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import it.fenbetra.mycars.Models.DeadlineOther;

public class DBAdapterDeadlineOther extends BaseDBAdapter<DeadlineOther> {
    //KEYS
    public static final String KEY_DESCRIPTION = "description";

    //Init TABLE - DATA
    public static final String DATABASE_TABLE = "deadlines_others";
    /**
     * Lists only the description column; id and origin_table are read by name in cursorToObject
     * instead.
     */
    public static final String[] columns = new String[]{
            KEY_DESCRIPTION
    };

    // Singleton pattern
    private static DBAdapterDeadlineOther sInstance = null;

    private DBAdapterDeadlineOther(Context ctx) {
        super(ctx, DeadlineOther.class, DATABASE_TABLE, columns, null);
    }

    public static synchronized DBAdapterDeadlineOther getInstance(Context ctx) {
        // Replaces the cached adapter when it is missing or has lost its context; synchronized
        // keeps creation to one thread at a time.
        if (sInstance == null || sInstance.getContext() == null)
            sInstance = new DBAdapterDeadlineOther(ctx);

        return sInstance;
    }

    @Override
    protected DeadlineOther cursorToObject(Cursor cursor) {
        DeadlineOther object = new DeadlineOther();
        object.setId(cursorFieldToObject(cursor, "id", Long.class));
        object.setOriginTable(cursorFieldToObject(cursor, "origin_table", String.class));
        object.setDescription(cursorFieldToObject(cursor, KEY_DESCRIPTION, String.class));
        return object;
    }

    @Override
    protected ContentValues objectToContentValues(DeadlineOther object) {
        // Starts from the parent's values so the inherited fields are written together with the
        // description.
        ContentValues values = super.objectToContentValues(object);
        insertValue(values, KEY_DESCRIPTION, object.getDescription());
        return values;
    }
}
