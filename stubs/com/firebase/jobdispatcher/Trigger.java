// Stand-in for Firebase JobDispatcher's Trigger factory (com.firebase:firebase-jobdispatcher 0.8.5).
package com.firebase.jobdispatcher;

public final class Trigger {
    /**
     * A window in seconds from now; a negative start or an end before the start is refused.
     */
    public static JobTrigger.ExecutionWindowTrigger executionWindow(int windowStart, int windowEnd) {
        if (windowStart < 0) throw new IllegalArgumentException("Window start can't be less than 0");
        if (windowEnd < windowStart) throw new IllegalArgumentException("Window end can't be less than window start");
        return new JobTrigger.ExecutionWindowTrigger(windowStart, windowEnd);
    }
}
