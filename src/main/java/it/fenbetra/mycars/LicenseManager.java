/*
 * Reads and records license flags and feature settings kept in the app's default shared
 * preferences. The purchase handlers write boolean flags, and the access checks read them back.
 * Pro access is granted by any of three flags. The feature getters fall back to fixed defaults
 * when nothing is stored. The two notification settings ignore stored values and return their
 * defaults unless pro access is present.
 */
package it.fenbetra.mycars;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import it.fenbetra.mycars.Utils.Logger;

import java.util.Calendar;

public final class LicenseManager {

    // For pro license cache
    private static LicenseManager instance;

    public boolean proLicenseCached = false;
    public boolean premiumLicenseCached = false;
    public boolean backupRestored = false;

    private LicenseManager() {
    }

    /**
     * Creates the single instance on the first call, and later calls return that same object.
     */
    public static LicenseManager getInstance() {
        if (instance == null) {
            instance = new LicenseManager();
        }

        return instance;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Pro
    //////////////////////////////////////////////////////////////////////////////////////////////////

    public static boolean hasProAccess(Context context) {
        // A null context means no access rather than an exception.
        if(context == null) return false;

        // The checks run in order and stop at the first true one. For example, a premium owner
        // gets true without the premium subscription or pro keys being read.
        return hasPremiumLicense(context) ||
                hasPremiumSubLicense(context) ||
                PreferenceManager.getDefaultSharedPreferences(context).getBoolean("proLicense", false);
    }

    public static void onProPurchased(Context context) {
        if(context == null) return;

        Logger.logVerbose("Billing", "Pro license purchased");

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("proLicense", true);
        // The apply call writes to disk in the background but updates the in-memory preferences at
        // once, so hasProAccess returns true straight after this call.
        editor.apply();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Premium
    //////////////////////////////////////////////////////////////////////////////////////////////////

    public static boolean hasPremiumLicense(Context context) {
        if(context == null) return false;

        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("premiumLicense", false);
    }

    public static void onPremiumPurchased(Context context) {
        if(context == null) return;

        Logger.logVerbose("Billing", "Premium license purchased");

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("premiumLicense", true);
        editor.apply();
    }

    public static boolean isInAppPurchaseAvailable(Context context) {
        // Premium is the only in-app product: it can be bought until it is owned.
        return !hasPremiumLicense(context);
    }

    public static boolean hasPremiumSubLicense(Context context) {
        if(context == null) return false;

        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("premiumSubLicense", false);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Functions
    //////////////////////////////////////////////////////////////////////////////////////////////////

    public static Boolean areNotificationsEnabled(Context context) {
        // Each of these flags is true when its key has never been stored, so the feature stays on
        // until a false value is saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notifications", true);
    }

    public static Boolean areRepeatNotificationsEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("repeatNotifications", true);
    }

    public static Boolean areRepeatNotificationsAfterEndDateEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("repeatNotificationsAfterEndDate", true);
    }

    public static Boolean isShowFabEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("showFab", true);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Settings Manager
    //////////////////////////////////////////////////////////////////////////////////////////////////

    public static int getNotificationsDays(Context context) {
        // Without pro access any stored value is ignored and 7 is returned. With pro access, 7 is
        // only the fallback when no value is stored.
        if(!hasProAccess(context)) return 7;
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("notificationsDays", 7);
    }

    public static Calendar getNotificationsTime(Context context) {
        // The default is today at 12:00:00 in the device's time zone. Milliseconds are not reset,
        // so they keep the value they had when the instance was created.
        Calendar defaultTime = Calendar.getInstance();
        defaultTime.set(Calendar.HOUR_OF_DAY, 12);
        defaultTime.set(Calendar.MINUTE, 0);
        defaultTime.set(Calendar.SECOND, 0);

        if(!hasProAccess(context)) return defaultTime;

        // The stored value is a whole epoch timestamp, so it replaces the date as well as the
        // time. When the key is absent, the default's own milliseconds are passed back in and the
        // result stays today at noon.
        defaultTime.setTimeInMillis(PreferenceManager.getDefaultSharedPreferences(context).getLong("notificationsTime", defaultTime.getTimeInMillis()));

        return defaultTime;
    }
}
