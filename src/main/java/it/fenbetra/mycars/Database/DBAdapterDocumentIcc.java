/*
 * Converts Icc detail records between cursors and models for the "documents_iccs" table, which
 * DBAdapterDocument registers for the ICC document type. The keys are the same owner, number and
 * category as the driving-licence adapter, but they are stored in their own table. Reading and
 * writing handle these three columns on top of the base fields.
 */
package it.fenbetra.mycars.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import it.fenbetra.mycars.Models.DocumentIcc;

public class DBAdapterDocumentIcc extends BaseDBAdapter<DocumentIcc> {
    //KEYS
    public static final String KEY_OWNER = "owner";
    public static final String KEY_NUMBER = "number";
    public static final String KEY_CATEGORY = "category";

    //Init TABLE - DATA
    public static final String DATABASE_TABLE = "documents_iccs";
    /**
     * Lists this table's own columns; id and origin_table are read separately by name.
     */
    public static final String[] columns = new String[]{
            KEY_OWNER,
            KEY_NUMBER,
            KEY_CATEGORY
    };

    // Singleton pattern
    private static DBAdapterDocumentIcc sInstance = null;

    private DBAdapterDocumentIcc(Context ctx) {
        super(ctx, DocumentIcc.class, DATABASE_TABLE, columns, null);
    }

    public static synchronized DBAdapterDocumentIcc getInstance(Context ctx) {
        // Recreates the shared instance when it is absent or has lost its context; synchronized
        // for one creation at a time.
        if (sInstance == null || sInstance.getContext() == null)
            sInstance = new DBAdapterDocumentIcc(ctx);

        return sInstance;
    }

    @Override
    protected DocumentIcc cursorToObject(Cursor cursor) {
        DocumentIcc object = new DocumentIcc();
        object.setId(cursorFieldToObject(cursor, "id", Long.class));
        object.setOriginTable(cursorFieldToObject(cursor, "origin_table", String.class));
        object.setOwner(cursorFieldToObject(cursor, KEY_OWNER, String.class));
        object.setNumber(cursorFieldToObject(cursor, KEY_NUMBER, String.class));
        object.setCategory(cursorFieldToObject(cursor, KEY_CATEGORY, String.class));
        return object;
    }

    @Override
    protected ContentValues objectToContentValues(DocumentIcc object) {
        // The parent's values are extended with owner, number and category.
        ContentValues values = super.objectToContentValues(object);
        insertValue(values, KEY_OWNER, object.getOwner());
        insertValue(values, KEY_NUMBER, object.getNumber());
        insertValue(values, KEY_CATEGORY, object.getCategory());
        return values;
    }
}
