/*
 * Converts driving-licence detail records between cursors and models for the
 * "documents_driving_licenses" table, which DBAdapterDocument registers for the DRIVING_LICENSE
 * type. It adds owner, number and category to the base adapter's fields. Reading builds a fresh
 * model from id, origin_table and these columns, and writing adds the same three columns to the
 * parent's values.
 */
package it.fenbetra.mycars.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import it.fenbetra.mycars.Models.DocumentDrivingLicense;

public class DBAdapterDocumentDrivingLicense extends BaseDBAdapter<DocumentDrivingLicense> {
    //KEYS
    public static final String KEY_OWNER = "owner";
    public static final String KEY_NUMBER = "number";
    public static final String KEY_CATEGORY = "category";

    //Init TABLE - DATA
    public static final String DATABASE_TABLE = "documents_driving_licenses";
    /**
     * Owner, number and category are this table's own columns; id and origin_table are read by
     * literal name in cursorToObject.
     */
    public static final String[] columns = new String[]{
            KEY_OWNER,
            KEY_NUMBER,
            KEY_CATEGORY
    };

    // Singleton pattern
    private static DBAdapterDocumentDrivingLicense sInstance = null;

    private DBAdapterDocumentDrivingLicense(Context ctx) {
        super(ctx, DocumentDrivingLicense.class, DATABASE_TABLE, columns, null);
    }

    public static synchronized DBAdapterDocumentDrivingLicense getInstance(Context ctx) {
        // Replaces the cached adapter when it is missing or its getContext() returns null;
        // synchronized so only one is built.
        if (sInstance == null || sInstance.getContext() == null)
            sInstance = new DBAdapterDocumentDrivingLicense(ctx);

        return sInstance;
    }

    @Override
    protected DocumentDrivingLicense cursorToObject(Cursor cursor) {
        DocumentDrivingLicense object = new DocumentDrivingLicense();
        object.setId(cursorFieldToObject(cursor, "id", Long.class));
        object.setOriginTable(cursorFieldToObject(cursor, "origin_table", String.class));
        object.setOwner(cursorFieldToObject(cursor, KEY_OWNER, String.class));
        object.setNumber(cursorFieldToObject(cursor, KEY_NUMBER, String.class));
        object.setCategory(cursorFieldToObject(cursor, KEY_CATEGORY, String.class));
        return object;
    }

    @Override
    protected ContentValues objectToContentValues(DocumentDrivingLicense object) {
        // Inherited fields come from the parent's values before the three licence columns are
        // added.
        ContentValues values = super.objectToContentValues(object);
        insertValue(values, KEY_OWNER, object.getOwner());
        insertValue(values, KEY_NUMBER, object.getNumber());
        insertValue(values, KEY_CATEGORY, object.getCategory());
        return values;
    }
}
