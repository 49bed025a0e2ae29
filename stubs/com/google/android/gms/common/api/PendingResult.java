// Stand-in for Google Play services' PendingResult: the result of a GoogleApiClient call; await
// blocks until it is set.
package com.google.android.gms.common.api;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PendingResult<R extends Result> {

    private final CountDownLatch done = new CountDownLatch(1);
    private volatile R result;

    public PendingResult() {
    }

    /** Sets the result once; await returns it. */
    public void setResult(R value) {
        if (done.getCount() > 0) {
            result = value;
            done.countDown();
        }
    }

    public R await() throws InterruptedException {
        done.await();
        return result;
    }

    /** Returns null when the time runs out, as no result has come. */
    public R await(long time, TimeUnit unit) {
        try {
            done.await(time, unit);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return result;
    }
}
