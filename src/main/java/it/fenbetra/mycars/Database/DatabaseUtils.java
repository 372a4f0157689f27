/*
 * Holds a process-wide helper that turns @Column-annotated model fields into ContentValues. It
 * inserts, updates or deletes single rows by id through DBHelper's database. Every row and
 * conversion method is private; getInstance is the only public member.
 */
package it.fenbetra.mycars.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.crashlytics.android.Crashlytics;

import it.fenbetra.mycars.Models.BaseModel;
import it.fenbetra.mycars.Models.Column;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

public class DatabaseUtils {

    private final static String TAG = "DatabaseUtils";

    private static DatabaseUtils instance;

    /**
     * Weakly held, so getContext() can return null once the context is collected.
     */
    private WeakReference<Context> context;

    private DatabaseUtils(Context context) {
        this.context = new WeakReference<>(context);
    }

    /**
     * Not synchronized. The first context passed in is the one kept, and later contexts are
     * ignored.
     */
    public static DatabaseUtils getInstance(Context context) {
        if (instance == null)
            instance = new DatabaseUtils(context);
        return instance;
    }

    private Context getContext() {
        return this.context.get();
    }

    private synchronized long createRow(String tableName, ContentValues contentValues) {
        DBHelper dbHelper = DBHelper.getInstance(getContext());
        SQLiteDatabase db = dbHelper.getDb();
        // Returns the new row id, or -1 when SQLite reports that the insert failed.
        return db.insert(tableName, null, contentValues);
    }

    private synchronized boolean deleteRow(Long rowId, String tableName) {
        if (rowId == null)
            return false;
        DBHelper dbHelper = DBHelper.getInstance(getContext());
        SQLiteDatabase db = dbHelper.getDb();
        // Rows are matched on the id column. True means at least one row was removed; false covers
        // a null id or no match.
        String where = "id=" + rowId;
        return db.delete(tableName, where, null) != 0;
    }

    private synchronized boolean updateRow(String tableName, Long rowId, ContentValues contentValues) {
        if (rowId == null)
            return false;
        DBHelper dbHelper = DBHelper.getInstance(getContext());
        SQLiteDatabase db = dbHelper.getDb();
        String where = "id=" + rowId;
        // True only when at least one row changed; a null id returns false without touching the
        // database.
        return db.update(tableName, contentValues, where, null) != 0;
    }

    private static ContentValues objectToContentValues(BaseModel object) {
        ContentValues tmpCV = new ContentValues();
        String dbKey;
        // Only fields with a @Column annotation whose name is non-empty become keys, and each
        // value is read reflectively even from private fields.
        for (Field field : object.getColumns()) {
            if (field.isAnnotationPresent(Column.class)) {
                Column annotation = field.getAnnotation(Column.class);
                if (!annotation.name().isEmpty()) {
                    dbKey = annotation.name();
                    field.setAccessible(true);
                    Object objVal = null;
                    try {
                        objVal = field.get(object);
                    } catch (IllegalAccessException e) {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                    }
                    insertValue(tmpCV, dbKey, objVal);
                }
            }
        }
        return tmpCV;
    }

    /**
     * Booleans are stored as 1 or 0. A value of any type not listed here adds no key at all, so
     * that column is left out of the insert or update.
     */
    private static <T> void insertValue(ContentValues CV, String key, T value) {
        if (value == null)
            CV.putNull(key);
        else if (value instanceof Integer)
            CV.put(key, (Integer) value);
        else if (value instanceof Long)
            CV.put(key, (Long) value);
        else if (value instanceof Float)
            CV.put(key, (Float) value);
        else if (value instanceof Double)
            CV.put(key, (Double) value);
        else if (value instanceof String)
            CV.put(key, (String) value);
        else if (value instanceof Boolean)
            CV.put(key, (Boolean) value ? 1 : 0);
    }

}
