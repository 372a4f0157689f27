package it.fenbetra.mycars.Notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.JobTrigger;
import com.firebase.jobdispatcher.Trigger;

import it.fenbetra.mycars.Activities.Home.Home;
import it.fenbetra.mycars.Activities.VehicleDetails.VehicleDetails;
import it.fenbetra.mycars.Database.DBAdapterAlarm;
import it.fenbetra.mycars.Database.DBAdapterDeadline;
import it.fenbetra.mycars.Database.DBAdapterDocument;
import it.fenbetra.mycars.Database.DBAdapterVehicle;
import it.fenbetra.mycars.Exceptions.InvalidDataException;
import it.fenbetra.mycars.Exceptions.OperationNotAllowedException;
import it.fenbetra.mycars.Models.Alarm;
import it.fenbetra.mycars.Models.AlarmModelInterface;
import it.fenbetra.mycars.Models.BaseModel;
import it.fenbetra.mycars.Models.Deadline;
import it.fenbetra.mycars.Models.DeadlineOther;
import it.fenbetra.mycars.Models.Document;
import it.fenbetra.mycars.Models.DocumentDrivingLicense;
import it.fenbetra.mycars.Models.DocumentIcc;
import it.fenbetra.mycars.Models.DocumentOther;
import it.fenbetra.mycars.Models.Vehicle;
import it.fenbetra.mycars.R;
import it.fenbetra.mycars.Utils.DateUtils;
import it.fenbetra.mycars.Utils.Logger;
import it.fenbetra.mycars.LicenseManager;

import java.util.Calendar;

/**
 * Job run for one alarm: reads its id from the extras, shows a notification for its document (type
 * 1) or deadline (type 2), then stores the alarm's next date and shown flag.
 */
public class NotificationJobService extends JobService {
	@Override
	public boolean onStartJob(JobParameters job) {
		Bundle extras = job.getExtras();

		if (extras != null) {
			// Bundle.getLong returns 0 when the key is absent; that id finds no alarm and ends in
			// the InvalidDataException branch.
			Long alarmId = extras.getLong("alarmId");

			try {
				Logger.logDebug("NotificationService", "Showing alarm with id " + alarmId);

				// Get the adapters
				DBAdapterVehicle dbAdapterVehicle = DBAdapterVehicle.getInstance(this);
				DBAdapterDocument dbAdapterDocument = DBAdapterDocument.getInstance(this);
				DBAdapterDeadline dbAdapterDeadline = DBAdapterDeadline.getInstance(this);
				DBAdapterAlarm dbAdapterAlarm = DBAdapterAlarm.getInstance(this);

				// Get the Alarm
				Alarm alarm = dbAdapterAlarm.get(alarmId);
				// A missing alarm or missing linked record ends the job with no notification; the
				// error is only reported below.
				if (alarm == null || alarm.getId() == null) {
					throw new InvalidDataException("Alarm not found (id: " + alarmId +
							")");
				}
				Logger.logVerbose("NotificationService", "Alarm data: " + alarm);

				// Show the notification related to the alarm
				if (alarm.getType() == Alarm.AlarmType.DOCUMENT) {
					String title = getString(R.string.document) + ": ";
					String text;

					// Get the Document

					Long documentId = dbAdapterDocument.getIdByAlarmId(alarmId);
					Document document = dbAdapterDocument.get(documentId);
					if (document == null) {
						throw new InvalidDataException("Document not found (id: " + documentId
								+
								")");
					}
					if (document.getEndDate() == null)
						throw new InvalidDataException("Document end date: null. Document data: " + document);

					// Get the specialized documents data
					Integer documentType = document.getType();
					if (documentType == Document.DocumentType.DRIVING_LICENSE)
						title += getString(R.string.drivingLicense);
					else if (documentType == Document.DocumentType.ICC)
						title += getString(R.string.ICC);
					else if (documentType == Document.DocumentType.OTHER) {
						// A type 10 document whose child is missing gets "Unknown" as its
						// description.
						DocumentOther documentOther = (DocumentOther) document.getChild();
						title += documentOther == null ? "Unknown" : documentOther.getDescription();
					}

					// Prepare the text - Add date, if not null
					text = DateUtils.formatMillis(document.getEndDate(), "dd/MM/yyyy");
					// The " - " separator before the owner is added only when a date was
					// formatted.
					boolean continuation = (text != null);

					// Prepare the text - Add owner
					if (documentType == Document.DocumentType.DRIVING_LICENSE) {
						DocumentDrivingLicense documentDrivingLicense = (DocumentDrivingLicense) document.getChild();
						if (documentDrivingLicense != null && documentDrivingLicense.getOwner() != null) {
							// Add a separator if necessary
							if (continuation)
								text += " - ";

							// Add the owner
							text += documentDrivingLicense.getOwner();
						}
					} else if (documentType == Document.DocumentType.ICC) {
						DocumentIcc documentIcc = (DocumentIcc) document.getChild();
						if (documentIcc != null && documentIcc.getOwner() != null) {
							// Add a separator if necessary
							if (continuation)
								text += " - ";

							// Add the owner
							text += documentIcc.getOwner();
						}
					}

					// Show the alarm
					Intent intent = new Intent(this, Home.class);
					intent.putExtra("fragmentId", R.id.dr_documents);
					showAlarm(alarm, document, intent, title, text);
				} else if (alarm.getType() == Alarm.AlarmType.DEADLINE) {
					String title = getString(R.string.deadline);
					String text;

					// Find the Deadline
					Long deadlineId = dbAdapterDeadline.getIdByAlarmId(alarmId);
					Deadline deadline = dbAdapterDeadline.get(deadlineId);
					if (deadline == null) {
						throw new InvalidDataException("Deadline not found (id: " + deadlineId +
								")");
					}
					if (deadline.getEndDate() == null)
						throw new InvalidDataException("Deadline end date: null. Deadline data: " + deadline);

					// Types 1 to 3 use fixed labels and 4 uses its own description; any other type
					// leaves the title as the bare deadline label.
					switch (deadline.getType()) {
						case Deadline.DeadlineType.INSURANCE:
							title += ": " + getString(R.string.RCA).toLowerCase();
							break;
						case Deadline.DeadlineType.INSPECTION:
							title += ": " + getString(R.string.inspection).toLowerCase();
							break;
						case Deadline.DeadlineType.VED:
							title += ": " + getString(R.string.VED).toLowerCase();
							break;
						case Deadline.DeadlineType.OTHER:
							DeadlineOther deadlineOther = (DeadlineOther) deadline.getChild();
							if (deadlineOther != null)
								title += ": " + deadlineOther.getDescription().toLowerCase();
					}

					// Get the vehicle related to the deadline
					Vehicle vehicle = dbAdapterVehicle.get(deadline.getVehicleId());

					if (vehicle == null) {
						throw new InvalidDataException("Vehicle not found (id: " + deadline.getVehicleId() +
								")");
					}

					// Prepare the text.
					text = getResources().getString(R.string.vehicle) + ": " +
							vehicle.getManufacturer() + " " + vehicle.getModel();

					// Add the date
					String deadlineDate = DateUtils.formatMillis(deadline.getEndDate(), "dd/MM/yyyy");
					if (deadlineDate != null)
						text += " - " + getResources().getString(R.string.date) + ": " + deadlineDate;

					Intent intent = new Intent(this, VehicleDetails.class);
					intent.putExtra("fragmentId", R.id.dr_deadlines);
					intent.putExtra("vehicleId", vehicle.getId());
					// The vehicle screen opens in a new task that replaces any existing one.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					showAlarm(alarm, deadline, intent, title, text);
				}
			} catch (InvalidDataException e) {
				// Data errors are reported and swallowed, so the job still finishes normally.
				Crashlytics.logException(e);
			}
		}

		// False: no work continues in the background, so the job counts as finished.
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters job) {
		// False: a stopped job is not retried.
		return false;
	}

	/**
	 * Schedule the alarm passed by parameter.
	 *
	 * @param alarm   Alarm to schedule.
	 * @param context Context.
	 */
	public static void scheduleAlarm(Alarm alarm, Context context) {
		// Alarms already marked shown are never scheduled again.
		Logger.logDebug("NotificationService", "Scheduling alarm: " + alarm);

		// If already shown, return immediately
		if (alarm.isShown())
			return;

		// Init vars
		FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
		Bundle bundle = new Bundle();
		Calendar now = Calendar.getInstance();

		// Populate Bundle
		bundle.putLong("alarmId", alarm.getId());

		// Compute the delay in seconds.
		Long delaySeconds;
		// A null date fires at once. Example: an alarm 90 minutes ahead gives 5400 s and a window
		// of 5400 to 5460 s.
		if (alarm.getDate() == null)
			delaySeconds = 0L;
		else
			delaySeconds = (alarm.getDate() - now.getTimeInMillis()) / 1000;

		// Init the trigger
		JobTrigger.ExecutionWindowTrigger trigger;
		try {
			// Overdue or immediate alarms run 20 to 80 seconds from now.
			if (delaySeconds <= 0) {
				trigger = Trigger.executionWindow(20, 80);
			} else {
				trigger = Trigger.executionWindow(delaySeconds.intValue(), delaySeconds.intValue() + 60);
			}
		} catch (IllegalArgumentException e) {
			// An invalid window falls back to the immediate 20 to 80 second window.
			Crashlytics.logException(e);
			trigger = Trigger.executionWindow(20, 80);
		}

		// Add the alarm
		Job job = dispatcher.newJobBuilder()
							.setService(NotificationJobService.class)
							.setTag(buildAlarmTag(alarm.getId()))
							.setExtras(bundle)
							.setTrigger(trigger)
							.setReplaceCurrent(true)
							.build();

		// Because the tag comes from the alarm id and setReplaceCurrent is true, rescheduling an
		// alarm replaces its pending job rather than adding another.
		dispatcher.schedule(job);

		Logger.logDebug("NotificationService", "Alarm scheduled");
	}

	/**
	 * Unschedule all the alarms.
	 *
	 * @param context Context.
	 */
	public static void cancelAllAlarms(Context context) {
		Logger.logDebug("NotificationService", "Unscheduling all alarms");
		FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
		// Cancels every job scheduled through this dispatcher, not only the alarm tags.
		dispatcher.cancelAll();
	}

	/**
	 * Unschedule the alarm with alarmId passed by parameter.
	 *
	 * @param alarmId Id of the alarm to unschedule.
	 * @param context Context.
	 */
	public static void cancelAlarm(Long alarmId, Context context) {
		FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
		// Must use the same tag as scheduleAlarm or the job is not found.
		dispatcher.cancel(buildAlarmTag(alarmId));
	}

	/**
	 * Prepare the tag for the alarm.
	 *
	 * @param alarmId Id of the alarm to get the tag for.
	 * @return Tag for the alarm.
	 */
	private static String buildAlarmTag(Long alarmId) {
		// Shared by scheduling and cancelling; id 42 gives "mycars-alarm-42".
		return "mycars-alarm-" + alarmId;
	}

	/**
	 * Shows a notification for the given alarm and model.
	 *
	 * @param alarm   The alarm.
	 * @param model   The model the alarm belongs to.
	 * @param intent  The intent to open when the notification is tapped.
	 * @param title   Notification title.
	 * @param content Notification content.
	 * @param <M>     The model must implement AlarmModelInterface.
	 */
	private <M extends BaseModel & AlarmModelInterface> void showAlarm(
			Alarm alarm, M model, Intent intent, String title, String content
	) {
		boolean notificationsEnabled = LicenseManager.areNotificationsEnabled(this);

		// Show the notification
		if (notificationsEnabled) {
			// Show the notification only for the model end date
			// (or after, if enabled into settings)
			Calendar alarmCalendar = Calendar.getInstance();
			alarmCalendar.setTimeInMillis(alarm.getDate());
			Calendar modelEndDate = Calendar.getInstance();

			// onStartJob rejects models with a null end date before calling here.
			assert model.getEndDate() != null;
			modelEndDate.setTimeInMillis(model.getEndDate());

			// Notify when the alarm falls on or before the model end date; after it, only if
			// repeating past the end date is enabled.
			if (!alarmCalendar.after(modelEndDate) ||
					alarmCalendar.after(modelEndDate) &&
							LicenseManager.areRepeatNotificationsAfterEndDateEnabled(this)
					) {
				// Intent pending
				PendingIntent pendingIntent = PendingIntent.getActivity(
						this, (int) System.currentTimeMillis(), intent, 0
				);

				// Intent done
				Intent actionDone = NotificationActionsIntentService.createIntent(this, alarm.getId());
				actionDone.setAction("MARK_AS_DONE");
				// One-shot: each action button can be used once.
				PendingIntent pendingIntentDone = PendingIntent.getService(
						this, (int) System.currentTimeMillis(), actionDone, PendingIntent.FLAG_ONE_SHOT
				);

				// Intent repeat tomorrow
				Intent actionRepeatTomorrow = NotificationActionsIntentService.createIntent(this, alarm.getId());
				actionRepeatTomorrow.setAction("REPEAT_TOMORROW");
				PendingIntent pendingIntentRepeatTomorrow = PendingIntent.getService(
						this, (int) System.currentTimeMillis(), actionRepeatTomorrow, PendingIntent.FLAG_ONE_SHOT
				);

				// Build the notification
				NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
						this, getString(R.string.app_name)
				)
						.setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
								R.mipmap.ic_launcher_white : R.mipmap.ic_launcher
						);
				notificationBuilder.setColor(Color.rgb(132, 145, 145));
				notificationBuilder = notificationBuilder
						.setContentTitle(title)
						.setContentText(content);
				notificationBuilder.setContentIntent(pendingIntent);
				// Default sound, vibration and lights (setDefaults also sets FLAG_SHOW_LIGHTS).
				notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
				notificationBuilder = notificationBuilder
						.setAutoCancel(true)
						.addAction(R.drawable.ic_done, getString(R.string.done), pendingIntentDone)
						.addAction(R.drawable.ic_loop, getString(R.string.repeatTomorrow), pendingIntentRepeatTomorrow);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// Private visibility hides the content on a secure lock screen.
					notificationBuilder.setCategory(NotificationCompat.CATEGORY_EVENT);
					notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
				}

				NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				// The alarm id is the notification id, so a later notification for the same alarm
				// replaces the earlier one.
				if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					manager.createNotificationChannel(new NotificationChannel(getString(R.string.app_name), getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
				if (manager != null)
					manager.notify(alarm.getId().intValue(), notificationBuilder.build());
			}
		}

		boolean repeatNotificationsEnabled = LicenseManager.areRepeatNotificationsEnabled(this);

		// Find the next day the alarm is running.
		if (repeatNotificationsEnabled) {
			// Prepare the current day
			Logger.logDebug("NotificationService", "Repeating the alarm");
			Calendar now = Calendar.getInstance();

			// Prepare the start day
			Calendar alarmCalendar = Calendar.getInstance();
			alarmCalendar.setTimeInMillis(alarm.getDate());

			// Calc the next alarm date.
			Alarm newAlarm = model.calcAlarm(this);
			if (newAlarm != null) {
				// Add one day at a time, until the day is in the future.
				alarmCalendar.setTimeInMillis(newAlarm.getDate());
				// Runs while the date is at or before now. Example: a next date of yesterday 09:00
				// at 10:00 today skips today 09:00 and lands on tomorrow 09:00.
				while (!now.before(alarmCalendar))
					alarmCalendar.add(Calendar.DAY_OF_MONTH, 1);

				// Update the alarm.
				alarm.setDate(alarmCalendar.getTimeInMillis());
			}
		}

		Logger.logVerbose("NotificationService", "Old alarm: " + alarm);
		// Shown only when a notification could be posted and no repeat follows; otherwise
		// scheduleAlarm still accepts the alarm.
		alarm.setShown(notificationsEnabled && !repeatNotificationsEnabled);
		Logger.logVerbose("NotificationService", "New alarm: " + alarm);

		try {
			// Stores the new date and shown flag. If the update is refused, the stored alarm keeps
			// its previous state.
			DBAdapterAlarm.getInstance(this).update(alarm.getId(), alarm);
		} catch (OperationNotAllowedException ignored) { }
	}
}
