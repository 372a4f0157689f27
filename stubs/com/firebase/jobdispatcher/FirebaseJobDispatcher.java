// Stand-in for Firebase JobDispatcher (com.firebase:firebase-jobdispatcher 0.8.5): hands jobs to
// the driver, which schedules them with Android's AlarmManager.
package com.firebase.jobdispatcher;

public final class FirebaseJobDispatcher {
    public static final int SCHEDULE_RESULT_SUCCESS = 0;
    public static final int CANCEL_RESULT_SUCCESS = 0;

    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /**
     * Always returns success, unlike the library, which passes on the driver's result.
     */
    public int schedule(Job job) {
        driver.schedule(job);
        return SCHEDULE_RESULT_SUCCESS;
    }

    public int cancel(String tag) {
        driver.cancel(tag);
        return CANCEL_RESULT_SUCCESS;
    }

    public int cancelAll() {
        driver.cancelAll();
        return CANCEL_RESULT_SUCCESS;
    }
}
