// Stand-in for play-services-base PendingResult: the stand-in APIs work at once, so the result is already there.
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {

    public abstract R await();
}
