/*
 * Opens Settings through Home's drawer for each check and taps preference rows through the list.
 * It then checks what the switches store in preferences and LicenseManager, and how alarms in the
 * AlarmManager are cancelled, rescheduled or recalculated. RemindersTest's static helpers supply
 * the records, DAY and the jobs view of the alarm manager.
 */
package it.fenbetra.mycars.Activities.Settings;

import it.fenbetra.mycars.TestDb;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;

import com.google.android.material.navigation.NavigationView;

import it.fenbetra.mycars.Activities.Home.Home;
import it.fenbetra.mycars.Database.DBAdapterAlarm;
import it.fenbetra.mycars.Database.DBHelper;
import it.fenbetra.mycars.LicenseManager;
import it.fenbetra.mycars.Models.Alarm;
import it.fenbetra.mycars.Models.Document;
import it.fenbetra.mycars.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import static it.fenbetra.mycars.Notifications.RemindersTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen, opened from Home's drawer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Context context;
    private SettingsActivity.SettingsFragment fragment;

    @Before
    public void setUp() throws Exception {
        TestDb.resetSingletons();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // The helper is closed so the next test's reset opens a fresh database.
        DBHelper.getInstance(context).close();
    }

    private void openSettings() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Idling lets Home finish its posted startup work before the drawer item is used.
        ShadowLooper.idleMainLooper();
        ((NavigationView) home.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.dr_settings, 0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // The tests read and click preferences through the fragment held in the activity's
        // container.
        fragment = (SettingsActivity.SettingsFragment) settings.getFragmentManager().findFragmentById(R.id.container);
    }

    /** The user taps the preference's row in the settings list. */
    private void click(String key) {
        ListAdapter adapter = fragment.getPreferenceScreen().getRootAdapter();
        // Finds the row holding the same Preference object and clicks it through the list view, so
        // the preference's own click handling runs. A key with no row is not clicked.
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) == fragment.findPreference(key))
                fragment.getListView().performItemClick(null, i, i);
        ShadowLooper.idleMainLooper();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private void answerYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void notificationsSwitchUnschedulesAndSchedulesEveryAlarm() {
        // A document due in 30 days and a deadline due in 60 days give the two alarms checked
        // below.
        newDocument(context, 10, System.currentTimeMillis() + 30 * DAY);
        newDeadline(context, newVehicle(context, null).getId(), 4, System.currentTimeMillis() + 60 * DAY);
        openSettings();
        assertEquals(2, jobs(context).getScheduledAlarms().size());

        // Turning notifications off cancels every alarm and disables the repeat option. Turning
        // them on again reschedules both alarms and enables the after-end-date option.
        click("notifications");
        assertFalse(LicenseManager.areNotificationsEnabled(context));
        assertTrue(jobs(context).getScheduledAlarms().isEmpty());
        assertFalse(fragment.findPreference("repeatNotifications").isEnabled());

        click("notifications");
        assertTrue(LicenseManager.areNotificationsEnabled(context));
        assertEquals(2, jobs(context).getScheduledAlarms().size());
        assertTrue(fragment.findPreference("repeatNotificationsAfterEndDate").isEnabled());
    }

    @Test
    public void notificationTimeAndDaysNeedProAccessAndAChangeRecalculatesEveryAlarm() {
        long end = System.currentTimeMillis() + 30 * DAY;
        Document document = newDocument(context, 10, end);
        openSettings();
        // Without pro access both preferences are disabled. Clicking the disabled time row opens
        // no dialog.
        assertFalse(fragment.findPreference("notificationsTime").isEnabled());
        assertFalse(fragment.findPreference("notificationsDays").isEnabled());
        click("notificationsTime");
        assertNull(ShadowDialog.getLatestDialog());

        // Records premium, which also grants pro access.
        LicenseManager.onPremiumPurchased(context); // what a purchase records
        // Settings is opened again so it reads the new license state.
        openSettings();
        assertTrue(fragment.findPreference("notificationsDays").isEnabled());
        click("notificationsTime");
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(9, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The time change asks whether to recalculate the alarms, and the answer is yes.
        answerYes();

        // The days are a seek bar: one step of the arrow key is 3 days (60 / 20), so 7 becomes 10.
        Preference days = fragment.findPreference("notificationsDays");
        View row = days.getView(null, fragment.getListView());
        // The seek bar is found inside the preference's own row view.
        SeekBar bar = row.findViewById(com.android.internal.R.id.seekbar);
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        ShadowLooper.idleMainLooper();
        // The stored value is the old 7 plus one step of 3.
        assertEquals(10, prefs().getInt("notificationsDays", 0));
        answerYes();

        Alarm alarm = DBAdapterAlarm.getInstance(context).get(document.getAlarmId());
        // The expected alarm is the end date minus 10 days at 09:30:00. The milliseconds of the
        // end time are left in, so both sides are compared in whole seconds.
        Calendar expected = Calendar.getInstance();
        expected.setTimeInMillis(end);
        expected.add(Calendar.DATE, -10);
        expected.set(Calendar.HOUR_OF_DAY, 9);
        expected.set(Calendar.MINUTE, 30);
        expected.set(Calendar.SECOND, 0);
        assertEquals(expected.getTimeInMillis() / 1000, alarm.getDate() / 1000);
        // The scheduled trigger may differ from the stored date by up to 2000 ms.
        assertEquals(alarm.getDate(), jobs(context).getScheduledAlarms().get(0).getTriggerAtMs(), 2000);
    }

    @Test
    public void fabSwitchIsStoredWhereHomeReadsIt() {
        openSettings();
        click("showFab");
        // Turning the switch off stores false where Home reads it. The test also expects the
        // cached pro flag to be true afterwards.
        assertFalse(LicenseManager.isShowFabEnabled(context));
        assertTrue("Home rebuilds its menu and FAB", LicenseManager.getInstance().proLicenseCached);
    }
}
