/*
 * Converts "other" document details between cursors and models for the "documents_others" table,
 * which DBAdapterDocument registers for the OTHER type. Only a description column is added to the
 * base fields, and it is read and written under the same key.
 */
package it.fenbetra.mycars.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import it.fenbetra.mycars.Models.DocumentOther;

public class DBAdapterDocumentOther extends BaseDBAdapter<DocumentOther> {
    //KEYS
    public static final String KEY_DESCRIPTION = "description";

    //Init TABLE - DATA
    public static final String DATABASE_TABLE = "documents_others";
    /**
     * Only description is listed; id and origin_table are read by literal name in cursorToObject.
     */
    public static final String[] columns = new String[]{
            KEY_DESCRIPTION
    };

    // Singleton pattern
    private static DBAdapterDocumentOther sInstance = null;

    private DBAdapterDocumentOther(Context ctx) {
        super(ctx, DocumentOther.class, DATABASE_TABLE, columns, null);
    }

    public static synchronized DBAdapterDocumentOther getInstance(Context ctx) {
        // Builds a new adapter when none is cached or the cached one's context is null;
        // synchronized so callers share one instance.
        if (sInstance == null || sInstance.getContext() == null)
            sInstance = new DBAdapterDocumentOther(ctx);

        return sInstance;
    }

    @Override
    protected DocumentOther cursorToObject(Cursor cursor) {
        DocumentOther object = new DocumentOther();
        object.setId(cursorFieldToObject(cursor, "id", Long.class));
        object.setOriginTable(cursorFieldToObject(cursor, "origin_table", String.class));
        object.setDescription(cursorFieldToObject(cursor, KEY_DESCRIPTION, String.class));
        return object;
    }

    @Override
    protected ContentValues objectToContentValues(DocumentOther object) {
        // Starts from the parent's values so the inherited fields are saved with the description.
        ContentValues values = super.objectToContentValues(object);
        insertValue(values, KEY_DESCRIPTION, object.getDescription());
        return values;
    }
}
