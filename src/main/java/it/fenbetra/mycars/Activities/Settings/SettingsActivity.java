/*
 * Shows the app's settings screen: the activity sets up a toolbar with a back arrow and places a
 * preference fragment in its container. The fragment loads the preference layout, turns the
 * dependent notification options on or off, and schedules, unschedules or reschedules alarms
 * through DBAdapterAlarm whenever a notification switch changes. While the fragment is resumed, it
 * also listens to the shared preferences. A change of time or days asks the user to confirm before
 * all alarms are recalculated. A change of showFab sets LicenseManager's proLicenseCached flag,
 * which VehicleDetails.onResume reads to refresh its menu and FAB.
 */
package it.fenbetra.mycars.Activities.Settings;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import it.fenbetra.mycars.Database.DBAdapterAlarm;
import it.fenbetra.mycars.LicenseManager;
import it.fenbetra.mycars.R;
import it.fenbetra.mycars.ConfirmDialog;

public final class SettingsActivity extends AppCompatActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.settings);
        // From Lollipop on, the layout extends under the status bar while insets stay stable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        assert this.getSupportActionBar() != null;
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        // Uses the platform fragment manager, because SettingsFragment extends the framework
        // PreferenceFragment and not an androidx fragment.
        this.getFragmentManager().beginTransaction().replace(R.id.container, new SettingsFragment()).commit();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow closes the screen, because setDisplayHomeAsUpEnabled routes
            // its taps here as android.R.id.home.
            case android.R.id.home: {
                this.finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public static final class SettingsFragment extends PreferenceFragment implements android.content.SharedPreferences.OnSharedPreferenceChangeListener, ConfirmDialog.DialogCallback {
        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.addPreferencesFromResource(R.xml.preferences);
            // Turning notifications off disables both repeat options and unschedules alarms, and
            // turning them on re-enables both and schedules alarms; returning true lets the new
            // value be saved.
            this.findPreference("notifications").setOnPreferenceChangeListener((preference, newValue) -> {
                findPreference("repeatNotifications").setEnabled((Boolean) newValue);
                findPreference("repeatNotificationsAfterEndDate").setEnabled((Boolean) newValue);
                if ((Boolean) newValue) {
                    DBAdapterAlarm.scheduleAlarms(getActivity());
                } else {
                    DBAdapterAlarm.unscheduleAlarms(getActivity());
                }
                return true;
            });
            // The starting enabled state comes from LicenseManager, and after that it follows the
            // notifications switch.
            this.findPreference("repeatNotifications").setEnabled(LicenseManager.areNotificationsEnabled(this.getPreferenceScreen().getContext()));
            // Changing repeat mode enables or disables the after-end-date option and reschedules
            // alarms so they pick up the new setting.
            this.findPreference("repeatNotifications").setOnPreferenceChangeListener((preference, newValue) -> {
                this.findPreference("repeatNotificationsAfterEndDate").setEnabled((Boolean) newValue);
                DBAdapterAlarm.scheduleAlarms(getActivity());
                return true;
            });
            this.findPreference("repeatNotificationsAfterEndDate").setEnabled(LicenseManager.areRepeatNotificationsEnabled(this.getPreferenceScreen().getContext()));
            this.findPreference("repeatNotificationsAfterEndDate").setOnPreferenceChangeListener((preference, newValue) -> {
                DBAdapterAlarm.scheduleAlarms(getActivity());
                return true;
            });
            // Time and days can be edited only with pro access.
            this.findPreference("notificationsTime").setEnabled(LicenseManager.hasProAccess(this.getPreferenceScreen().getContext()));
            this.findPreference("notificationsDays").setEnabled(LicenseManager.hasProAccess(this.getPreferenceScreen().getContext()));
        }

        @Override
        public final void onResume() {
            super.onResume();
            // The listener is registered only between onResume and onPause, so changes made while
            // the screen is paused trigger no dialog.
            this.getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public final void onPause() {
            super.onPause();
            this.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            switch (key) {
                case "notificationsTime":
                    // If the notifications key has never been stored, the default of true applies,
                    // so the confirmation dialog still appears.
                    if (sharedPreferences.getBoolean("notifications", true)) {
                        new ConfirmDialog(this.getPreferenceScreen().getContext(), this, this.getString(R.string.updateAlarmsTitle), this.getString(R.string.updateAlarmsText), 5, null);
                    }
                    break;
                case "notificationsDays":
                    if (sharedPreferences.getBoolean("notifications", true)) {
                        new ConfirmDialog(this.getPreferenceScreen().getContext(), this, this.getString(R.string.updateAlarmsTitle), this.getString(R.string.updateAlarmsText), 5, null);
                    }
                    break;
                case "showFab": {
                    LicenseManager licenseManager = LicenseManager.getInstance();
                    // Marks the cached pro flag, so VehicleDetails.onResume invalidates its menu
                    // and re-applies the FAB behavior next time it resumes.
                    licenseManager.proLicenseCached = true;
                    break;
                }
            }
        }

        @Override
        public final void onResult(int requestCode, int resultCode, Bundle result) {
            // Request code 5 matches the code passed to both confirmation dialogs. Only result
            // code 10 recalculates the alarms, and any other result leaves them unchanged.
            switch (requestCode) {
                case 5:
                    switch (resultCode) {
                        case 10:
                            DBAdapterAlarm.recalcAllAlarms(this.getPreferenceScreen().getContext());
                            break;
                    }
                    break;
            }
        }
    }
}
