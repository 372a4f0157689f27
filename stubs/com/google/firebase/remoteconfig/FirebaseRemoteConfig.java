// Stand-in for Firebase Remote Config, legacy API (firebase-config <= 16.x). The config server is
// replaced by a properties file on this machine: its path is the system property
// "firebase.remoteconfig" (or the environment variable FIREBASE_REMOTECONFIG). fetch() reads it
// (and fails when it is not set or unreadable), activateFetched() makes those values current, and
// the getters fall back to the defaults.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
    private final Map<String, Object> defaults = new HashMap<>();
    private Map<String, String> fetched;
    private final Map<String, String> activated = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    public synchronized void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return () -> settings;
    }

    public synchronized void setDefaults(Map<String, Object> defaults) {
        this.defaults.clear();
        this.defaults.putAll(defaults);
    }

    public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
        String path = System.getProperty("firebase.remoteconfig", System.getenv("FIREBASE_REMOTECONFIG"));
        if (path == null) return Tasks.forException(new IOException("No remote config source set"));
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            properties.load(in);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        fetched = new HashMap<>();
        for (String key : properties.stringPropertyNames()) fetched.put(key, properties.getProperty(key));
        return Tasks.forResult(null);
    }

    public synchronized boolean activateFetched() {
        if (fetched == null) return false;
        activated.clear();
        activated.putAll(fetched);
        fetched = null;
        return true;
    }

    public synchronized String getString(String key) {
        if (activated.containsKey(key)) return activated.get(key);
        Object value = defaults.get(key);
        return value == null ? "" : value.toString();
    }

    public boolean getBoolean(String key) {
        String value = getString(key);
        return "true".equalsIgnoreCase(value) || "1".equals(value) || "yes".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value);
    }
}
