/*
 * Stores vehicle documents in the "documents" table and keeps each document's alarm in step with
 * it through DBAdapterAlarm. Type-specific details live in separate tables, whose adapters the
 * constructor registers per document type, and details_id holds the link. Create, update and
 * delete first create, change or remove the alarm and set the document's alarm id, and only then
 * call the parent adapter, so the saved alarm_id reflects that alarm work. getIdByAlarmId does the
 * reverse lookup from an alarm to its document.
 */
package it.fenbetra.mycars.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.crashlytics.android.Crashlytics;

import it.fenbetra.mycars.Models.Alarm;
import it.fenbetra.mycars.Models.Document;

public class DBAdapterDocument extends ParentDBAdapter<Document> implements AlarmAdapterInterface {
    //KEYS
    public static final String KEY_ALARM_ID = "alarm_id";
    public static final String KEY_IMAGE = "image";
    public static final String KEY_START_DATE = "start_date";
    public static final String KEY_END_DATE = "end_date";
    public static final String KEY_TYPE = "type";
    public static final String KEY_NOTES = "notes";

    //Init TABLE - DATA
    public static final String DATABASE_TABLE = "documents";
    /**
     * details_id is not listed here, but cursorToObject and objectToContentValues read and write
     * it by literal name.
     */
    public static final String[] columns = new String[]{
            KEY_ALARM_ID,
            KEY_IMAGE,
            KEY_START_DATE,
            KEY_END_DATE,
            KEY_TYPE,
            KEY_NOTES
    };

    //REST
    protected static final String REST_URL = "/documents";

    // Singleton pattern
    private static DBAdapterDocument sInstance = null;

    private DBAdapterDocument(Context ctx) {
        // A REST path is passed here, while the detail adapters pass null.
        super(ctx, Document.class, DATABASE_TABLE, columns, REST_URL);

        // Document type -> details adapter
        this.associations.put(Document.DocumentType.DRIVING_LICENSE, DBAdapterDocumentDrivingLicense.class);
        this.associations.put(Document.DocumentType.ICC, DBAdapterDocumentIcc.class);
        this.associations.put(Document.DocumentType.OTHER, DBAdapterDocumentOther.class);
    }

    public static synchronized DBAdapterDocument getInstance(Context ctx) {
        // Rebuilds the shared adapter when it is missing or its getContext() returns null;
        // synchronized so only one instance is created.
        if (sInstance == null || sInstance.getContext() == null)
            sInstance = new DBAdapterDocument(ctx);

        return sInstance;
    }

    @Override
    protected Document cursorToObject(Cursor cursor) {
        Document object = new Document();
        object.setId(cursorFieldToObject(cursor, "id", Long.class));
        object.setOriginTable(cursorFieldToObject(cursor, "origin_table", String.class));
        object.setAlarmId(cursorFieldToObject(cursor, KEY_ALARM_ID, Long.class));
        object.setImage(cursorFieldToObject(cursor, KEY_IMAGE, String.class));
        object.setStartDate(cursorFieldToObject(cursor, KEY_START_DATE, Long.class));
        object.setEndDate(cursorFieldToObject(cursor, KEY_END_DATE, Long.class));
        object.setType(cursorFieldToObject(cursor, KEY_TYPE, Integer.class));
        object.setNotes(cursorFieldToObject(cursor, KEY_NOTES, String.class));
        // The link to the type-specific details row, read under the same literal key that
        // objectToContentValues writes.
        object.setDetailsId(cursorFieldToObject(cursor, "details_id", Long.class));
        return object;
    }

    @Override
    protected ContentValues objectToContentValues(Document object) {
        ContentValues values = super.objectToContentValues(object);
        insertValue(values, KEY_ALARM_ID, object.getAlarmId());
        insertValue(values, KEY_IMAGE, object.getImage());
        insertValue(values, KEY_IMAGE, object.getImage());
        insertValue(values, KEY_START_DATE, object.getStartDate());
        insertValue(values, KEY_END_DATE, object.getEndDate());
        insertValue(values, KEY_TYPE, object.getType());
        insertValue(values, KEY_NOTES, object.getNotes());
        insertValue(values, "details_id", object.getDetailsId());
        return values;
    }

    @Override
    public synchronized Long create(Document object, boolean isFromSync) {
        // When calcAlarm returns null, no alarm row is made and alarm_id is set to null; otherwise
        // the id returned by alarmAdapter.create is stored, so the new document row points at its
        // alarm.
        Alarm alarm = object.calcAlarm(this.getContext());
        DBAdapterAlarm alarmAdapter = DBAdapterAlarm.getInstance(this.getContext());
        object.setAlarmId(alarm == null ? null : alarmAdapter.create(alarm));
        return super.create(object, isFromSync);
    }

    @Override
    public synchronized Long update(Long id, Document object, boolean isFromSync) {
        Long ret;
        DBAdapterAlarm alarmAdapter = DBAdapterAlarm.getInstance(this.getContext());
        // The stored version is loaded first so that its alarm id can be compared with the alarm
        // computed from the new data. There are four cases: no old alarm and a new one (create),
        // an old alarm and none now (delete and clear), both (update only if they differ), or
        // neither (clear).
        Document oldObject = this.get(id);
        if (oldObject != null && object != null) {
            Alarm alarm = object.calcAlarm(this.getContext());
            if (oldObject.getAlarmId() == null && alarm != null) {//Create alarm
                alarmAdapter.create(alarm);
                object.setAlarmId(alarm.getId());
            } else if (oldObject.getAlarmId() != null || alarm != null) { //Don't create alarm if old alarm and new alarm not exists
                if (oldObject.getAlarmId() != null && alarm == null) {//Delete alarm
                    alarmAdapter.delete(oldObject.getAlarmId());
                    object.setAlarmId(null);
                } else if (oldObject.getAlarmId() != null) {//Update alarm if information differs
                    Alarm oldAlarm = alarmAdapter.get(oldObject.getAlarmId());
                    // When the referenced alarm row is missing, an exception carrying the old
                    // document is passed to Crashlytics.logException. A fresh alarm is then created in its place.
                    if (oldAlarm == null) {
                        Crashlytics.logException(new Exception("DBAdapterDocument: update, but old alarm doesn't exist.\nData: " + oldObject));
                        alarmAdapter.create(alarm);
                        object.setAlarmId(alarm.getId());
                    } else if (!oldAlarm.equals(alarm)) {
                        alarmAdapter.update(oldObject.getAlarmId(), alarm);
                        object.setAlarmId(alarm.getId());
                    }
                }
            } else {
                object.setAlarmId(null);
            }
        } else if (oldObject == null && object != null) {
            Alarm alarm = object.calcAlarm(this.getContext());
            ret = alarm == null ? null : alarmAdapter.create(alarm);
            object.setAlarmId(ret);
        }
        // The parent update runs on every path, after alarm_id has been set on the object.
        ret = super.update(id, object, isFromSync);
        return ret;
    }

    @Override
    public synchronized boolean delete(Long id, boolean isFromSync) {
        Document object = this.get(id);
        // Sync-driven deletes leave the alarm in place; otherwise the alarm id is read from the
        // stored row before super.delete removes it.
        if (!isFromSync && object != null && object.getAlarmId() != null)
            DBAdapterAlarm.getInstance(this.getContext()).delete(object.getAlarmId());
        return super.delete(id, isFromSync);
    }

    @Override
    public Long getIdByAlarmId(Long alarmId) {
        // A null alarm id returns null without running a query.
        if (alarmId == null) return null;
        // Selects only the id column where alarm_id matches, with limit "1", so at most one
        // document id comes back even if several share the alarm.
        Cursor cursor = query(
                new String[]{"id"},
                KEY_ALARM_ID + "=?",
                new String[]{String.valueOf(alarmId)},
                null, null, null, "1");
        if (cursor == null) return null;
        // An empty result closes the cursor and returns null; each path that gets a cursor closes
        // it before returning.
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        Long documentId = cursor.getLong(cursor.getColumnIndex("id"));
        cursor.close();
        return documentId;
    }
}
