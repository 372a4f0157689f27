// Stand-in for Firebase JobDispatcher's JobTrigger (com.firebase:firebase-jobdispatcher 0.8.5).
package com.firebase.jobdispatcher;

/**
 * Window triggers only; the library also has immediate ones.
 */
public abstract class JobTrigger {
    public static final class ExecutionWindowTrigger extends JobTrigger {
        private final int windowStart;
        private final int windowEnd;

        ExecutionWindowTrigger(int windowStart, int windowEnd) {
            this.windowStart = windowStart;
            this.windowEnd = windowEnd;
        }

        public int getWindowStart() {
            return windowStart;
        }

        public int getWindowEnd() {
            return windowEnd;
        }
    }
}
