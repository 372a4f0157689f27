// Stand-in for Firebase JobDispatcher's JobService (com.firebase:firebase-jobdispatcher 0.8.5).
// GooglePlayDriver starts it through AlarmManager; each start runs onStartJob with the job's tag
// and extras.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class JobService extends Service {

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && GooglePlayDriver.ACTION_EXECUTE.equals(intent.getAction())) {
            String tag = intent.getStringExtra(GooglePlayDriver.EXTRA_TAG);
            Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
            extras.remove(GooglePlayDriver.EXTRA_TAG);
            new GooglePlayDriver(this).forget(tag);
            // true means the job goes on in the background; the stand-in then leaves the
            // service running.
            if (onStartJob(new JobParameters(tag, extras))) return START_NOT_STICKY;
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
