/*
 * Exercises reminders end to end under Robolectric. Documents, deadlines and vehicles are created
 * through the database adapters, which store alarms and schedule AlarmManager alarms. runJob fires
 * one of those alarms and runs NotificationJobService on the service intent it started, and tap
 * runs NotificationActionsIntentService on a notification action's intent. Alarms, pending
 * AlarmManager alarms and notifications are matched by alarm id, which the notification id is
 * taken from. setPref switches the repeat and notification preferences, and broadcasts and Home
 * launches rebuild the schedule.
 */
package it.fenbetra.mycars.Notifications;

import it.fenbetra.mycars.TestDb;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import it.fenbetra.mycars.Activities.Home.Home;
import it.fenbetra.mycars.Activities.VehicleDetails.VehicleDetails;
import it.fenbetra.mycars.Database.DBAdapterAlarm;
import it.fenbetra.mycars.Database.DBAdapterDeadline;
import it.fenbetra.mycars.Database.DBAdapterDocument;
import it.fenbetra.mycars.Database.DBAdapterVehicle;
import it.fenbetra.mycars.Database.DBHelper;
import it.fenbetra.mycars.Models.Alarm;
import it.fenbetra.mycars.Models.Deadline;
import it.fenbetra.mycars.Models.DeadlineOther;
import it.fenbetra.mycars.Models.Document;
import it.fenbetra.mycars.Models.DocumentDrivingLicense;
import it.fenbetra.mycars.Models.DocumentOther;
import it.fenbetra.mycars.Models.Vehicle;
import it.fenbetra.mycars.R;
import it.fenbetra.mycars.Utils.DateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Calendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Reminders: the alarm job's notification, its Done / Repeat-tomorrow actions, the starter receiver and the app update. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    /**
     * One day in milliseconds: 86,400,000.
     */
    public static final long DAY = 24L * 60 * 60 * 1000;
    private Context context;

    @Before
    public void setUp() throws Exception {
        TestDb.resetSingletons();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        DBHelper.getInstance(context).close();
    }

    public static ShadowAlarmManager jobs(Context context) {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Type 1 gets a driving-licence child; any other type gets an other-document child described
     * as Passport. The tests read the alarm id from the document after create stores it.
     */
    public static Document newDocument(Context context, int type, long endDate) {
        Document document = new Document(null, type, null, null, null, null, endDate, null);
        document.setChild(type == 1 ? new DocumentDrivingLicense(null, "Mario Rossi", "U123", "B") : new DocumentOther(null, "Passport"));
        DBAdapterDocument.getInstance(context).create(document);
        return document;
    }

    /**
     * Only type 4 gets a child, an other-deadline described as Tyres; other types are stored
     * without one.
     */
    public static Deadline newDeadline(Context context, Long vehicleId, int type, long endDate) {
        Deadline deadline = new Deadline(null, type, null, vehicleId, null, null, null, endDate, null);
        if (type == 4) deadline.setChild(new DeadlineOther(null, "Tyres"));
        DBAdapterDeadline.getInstance(context).create(deadline);
        return deadline;
    }

    /**
     * matriculation is a time in milliseconds or null; the inspection test passes five years
     * before now.
     */
    public static Vehicle newVehicle(Context context, Long matriculation) {
        Vehicle vehicle = new Vehicle(null, null, "Fiat", "Panda", 1, 1, "AB123CD", matriculation, null, null, null, null, 40f, null, null, null, 0f, null, null, null);
        DBAdapterVehicle.getInstance(context).create(vehicle);
        return vehicle;
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void setPref(String key, boolean value) {
        // commit writes synchronously, so the services read the new value straight away.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
    }

    private Alarm alarm(Long id) {
        return DBAdapterAlarm.getInstance(context).get(id);
    }

    /**
     * Moves by whole calendar years and keeps the day and time of day. For example, 29 February
     * becomes 28 February in a common year.
     */
    private static long yearsOn(long date, int years) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        calendar.add(Calendar.YEAR, years);
        return calendar.getTimeInMillis();
    }

    /** The alarm's time comes: its AlarmManager alarm (the JobDispatcher stand-in's) starts NotificationJobService. */
    private void runJob(Long alarmId) {
        // Iterates over a copy, so the loop is unaffected if firing or the job changes the
        // scheduled list.
        for (ShadowAlarmManager.ScheduledAlarm scheduled : new ArrayList<>(jobs(context).getScheduledAlarms()))
            if (shadowOf(scheduled.operation).getSavedIntent().getLongExtra("alarmId", -1) == alarmId) {
                // Firing sends the alarm's PendingIntent, which starts a service. Robolectric only
                // records that start, so the service is built and run below.
                jobs(context).fireAlarm(scheduled);
                Intent job = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                // startCommand(0, 1) runs the job's start command directly, with no flags and
                // start id 1.
                Robolectric.buildService(NotificationJobService.class, job).create().startCommand(0, 1);
            }
    }

    private Notification.Action action(Long alarmId, int index) {
        // Looks the notification up by the alarm id's int value.
        return notifications().getNotification(alarmId.intValue()).actions[index];
    }

    /** The user taps a notification action: its PendingIntent starts NotificationActionsIntentService. */
    private void tap(Notification.Action action) {
        Intent intent = shadowOf(action.actionIntent).getSavedIntent();
        // handleIntent runs the service's work directly on this thread.
        Robolectric.buildIntentService(NotificationActionsIntentService.class, intent).create().handleIntent();
    }

    /** The trigger time of the alarm's pending job, or -1. */
    private long scheduledAt(Long alarmId) {
        // Returns -1 when no pending AlarmManager alarm carries this alarm id.
        for (ShadowAlarmManager.ScheduledAlarm scheduled : jobs(context).getScheduledAlarms())
            if (shadowOf(scheduled.operation).getSavedIntent().getLongExtra("alarmId", -1) == alarmId)
                return scheduled.getTriggerAtMs();
        return -1;
    }

    private void assertPendingWithinADay(Long alarmId) {
        Alarm alarm = alarm(alarmId);
        assertFalse(alarm.isShown());
        // Pending means: not shown, due after now and at most a day ahead, and scheduled within 2
        // seconds of its stored time.
        assertTrue(alarm.getDate() > System.currentTimeMillis() && alarm.getDate() <= System.currentTimeMillis() + DAY);
        assertEquals(alarm.getDate(), scheduledAt(alarmId), 2000);
    }

    @Test
    public void documentAlarmJobPostsItsNotificationWithActionsAndComesBackTheNextDay() {
        // With the end 3 days away, the alarm 7 days before the end is already due, so the job
        // posts at once.
        long end = System.currentTimeMillis() + 3 * DAY;
        Long alarmId = newDocument(context, 1, end).getAlarmId();

        runJob(alarmId);

        Notification notification = notifications().getNotification(alarmId.intValue());
        assertEquals(context.getString(R.string.document) + ": " + context.getString(R.string.drivingLicense), shadowOf(notification).getContentTitle());
        // The text is the end date followed by the licence owner.
        assertEquals(DateUtils.formatMillis(end, "dd/MM/yyyy") + " - Mario Rossi", shadowOf(notification).getContentText());
        // The notification's channel must be registered with the NotificationManager.
        assertNotNull(((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(notification.getChannelId()));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Home.class.getName(), open.getComponent().getClassName());
        // Tapping the notification opens Home on the documents drawer item.
        assertEquals(R.id.dr_documents, open.getIntExtra("fragmentId", 0));
        assertEquals(context.getString(R.string.done), action(alarmId, 0).title);
        assertEquals(context.getString(R.string.repeatTomorrow), action(alarmId, 1).title);
        // Repeats are on by default: the alarm comes back within a day, with its job.
        assertPendingWithinADay(alarmId);
    }

    @Test
    public void deadlineAlarmJobOpensTheVehicleDeadlinesAndWithoutRepeatIsShownOnce() {
        // With repeats off, a posted alarm is marked shown and nothing is scheduled for it again.
        setPref("repeatNotifications", false);
        Vehicle vehicle = newVehicle(context, null);
        long end = System.currentTimeMillis() + 3 * DAY;
        Long alarmId = newDeadline(context, vehicle.getId(), 4, end).getAlarmId();

        runJob(alarmId);

        Notification notification = notifications().getNotification(alarmId.intValue());
        // A type 4 deadline's title uses its description in lower case. The text names the
        // vehicle's make, model and end date.
        assertEquals(context.getString(R.string.deadline) + ": tyres", shadowOf(notification).getContentTitle());
        assertEquals(context.getString(R.string.vehicle) + ": Fiat Panda - " + context.getString(R.string.date) + ": "
                + DateUtils.formatMillis(end, "dd/MM/yyyy"), shadowOf(notification).getContentText());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(VehicleDetails.class.getName(), open.getComponent().getClassName());
        assertEquals(R.id.dr_deadlines, open.getIntExtra("fragmentId", 0));
        // The vehicle id travels in the intent so that VehicleDetails opens this vehicle's
        // deadlines.
        assertEquals((long) vehicle.getId(), open.getLongExtra("vehicleId", -1));
        assertTrue(alarm(alarmId).isShown());
        assertEquals(-1, scheduledAt(alarmId));
    }

    @Test
    public void alarmAfterTheEndDateIsPostedOnlyWhenRepeatingAfterItIsOn() {
        setPref("repeatNotificationsAfterEndDate", false);
        // A road tax alarm falls on the first day of the month after its end date.
        Long alarmId = newDeadline(context, newVehicle(context, null).getId(), 3, System.currentTimeMillis() - 40 * DAY).getAlarmId();
        runJob(alarmId);
        // With repeats after the end date off, the overdue alarm posts nothing.
        assertEquals(0, notifications().size());

        setPref("repeatNotificationsAfterEndDate", true);
        // This second run finds the alarm scheduled again, so the first run left it pending even
        // though it posted nothing.
        runJob(alarmId);
        assertEquals(1, notifications().size());
    }

    @Test
    public void doneMovesAnInspectionTwoYearsOnAndRemovesTheNotification() {
        // The vehicle's matriculation is five years before now.
        Vehicle vehicle = newVehicle(context, yearsOn(System.currentTimeMillis(), -5));
        long end = System.currentTimeMillis() + 2 * DAY;
        Deadline inspection = newDeadline(context, vehicle.getId(), 2, end);
        Long alarmId = inspection.getAlarmId();
        runJob(alarmId);

        // Action 0 is Done.
        tap(action(alarmId, 0));

        Deadline moved = DBAdapterDeadline.getInstance(context).get(inspection.getId());
        // Done moves this inspection's end date exactly two years on and recomputes its alarm from
        // the new date. The alarm is pending again and not shown, and its notification is
        // cancelled.
        assertEquals(yearsOn(end, 2), (long) moved.getEndDate());
        assertEquals(moved.calcAlarm(context).getDate(), alarm(alarmId).getDate());
        assertFalse(alarm(alarmId).isShown());
        assertEquals(alarm(alarmId).getDate(), scheduledAt(alarmId), 2000);
        assertNull(notifications().getNotification(alarmId.intValue()));
    }

    @Test
    public void doneMovesRoadTaxOneYearOnAndMarksTheOthersShown() {
        Long vehicleId = newVehicle(context, null).getId();
        long end = System.currentTimeMillis() + 2 * DAY;
        Deadline roadTax = newDeadline(context, vehicleId, 3, end);
        Long[] others = {newDeadline(context, vehicleId, 2, end).getAlarmId(), // inspection, no matriculation
                newDeadline(context, vehicleId, 4, end).getAlarmId(), newDocument(context, 10, end).getAlarmId()};
        // Each alarm is fired, then marked Done, in turn.
        for (Long alarmId : new Long[]{roadTax.getAlarmId(), others[0], others[1], others[2]}) {
            runJob(alarmId);
            tap(action(alarmId, 0));
        }

        // Only the road tax moves on, by one year. The others are marked shown with nothing
        // pending, and every notification is gone.
        assertEquals(yearsOn(end, 1), (long) DBAdapterDeadline.getInstance(context).get(roadTax.getId()).getEndDate());
        assertFalse(alarm(roadTax.getAlarmId()).isShown());
        for (Long alarmId : others) {
            assertTrue(alarm(alarmId).isShown());
            assertEquals(-1, scheduledAt(alarmId));
        }
        assertEquals(0, notifications().size());
    }

    @Test
    public void repeatTomorrowMovesTheAlarmToTheNextNotificationTimeAndReschedulesIt() {
        // Repeats are off so the run marks the alarm shown, and only the Repeat-tomorrow action
        // can make it pending again.
        setPref("repeatNotifications", false);
        Long alarmId = newDocument(context, 10, System.currentTimeMillis() + 3 * DAY).getAlarmId();
        runJob(alarmId);
        assertTrue(alarm(alarmId).isShown());

        // Action 1 is Repeat tomorrow.
        tap(action(alarmId, 1));

        assertPendingWithinADay(alarmId);
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(alarm(alarmId).getDate());
        // Without pro access the notification time is 12:00.
        assertEquals(12, date.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, date.get(Calendar.MINUTE));
        assertNull(notifications().getNotification(alarmId.intValue()));
    }

    @Test
    public void bootTimeAndPackageBroadcastsRescheduleEveryAlarmWhenNotificationsAreOn() {
        // With notifications off, a boot broadcast schedules nothing even though both alarms
        // exist.
        setPref("notifications", false);
        Long documentAlarm = newDocument(context, 10, System.currentTimeMillis() + 30 * DAY).getAlarmId();
        Long deadlineAlarm = newDeadline(context, newVehicle(context, null).getId(), 4, System.currentTimeMillis() + 60 * DAY).getAlarmId();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertTrue(jobs(context).getScheduledAlarms().isEmpty());

        setPref("notifications", true);
        // Every broadcast leaves exactly two alarms, one per stored alarm, so repeated rebuilds
        // replace the pending alarms rather than add to them.
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            context.sendBroadcast(new Intent(action));
            ShadowLooper.idleMainLooper();
            assertEquals(action, 2, jobs(context).getScheduledAlarms().size());
        }
        // The rebuilt alarms trigger at their stored times, to within 2 seconds.
        assertEquals(alarm(documentAlarm).getDate(), scheduledAt(documentAlarm), 2000);
        assertEquals(alarm(deadlineAlarm).getDate(), scheduledAt(deadlineAlarm), 2000);
    }

    @Test
    public void afterAnUpdateHomeShowsTheChangelogOnceAndRebuildsTheAlarms() {
        // On the first launch no changelog dialog is shown.
        Robolectric.buildActivity(Home.class).setup();
        ShadowLooper.idleMainLooper();
        assertNull("no changelog on the first run", ShadowDialog.getLatestDialog());
        Long alarmId = newDocument(context, 10, System.currentTimeMillis() + 30 * DAY).getAlarmId();
        // Cancels every scheduled alarm, so only a rebuild can bring this alarm back.
        NotificationJobService.cancelAllAlarms(context);
        // What the previous version's start recorded.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("changelogLastVersionCode", 0).commit();

        // With an older version code recorded, Home shows the changelog and reschedules the stored
        // alarm.
        Robolectric.buildActivity(Home.class).setup();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(alarm(alarmId).getDate(), scheduledAt(alarmId), 2000);

        ShadowDialog.reset();
        NotificationJobService.cancelAllAlarms(context);
        // The current version is now recorded, so this launch shows no changelog and leaves the
        // cancelled alarm unscheduled.
        Robolectric.buildActivity(Home.class).setup();
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(-1, scheduledAt(alarmId));
    }
}
