/*
 * Converts Ved deadline records between cursors and models for the "deadlines_veds" table, adding
 * only a cost column to the base adapter's fields. The adapter is shared through getInstance, and
 * cost is read as a Float and written back under the same key.
 */
package it.fenbetra.mycars.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import it.fenbetra.mycars.Models.DeadlineVed;

public class DBAdapterDeadlineVed extends BaseDBAdapter<DeadlineVed> {
    //KEYS
    public static final String KEY_COST = "cost";

    //Init TABLE - DATA
    public static final String DATABASE_TABLE = "deadlines_veds";
    /**
     * Only cost is listed here; id and origin_table are read by literal name in cursorToObject.
     */
    public static final String[] columns = new String[]{
            KEY_COST
    };

    // Singleton pattern
    private static DBAdapterDeadlineVed sInstance = null;

    private DBAdapterDeadlineVed(Context ctx) {
        super(ctx, DeadlineVed.class, DATABASE_TABLE, columns, null);
    }

    public static synchronized DBAdapterDeadlineVed getInstance(Context ctx) {
        // Recreates the shared adapter when none exists or getContext() returns null; synchronized
        // so concurrent callers get one instance.
        if (sInstance == null || sInstance.getContext() == null)
            sInstance = new DBAdapterDeadlineVed(ctx);

        return sInstance;
    }

    @Override
    protected DeadlineVed cursorToObject(Cursor cursor) {
        DeadlineVed object = new DeadlineVed();
        object.setId(cursorFieldToObject(cursor, "id", Long.class));
        object.setOriginTable(cursorFieldToObject(cursor, "origin_table", String.class));
        object.setCost(cursorFieldToObject(cursor, KEY_COST, Float.class));
        return object;
    }

    @Override
    protected ContentValues objectToContentValues(DeadlineVed object) {
        // Inherited fields come from the parent's values, and cost is added to them.
        ContentValues values = super.objectToContentValues(object);
        insertValue(values, KEY_COST, object.getCost());
        return values;
    }
}
