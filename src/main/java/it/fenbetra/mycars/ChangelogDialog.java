package it.fenbetra.mycars;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

/**
 * The changelog, from the string array R.array.changelog: one entry per version, written
 * "versionCode|text", newest first. The version code last seen is kept in the preferences; it is
 * updated to the installed one as soon as the dialog helper is created.
 */
public final class ChangelogDialog {

    private static final String PREF_LAST_VERSION = "changelogLastVersionCode";

    private final Context context;
    public int lastVersionCode;
    public int currentVersionCode;

    public ChangelogDialog(Context context) {
        this.context = context;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        lastVersionCode = prefs.getInt(PREF_LAST_VERSION, -1);
        try {
            currentVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            currentVersionCode = lastVersionCode;
        }
        prefs.edit().putInt(PREF_LAST_VERSION, currentVersionCode).apply();
    }

    /**
     * True when no version was ever recorded, i.e. on the app's first start.
     */
    public boolean isFirstRun() {
        return lastVersionCode == -1;
    }

    /**
     * The whole changelog (full) or only the versions newer than the last one seen.
     */
    public AlertDialog getDialog(boolean full) {
        StringBuilder text = new StringBuilder();
        for (String entry : context.getResources().getStringArray(R.array.changelog)) {
            String[] parts = entry.split("\\|", 2);
            int versionCode = Integer.parseInt(parts[0].trim());
            if (full || versionCode > lastVersionCode)
                text.append(text.length() == 0 ? "" : "\n\n").append(parts.length > 1 ? parts[1].trim() : "");
        }
        return new AlertDialog.Builder(context)
                .setTitle(full ? R.string.changelog : R.string.whatsNew)
                .setMessage(text.toString())
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    public AlertDialog buildDialog() {
        return getDialog(true);
    }
}
