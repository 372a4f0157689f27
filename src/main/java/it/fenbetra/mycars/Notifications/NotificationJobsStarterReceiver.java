/*
 * Reschedules the stored alarms when the device finishes booting, its clock or time zone changes,
 * or the app is updated, and only while notifications are enabled.
 */
package it.fenbetra.mycars.Notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import it.fenbetra.mycars.Database.DBAdapterAlarm;
import it.fenbetra.mycars.Utils.Logger;
import it.fenbetra.mycars.LicenseManager;

public class NotificationJobsStarterReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Switching on a null string throws a NullPointerException, so an intent without an action
		// is ignored here.
		if (intent.getAction() == null) return;

		switch (intent.getAction()) {
			case Intent.ACTION_BOOT_COMPLETED:
			case Intent.ACTION_TIMEZONE_CHANGED:
			case Intent.ACTION_TIME_CHANGED:
			case Intent.ACTION_MY_PACKAGE_REPLACED:
				Logger.logDebug("NotificationStarter", "Scheduling the alarms");

				// Reschedule the alarms, if notifications are enabled.
				if (LicenseManager.areNotificationsEnabled(context)) {
					DBAdapterAlarm.unscheduleAlarms(context);
					DBAdapterAlarm.scheduleAlarms(context);
				}

				break;
		}
	}
}
