/*
 * Every level method sends "tag: msg" to Crashlytics.log in the same way, so the output does not
 * tell the levels apart, and each method returns 0.
 */
package it.fenbetra.mycars.Utils;

import com.crashlytics.android.Crashlytics;

/**
 * Leitet Log-Meldungen an Crashlytics weiter
 */
public final class Logger {

    /**
     * FileUtils.getUri calls this to record each path it resolves.
     */
    public static int logVerbose(String tag, String msg) {
        Crashlytics.log(tag + ": " + msg);
        return 0;
    }

    public static int logDebug(String tag, String msg) {
        Crashlytics.log(tag + ": " + msg);
        return 0;
    }

    public static int logInfo(String tag, String msg) {
        Crashlytics.log(tag + ": " + msg);
        return 0;
    }

    public static int logError(String tag, String msg) {
        Crashlytics.log(tag + ": " + msg);
        return 0;
    }
}
