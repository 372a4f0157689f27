// Stand-in for play-services-base PendingResults: makes the finished PendingResult that the stand-in APIs return.
package com.google.android.gms.common.api;

public final class PendingResults {

    private PendingResults() {}

    public static <R extends Result> PendingResult<R> immediatePendingResult(R result) {
        return new PendingResult<R>() {
            @Override
            public R await() {
                return result;
            }
        };
    }
}
