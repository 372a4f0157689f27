// Stand-in for Firebase JobDispatcher's GooglePlayDriver (com.firebase:firebase-jobdispatcher
// 0.8.5). Instead of Play services, each job is an AlarmManager alarm at its window start that
// starts the job's JobService with the job's extras and tag. Pending tags and their services are
// kept in a SharedPreferences file so that jobs can be cancelled by tag.
package com.firebase.jobdispatcher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

public final class GooglePlayDriver {
    static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";
    static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";
    private static final String PREFS = "com.firebase.jobdispatcher.jobs";

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    void schedule(Job job) {
        SharedPreferences prefs = prefs();
        if (!job.shouldReplaceCurrent() && prefs.contains(job.getTag())) return;
        cancel(job.getTag());

        Intent intent = buildIntent(job.getTag(), job.getService().getName());
        if (job.getExtras() != null) intent.putExtras(job.getExtras());
        intent.putExtra(EXTRA_TAG, job.getTag());
        int windowStart = job.getTrigger() instanceof JobTrigger.ExecutionWindowTrigger
                ? ((JobTrigger.ExecutionWindowTrigger) job.getTrigger()).getWindowStart() : 0;

        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | immutable());
        alarmManager().set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + windowStart * 1000L, pendingIntent);
        prefs.edit().putString(job.getTag(), job.getService().getName()).apply();
    }

    void cancel(String tag) {
        String service = prefs().getString(tag, null);
        if (service == null) return;
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, buildIntent(tag, service), PendingIntent.FLAG_NO_CREATE | immutable());
        if (pendingIntent != null) {
            alarmManager().cancel(pendingIntent);
            pendingIntent.cancel();
        }
        forget(tag);
    }

    void cancelAll() {
        for (String tag : prefs().getAll().keySet()) cancel(tag);
    }

    void forget(String tag) {
        prefs().edit().remove(tag).apply();
    }

    private Intent buildIntent(String tag, String service) {
        // The tag is the intent's data, so each job gets its own PendingIntent.
        return new Intent(ACTION_EXECUTE, Uri.fromParts("jobdispatcher", tag, null)).setClassName(context, service);
    }

    private static int immutable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
}
