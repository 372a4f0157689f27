package it.fenbetra.mycars.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import it.fenbetra.mycars.LicenseManager;
import it.fenbetra.mycars.Models.Alarm;
import it.fenbetra.mycars.Models.Deadline;
import it.fenbetra.mycars.Models.Document;
import it.fenbetra.mycars.Notifications.NotificationJobService;

import java.util.HashMap;
import java.util.Map;

/**
 * Adapter for the alarms that documents and deadlines own through alarm_id. Each stored alarm has
 * a job in NotificationJobService: create and update (re)schedule it, delete cancels it.
 */
public class DBAdapterAlarm extends BaseDBAdapter<Alarm> {

    public static final String DATABASE_TABLE = "alarms";

    public static final String KEY_DATE = "date";
    public static final String KEY_TYPE = "type";
    public static final String KEY_SHOWN = "shown";

    public static final String[] columns = new String[]{KEY_DATE, KEY_TYPE, KEY_SHOWN};

    protected static final String REST_URL = "/alarms";

    private static DBAdapterAlarm sInstance = null;

    private DBAdapterAlarm(Context context) {
        super(context, Alarm.class, DATABASE_TABLE, columns, REST_URL);
    }

    public static synchronized DBAdapterAlarm getInstance(Context context) {
        if (sInstance == null || sInstance.getContext() == null)
            sInstance = new DBAdapterAlarm(context);
        return sInstance;
    }

    @Override
    protected Alarm cursorToObject(Cursor cursor) {
        Alarm alarm = new Alarm();
        alarm.setId(cursorFieldToObject(cursor, "id", Long.class));
        alarm.setOriginTable(cursorFieldToObject(cursor, "origin_table", String.class));
        alarm.setDate(cursorFieldToObject(cursor, KEY_DATE, Long.class));
        alarm.setType(cursorFieldToObject(cursor, KEY_TYPE, Integer.class));
        alarm.setShown(cursorFieldToObject(cursor, KEY_SHOWN, Boolean.class));
        return alarm;
    }

    @Override
    protected ContentValues objectToContentValues(Alarm alarm) {
        ContentValues values = super.objectToContentValues(alarm);
        insertValue(values, KEY_DATE, alarm.getDate());
        insertValue(values, KEY_TYPE, alarm.getType());
        insertValue(values, KEY_SHOWN, alarm.isShown());
        return values;
    }

    @Override
    public synchronized Long create(Alarm alarm, boolean force) {
        Long id = super.create(alarm, force);
        if (id != -1) schedule(alarm);
        return id;
    }

    @Override
    public synchronized Long update(Long id, Alarm alarm, boolean force) {
        Long ret = super.update(id, alarm, force);
        if (ret != null) schedule(alarm);
        return ret;
    }

    @Override
    public synchronized boolean delete(Long id, boolean force) {
        boolean ret = super.delete(id, force);
        if (ret) NotificationJobService.cancelAlarm(id, getContext());
        return ret;
    }

    /**
     * A shown alarm has no pending job; any other gets one while notifications are on.
     */
    private void schedule(Alarm alarm) {
        if (alarm.isShown()) NotificationJobService.cancelAlarm(alarm.getId(), getContext());
        else if (LicenseManager.areNotificationsEnabled(getContext())) NotificationJobService.scheduleAlarm(alarm, getContext());
    }

    /**
     * Schedules a job for every stored alarm (shown ones are skipped by scheduleAlarm).
     */
    public static void scheduleAlarms(Context context) {
        for (Alarm alarm : getInstance(context).getAll())
            NotificationJobService.scheduleAlarm(alarm, context);
    }

    public static void unscheduleAlarms(Context context) {
        NotificationJobService.cancelAllAlarms(context);
    }

    /**
     * Rebuilds the alarm rows from the documents and deadlines. An owner's alarm is stored again
     * under its id; an owner without one gets a new one through its own update, which also
     * unlinks an alarm from an owner that no longer has an end date.
     */
    public static void recreateAllAlarms(Context context) {
        DBAdapterAlarm alarmAdapter = getInstance(context);
        Map<Long, Alarm> oldAlarms = new HashMap<>();
        for (Alarm alarm : alarmAdapter.getAll()) oldAlarms.put(alarm.getId(), alarm);
        alarmAdapter.deleteAll();

        DBAdapterDocument documentAdapter = DBAdapterDocument.getInstance(context);
        for (Document document : documentAdapter.getAll()) {
            Alarm alarm = document.calcAlarm(context);
            if (alarm != null && alarm.getId() != null) {
                keepShown(alarm, oldAlarms.get(alarm.getId()));
                alarmAdapter.create(alarm);
            } else documentAdapter.update(document.getId(), document);
        }

        DBAdapterDeadline deadlineAdapter = DBAdapterDeadline.getInstance(context);
        for (Deadline deadline : deadlineAdapter.getAll()) {
            Alarm alarm = deadline.calcAlarm(context);
            if (alarm != null && alarm.getId() != null) {
                keepShown(alarm, oldAlarms.get(alarm.getId()));
                alarmAdapter.create(alarm);
            } else deadlineAdapter.update(deadline.getId(), deadline);
        }
    }

    /**
     * Recomputes each alarm's date from its owner (after the notification time or days changed),
     * keeping the alarm's id; the update reschedules it.
     */
    public static void recalcAllAlarms(Context context) {
        DBAdapterAlarm alarmAdapter = getInstance(context);
        for (Document document : DBAdapterDocument.getInstance(context).getAll())
            recalc(alarmAdapter, document.calcAlarm(context));
        for (Deadline deadline : DBAdapterDeadline.getInstance(context).getAll())
            recalc(alarmAdapter, deadline.calcAlarm(context));
    }

    private static void recalc(DBAdapterAlarm alarmAdapter, Alarm alarm) {
        if (alarm == null || alarm.getId() == null) return;
        keepShown(alarm, alarmAdapter.get(alarm.getId()));
        alarmAdapter.update(alarm.getId(), alarm);
    }

    /**
     * A shown alarm whose new date has also passed stays shown, so old reminders don't come back.
     */
    private static void keepShown(Alarm alarm, Alarm old) {
        alarm.setShown(old != null && old.isShown() && alarm.getDate() <= System.currentTimeMillis());
    }
}
