/*
 * Converts insurance deadline records between database cursors and model objects for the
 * "deadlines_insurances" table. It adds company, number and cost to what the base adapter handles.
 * Reading builds a new model from id, origin_table and these three columns. Writing starts from
 * the base adapter's values and adds the same three columns, so a new column has to be added in
 * both directions.
 */
package it.fenbetra.mycars.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import it.fenbetra.mycars.Models.DeadlineInsurance;

public class DBAdapterDeadlineInsurance extends BaseDBAdapter<DeadlineInsurance> {
    //KEYS
    public static final String KEY_COMPANY = "company";
    public static final String KEY_NUMBER = "number";
    public static final String KEY_COST = "cost";

    //Init TABLE - DATA
    public static final String DATABASE_TABLE = "deadlines_insurances";
    /**
     * Holds only this table's own columns; id and origin_table are read by literal name in
     * cursorToObject and are not part of this array.
     */
    public static final String[] columns = new String[]{
            KEY_COMPANY,
            KEY_NUMBER,
            KEY_COST
    };

    // Singleton pattern
    private static DBAdapterDeadlineInsurance sInstance = null;

    private DBAdapterDeadlineInsurance(Context ctx) {
        super(ctx, DeadlineInsurance.class, DATABASE_TABLE, columns, null);
    }

    public static synchronized DBAdapterDeadlineInsurance getInstance(Context ctx) {
        // Builds a new adapter when none is cached or the cached one's getContext() returns null,
        // so callers never get an instance without a context; synchronized stops two threads from
        // each building their own.
        if (sInstance == null || sInstance.getContext() == null)
            sInstance = new DBAdapterDeadlineInsurance(ctx);

        return sInstance;
    }

    @Override
    protected DeadlineInsurance cursorToObject(Cursor cursor) {
        DeadlineInsurance object = new DeadlineInsurance();
        object.setId(cursorFieldToObject(cursor, "id", Long.class));
        object.setOriginTable(cursorFieldToObject(cursor, "origin_table", String.class));
        object.setCompany(cursorFieldToObject(cursor, KEY_COMPANY, String.class));
        object.setNumber(cursorFieldToObject(cursor, KEY_NUMBER, String.class));
        object.setCost(cursorFieldToObject(cursor, KEY_COST, Float.class));
        return object;
    }

    @Override
    protected ContentValues objectToContentValues(DeadlineInsurance object) {
        // The base values come first and the subclass columns are added on top of them.
        ContentValues values = super.objectToContentValues(object);
        insertValue(values, KEY_COMPANY, object.getCompany());
        insertValue(values, KEY_NUMBER, object.getNumber());
        insertValue(values, KEY_COST, object.getCost());
        return values;
    }
}
