// Stand-in for Firebase JobDispatcher's JobParameters (com.firebase:firebase-jobdispatcher 0.8.5):
// the tag and extras of the job being run.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public final class JobParameters {
    private final String tag;
    private final Bundle extras;

    JobParameters(String tag, Bundle extras) {
        this.tag = tag;
        this.extras = extras;
    }

    public String getTag() {
        return tag;
    }

    public Bundle getExtras() {
        return extras;
    }
}
