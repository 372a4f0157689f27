/*
 * Carries out the buttons on an alarm notification in the background. It is started with an intent
 * from createIntent that holds the alarm's local id under alarmId, plus an action set by the
 * caller. MARK_AS_DONE either marks the alarm shown or, for inspection and VED deadlines, moves
 * the deadline's end date forward and stores a recalculated alarm in the same row, then cancels
 * the notification. REPEAT_TOMORROW moves the alarm to the next notification time after now and
 * makes it pending again. A missing alarm raises InvalidDataException, which is reported to
 * Crashlytics, while refused updates are ignored.
 */
package it.fenbetra.mycars.Notifications;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;

import it.fenbetra.mycars.Database.DBAdapterAlarm;
import it.fenbetra.mycars.Database.DBAdapterDeadline;
import it.fenbetra.mycars.Database.DBAdapterVehicle;
import it.fenbetra.mycars.Exceptions.InvalidDataException;
import it.fenbetra.mycars.Exceptions.OperationNotAllowedException;
import it.fenbetra.mycars.LicenseManager;
import it.fenbetra.mycars.Models.Alarm;
import it.fenbetra.mycars.Models.Deadline;
import it.fenbetra.mycars.Models.Vehicle;
import it.fenbetra.mycars.Utils.Logger;

import java.util.Calendar;

/**
 * Handles the actions chosen from an alarm notification.
 */
public class NotificationActionsIntentService extends IntentService {

    public NotificationActionsIntentService() {
        super(NotificationActionsIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without an alarm id, including those from createIntent with a null id, are
        // dropped silently.
        if (intent == null)
            return;

        Bundle extras = intent.getExtras();
        //check if it's a valid call (must have the alarm id)
        if (extras == null || !extras.containsKey("alarmId"))
            return;

        final String action = intent.getAction();
        long alarmId = extras.getLong("alarmId");

        try {
            // An intent with a null or unknown action falls through both branches and does
            // nothing; createIntent sets no action.
            if ("MARK_AS_DONE".equals(action)){
                Long id = alarmId;

                Logger.logDebug("NotificationActions", "Notification action: mark as done (id: " + id +")");

                DBAdapterVehicle vehicleAdapter = DBAdapterVehicle.getInstance(this);
                DBAdapterDeadline deadlineAdapter = DBAdapterDeadline.getInstance(this);
                DBAdapterAlarm alarmAdapter = DBAdapterAlarm.getInstance(this);

                Alarm alarm = alarmAdapter.get(id);
                if (alarm == null || alarm.getId() == null)
                    throw new InvalidDataException("Alarm not found (id: " + id +")");

                Logger.logVerbose("NotificationActions", "Alarm data: " + String.valueOf(alarm));

                // Everything from the first update to the notification cancel sits in this try, so
                // a refused update ends the handling with the notification still shown.
                try {
                    // Document alarms have no deadline to advance, so finishing one only marks it
                    // shown.
                    if (alarm.getType() == Alarm.AlarmType.DOCUMENT) {
                        alarm.setShown(true);
                        alarmAdapter.update(id, alarm);
                    } else if (alarm.getType() == Alarm.AlarmType.DEADLINE) {
                        Long deadlineId = deadlineAdapter.getIdByAlarmId(alarm.getId());
                        Deadline deadline = deadlineAdapter.get(deadlineId);

                        //if the deadline doesn't exist anymore, cancel the alarm
                        if (deadline == null) {
                            alarm.setShown(true);
                            alarmAdapter.update(id, alarm);
                        } else if (deadline.getType() == Deadline.DeadlineType.INSURANCE) {
                            alarm.setShown(true);
                            alarmAdapter.update(id, alarm);
                        } else if (deadline.getType() == Deadline.DeadlineType.INSPECTION) {
                            // An inspection is rolled forward only when its vehicle exists and has
                            // a matriculation value; otherwise it is closed like the one-off
                            // types.
                            Vehicle vehicle = vehicleAdapter.get(deadline.getVehicleId());
                            if (vehicle == null || vehicle.getMatriculation() == null) {
                                alarm.setShown(true);
                                alarmAdapter.update(id, alarm);
                            } else {
                                //move the deadline 2 years forward and calculate the alarm
                                Calendar date = Calendar.getInstance();
                                assert deadline.getEndDate() != null;
                                date.setTimeInMillis(deadline.getEndDate());
                                // Calendar.add keeps the day and month but clamps a day that no
                                // longer exists, so a leap-day end date moves to the 28th two
                                // years on.
                                date.add(Calendar.YEAR, 2);

                                deadline.setEndDate(date.getTimeInMillis());

                                // The recalculated alarm replaces the stored one under the same
                                // alarm id before the deadline is saved. If this update is
                                // refused, the deadline keeps its old end date.
                                alarmAdapter.update(id, deadline.calcAlarm(this));

                                deadlineAdapter.update(deadlineId, deadline);
                            }
                        } else if (deadline.getType() == Deadline.DeadlineType.VED) {
                            //move the deadline 1 year forward and calculate the alarm
                            Calendar date = Calendar.getInstance();
                            assert deadline.getEndDate() != null;
                            date.setTimeInMillis(deadline.getEndDate());
                            // VED deadlines advance one year, with the same clamping and update
                            // order as inspections.
                            date.add(Calendar.YEAR, 1);

                            deadline.setEndDate(date.getTimeInMillis());

                            alarmAdapter.update(id, deadline.calcAlarm(this));

                            deadlineAdapter.update(deadlineId, deadline);
                        } else if (deadline.getType() == Deadline.DeadlineType.OTHER) {
                            alarm.setShown(true);
                            alarmAdapter.update(id, alarm);
                        } else {
                            //any other deadline type, cancel the alarm
                            alarm.setShown(true);
                            alarmAdapter.update(id, alarm);
                        }
                    }

                    //cancel the notification
                    NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
                    // Cancels by the alarm id cut to int, so only a notification posted under that
                    // number is removed.
                    if (notificationManager != null)
                        notificationManager.cancel(id.intValue());
                }
                catch (OperationNotAllowedException e) {
                    //no problem
                }

            } else if ("REPEAT_TOMORROW".equals(action)) {
                repeatAlarmTomorrow(alarmId);

            }
        }
        catch (InvalidDataException e) {
            // An InvalidDataException, such as a missing alarm, is reported to Crashlytics and the
            // intent is otherwise dropped.
            Crashlytics.logException(e);
        }
    }


    /**
     * Builds the service intent with the alarm id as a long extra. The caller must still set the
     * action, and a null id yields an intent the service ignores.
     */
    public static Intent createIntent(Context context, Long alarmId) {
        Intent intent = new Intent(context, NotificationActionsIntentService.class);

        if (alarmId != null)
            intent.putExtra("alarmId", alarmId);

        return intent;
    }


    /**
     * Repeat an alarm from tomorrow.
     *
     * @param alarmId local ID of the alarm.
     * @throws InvalidDataException if the alarm is not found
     */
    private void repeatAlarmTomorrow(Long alarmId) throws InvalidDataException {
        Logger.logDebug("NotificationActions", "Notification action: repeat tomorrow (id: " + alarmId +")");

        DBAdapterAlarm alarmAdapter = DBAdapterAlarm.getInstance(this);

        Alarm alarm = alarmAdapter.get(alarmId);
        if (alarm == null || alarm.getId() == null)
            throw new InvalidDataException("Alarm not found (id: " + alarmId +")");

        Logger.logVerbose("NotificationActions", "Alarm data: " + String.valueOf(alarm));

        Calendar calAlarm = Calendar.getInstance();
        Calendar calNow = Calendar.getInstance();
        // Only the hour, minute and second of this configured notification time are used.
        Calendar notificationsTime = LicenseManager.getNotificationsTime(this);
        calAlarm.setTimeInMillis(alarm.getDate());

        //set time
        calAlarm.set(Calendar.HOUR_OF_DAY, notificationsTime.get(Calendar.HOUR_OF_DAY));
        calAlarm.set(Calendar.MINUTE, notificationsTime.get(Calendar.MINUTE));
        calAlarm.set(Calendar.SECOND, notificationsTime.get(Calendar.SECOND));

        //move the alarm forward one day at a time until it is after now
        while (!calNow.before(calAlarm))
            calAlarm.add(Calendar.DAY_OF_MONTH, 1);

        alarm.setDate(calAlarm.getTimeInMillis());
        // Clearing shown makes the alarm pending again for its new date.
        alarm.setShown(false);
        try {
            alarmAdapter.update(alarmId, alarm);

            NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null)
                notificationManager.cancel(alarm.getId().intValue());
        }
        catch (OperationNotAllowedException e) {
            //no problem
        }
    }

}
