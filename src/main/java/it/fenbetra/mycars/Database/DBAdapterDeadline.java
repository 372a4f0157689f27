/*
 * Stores vehicle deadlines in the deadlines table and keeps each deadline's alarm row in step with
 * it. create, update and delete first create, replace or remove the Alarm that the deadline's
 * calcAlarm computes, through DBAdapterAlarm. They then store or delete the deadline through the
 * parent adapter with the resulting alarm id. The constructor maps each deadline type to a subtype
 * adapter. The query helpers return a vehicle's deadlines, the deadline that owns an alarm, and
 * the vehicle's earliest-ending deadline, optionally limited to end dates before a given date.
 */
package it.fenbetra.mycars.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;

import com.crashlytics.android.Crashlytics;

import it.fenbetra.mycars.Models.Alarm;
import it.fenbetra.mycars.Models.Deadline;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DBAdapterDeadline extends ParentDBAdapter<Deadline> implements AlarmAdapterInterface {

    public static final String DATABASE_TABLE = "deadlines";

    public static final String KEY_IMAGE = "image";
    public static final String KEY_START_DATE = "start_date";
    public static final String KEY_END_DATE = "end_date";
    public static final String KEY_TYPE = "type";
    public static final String KEY_VEHICLE_ID = "vehicle_id";
    public static final String KEY_ALARM_ID = "alarm_id";
    public static final String KEY_NOTES = "notes";

    protected static final String REST_URL = "/deadlines";

    public static final String[] columns = {
            KEY_VEHICLE_ID,
            KEY_ALARM_ID,
            KEY_IMAGE,
            KEY_START_DATE,
            KEY_END_DATE,
            KEY_TYPE,
            KEY_NOTES
    };

    private static DBAdapterDeadline sInstance = null;

    public static synchronized DBAdapterDeadline getInstance(Context ctx) {
        if (sInstance == null || sInstance.getContext() == null) {
            sInstance = new DBAdapterDeadline(ctx);
        }

        return sInstance;
    }

    private DBAdapterDeadline(Context ctx) {
        super(ctx, Deadline.class, DATABASE_TABLE, columns, REST_URL);

        // associations by deadline type
        associations.put(Deadline.DeadlineType.INSURANCE, DBAdapterDeadlineInsurance.class);
        associations.put(Deadline.DeadlineType.INSPECTION, DBAdapterDeadlineInspection.class);
        associations.put(Deadline.DeadlineType.VED, DBAdapterDeadlineVed.class);
        associations.put(Deadline.DeadlineType.OTHER, DBAdapterDeadlineOther.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Deadline cursorToObject(Cursor cursor) {
        Deadline deadline = new Deadline();
        deadline.setId(cursorFieldToObject(cursor, "id", Long.class));
        deadline.setOriginTable(cursorFieldToObject(cursor, "origin_table", String.class));

        deadline.setVehicleId(cursorFieldToObject(cursor, KEY_VEHICLE_ID, Long.class));
        deadline.setAlarmId(cursorFieldToObject(cursor, KEY_ALARM_ID, Long.class));
        deadline.setImage(cursorFieldToObject(cursor, KEY_IMAGE, String.class));
        deadline.setStartDate(cursorFieldToObject(cursor, KEY_START_DATE, Long.class));
        deadline.setEndDate(cursorFieldToObject(cursor, KEY_END_DATE, Long.class));
        deadline.setType(cursorFieldToObject(cursor, KEY_TYPE, Integer.class));
        deadline.setNotes(cursorFieldToObject(cursor, KEY_NOTES, String.class));
        // details_id has no KEY constant and is not listed in columns, but it is read here and
        // written in objectToContentValues like the other fields.
        deadline.setDetailsId(cursorFieldToObject(cursor, "details_id", Long.class));

        return deadline;
    }

    @Override
    protected ContentValues objectToContentValues(Deadline object) {
        ContentValues initialValues = super.objectToContentValues(object);
        insertValue(initialValues, KEY_VEHICLE_ID, object.getVehicleId());
        insertValue(initialValues, KEY_ALARM_ID, object.getAlarmId());
        insertValue(initialValues, KEY_IMAGE, object.getImage());
        insertValue(initialValues, KEY_START_DATE, object.getStartDate());
        insertValue(initialValues, KEY_END_DATE, object.getEndDate());
        insertValue(initialValues, KEY_TYPE, object.getType());
        insertValue(initialValues, KEY_NOTES, object.getNotes());
        insertValue(initialValues, "details_id", object.getDetailsId());

        return initialValues;
    }

    @Override
    public synchronized Long create(Deadline object, boolean enableSync) {
        // The alarm is created before the deadline so its id can be stored in alarm_id; when
        // calcAlarm yields null, alarm_id stays null.
        Alarm alarm = object.calcAlarm(getContext());
        DBAdapterAlarm alarmDba = DBAdapterAlarm.getInstance(getContext());

        object.setAlarmId(alarm == null ? null : alarmDba.create(alarm));

        return super.create(object, enableSync);
    }

    @Override
    public synchronized Long update(Long id, Deadline object, boolean enableSync) {
        DBAdapterAlarm alarmDba = DBAdapterAlarm.getInstance(getContext());
        // The stored version decides what happens to the alarm. The four branches below cover
        // whether the old row had an alarm and whether the new values produce one.
        Deadline old = get(id);
        Alarm updatedAlarm = null;

        if (old != null && object != null) {
            updatedAlarm = object.calcAlarm(getContext());

            if (old.getAlarmId() == null && updatedAlarm == null) {
                // updating a deadline without alarm...
                object.setAlarmId(null);
            } else if (old.getAlarmId() == null && updatedAlarm != null) {
                // updating a deadline and turning alarm on...
                alarmDba.create(updatedAlarm);
                object.setAlarmId(updatedAlarm.getId());
            } else if (old.getAlarmId() != null && updatedAlarm == null) {
                // updating a deadline and turning alarm off...
                alarmDba.delete(old.getAlarmId());
                object.setAlarmId(null);
            } else if (old.getAlarmId() != null && updatedAlarm != null) {
                // updating a deadline and changing alarm...
                Alarm oldAlarm = alarmDba.get(old.getAlarmId());

                if (oldAlarm != null) {
                    // When the recomputed alarm equals the stored one nothing is written, and
                    // object keeps whatever alarm id it already carried.
                    if (!oldAlarm.equals(updatedAlarm)) {
                        alarmDba.update(old.getAlarmId(), updatedAlarm);
                        object.setAlarmId(updatedAlarm.getId());
                    }
                } else {
                    // old alarm doesn't exist
                    Crashlytics.logException(new Exception("DBAdapterDeadline: update, but old alarm doesn\'t exist.\nData: " + String.valueOf(old)));
                    // The dangling alarm id is reported to Crashlytics and replaced by a newly
                    // created alarm.
                    alarmDba.create(updatedAlarm);
                    object.setAlarmId(updatedAlarm.getId());
                }
            }
        } else if (old == null && object != null) {
            updatedAlarm = object.calcAlarm(getContext());

            object.setAlarmId(updatedAlarm == null ? null : alarmDba.create(updatedAlarm));
        }

        return super.update(id, object, enableSync);
    }

    @Override
    public synchronized boolean delete(Long id, boolean enableSync) {
        // The deadline is read before it is deleted so its alarm row can be removed as well; once
        // the deadline is gone its alarm id could no longer be found.
        Deadline deadline = get(id);

        if (deadline != null && deadline.getAlarmId() != null) {
            DBAdapterAlarm dba = DBAdapterAlarm.getInstance(getContext());
            dba.delete(deadline.getAlarmId());
        }

        return super.delete(id, enableSync);
    }

    public List<Deadline> getVehicleDeadlines(Long vehicleId) {
        return getVehicleDeadlines(vehicleId, null, null, null);
    }

    public List<Deadline> getVehicleDeadlines(Long vehicleId, String where, String orderBy, String limit) {
        // A null vehicle id yields null rather than an empty list, so callers have to handle both.
        if (vehicleId == null) {
            return null;
        }

        Cursor cursor;
        List<Deadline> deadlines = new ArrayList<>();

        String w = DBAdapterDeadline.KEY_VEHICLE_ID + "=?";

        if (where != null) {
            // The extra clause is wrapped in parentheses so an OR inside it cannot escape the
            // vehicle filter: a where of type=1 OR type=2 gives vehicle_id=? AND (type=1 OR
            // type=2).
            w += " AND (" + where + ")";
        }

        // Only ids are selected; each deadline is then loaded with get, one lookup per row, in the
        // order given by orderBy.
        cursor = query(
                new String[]{"id"},
                w,
                new String[]{vehicleId.toString()},
                null, null, orderBy, limit
        );

        if (cursor != null) {
            int keyColumn = cursor.getColumnIndex("id");

            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                Long deadlineId = cursor.getLong(keyColumn);
                Deadline deadline = get(deadlineId);

                deadlines.add(deadline);
            }
            cursor.close();
        }

        return deadlines;
    }

    @Override
    public Long getIdByAlarmId(Long alarmId) {
        if (alarmId == null) {
            return null;
        }

        Cursor cursor = query(
                new String[]{"id"},
                KEY_ALARM_ID + "=?", new String[]{String.valueOf(alarmId)},
                null, null, null, null);
        if (cursor == null) {
            return null;
        }

        // No matching row gives null.
        Long id = cursor.getCount() > 0 ? cursor.getLong(cursor.getColumnIndex("id")) : null;
        cursor.close();

        return id;
    }

    /**
     * Returns the id of the vehicle's deadline with the smallest end_date. When date is given,
     * only end dates strictly before it count; with a null date every deadline of the vehicle
     * qualifies.
     */
    public Long getFirstDeadlineBeforeDate(long vehicleId, Calendar date) {
        String selection;
        String[] selectionArgs;

        if (date == null) {
            selection = KEY_VEHICLE_ID + "=?";
            selectionArgs = new String[]{String.valueOf(vehicleId)};
        } else {
            selection = KEY_VEHICLE_ID + "=? AND " + KEY_END_DATE + "<?";
            selectionArgs = new String[]{String.valueOf(vehicleId), String.valueOf(date.getTimeInMillis())};
        }

        // The limit 0, 1 skips no rows and takes one, so at most the earliest-ending match is
        // returned.
        Cursor cursor = query(
                new String[]{"id"},
                selection, selectionArgs,
                null, null, KEY_END_DATE + " ASC", "0, 1");
        if (cursor == null) {
            return null;
        }

        try {
            // On an empty result, moveToFirst fails and getLong throws
            // CursorIndexOutOfBoundsException, which becomes a null return; the finally block
            // closes the cursor in both cases.
            cursor.moveToFirst();
            return cursor.getLong(cursor.getColumnIndex("id"));
        } catch (CursorIndexOutOfBoundsException e) {
            return null;
        } finally {
            cursor.close();
        }
    }

}
