/*
 * Starts the application by initialising Firebase and crash reporting, setting local defaults for
 * remote config, and fetching remote values in the background. When the fetch finishes, whether it
 * succeeded or not, the listener activates any fetched values. It then turns performance
 * collection on or off from the config and copies four contact strings into the default shared
 * preferences.
 */
package it.fenbetra.mycars;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("Registered")
public class MyApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        // Firebase is set up before the remote config and performance instances are requested.
        FirebaseApp.initializeApp(this);
        Fabric.with(this, new Crashlytics());

        final FirebaseRemoteConfig firebaseConfig = FirebaseRemoteConfig.getInstance();

        // These defaults apply until fetched values are activated. Performance monitoring starts
        // off unless the remote value turns it on.
        Map<String, Object> appFirebaseDefaults = new HashMap<>(1);
        appFirebaseDefaults.put("performance_monitoring", Boolean.FALSE);
        appFirebaseDefaults.put("website_url", "https://developer.example");
        appFirebaseDefaults.put("facebook_url", "https://www.facebook.com/app.developer");
        appFirebaseDefaults.put("google_plus_url", "https://plus.google.com/+AppDeveloper");
        appFirebaseDefaults.put("email", "contact@developer.example");
        firebaseConfig.setDefaults(appFirebaseDefaults);

        // Fetch remote configs, cached for one hour
        firebaseConfig.fetch(3600L)
                .addOnCompleteListener(task -> applyRemoteConfig(firebaseConfig, task));
    }

    private void applyRemoteConfig(final FirebaseRemoteConfig firebaseConfig, Task task) {
        // On a failed fetch nothing is activated, so the getters below return the previously
        // activated values or the defaults.
        if (task.isSuccessful()) {
            firebaseConfig.activateFetched();
        }

        // Update performance metrics tracking
        FirebasePerformance performance = FirebasePerformance.getInstance();
        // This is read after activation, so a newly fetched value takes effect within this same
        // callback.
        boolean performanceEnabled = firebaseConfig.getBoolean("performance_monitoring");

        performance.setPerformanceCollectionEnabled(performanceEnabled);

        // Save remote configs
        SharedPreferences.Editor sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // These strings are saved even when the fetch failed, so once the callback runs the
        // preferences hold either default or active remote values.
        sharedPreferences.putString("website_url", firebaseConfig.getString("website_url"));
        sharedPreferences.putString("facebook_url", firebaseConfig.getString("facebook_url"));
        sharedPreferences.putString("google_plus_url", firebaseConfig.getString("google_plus_url"));
        sharedPreferences.putString("email", firebaseConfig.getString("email"));
        sharedPreferences.apply();
    }

}
