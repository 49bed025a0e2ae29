// Stand-in for Google Play services' Task: a result that completes once, for real, and hands it to
// the listeners added before or after (on the main thread, or on the executor given).
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

public class Task<TResult> {

    private final CountDownLatch done = new CountDownLatch(1);
    private final List<Runnable> pending = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    Task() {
    }

    /** Completes the task once; later calls return false. */
    synchronized boolean complete(TResult value, Exception error) {
        if (complete) {
            return false;
        }
        complete = true;
        result = value;
        exception = error;
        done.countDown();
        for (Runnable r : pending) {
            r.run();
        }
        pending.clear();
        return true;
    }

    void await() throws InterruptedException {
        done.await();
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    /**
     * Tasks here cannot be canceled, so success needs only completion without an exception; the
     * library also requires the task not be canceled.
     */
    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized TResult getResult() {
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (exception != null) {
            throw new RuntimeExecutionException(exception);
        }
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        return addOnCompleteListener(MainThread.EXECUTOR, listener);
    }

    public Task<TResult> addOnCompleteListener(Executor executor, final OnCompleteListener<TResult> listener) {
        whenDone(executor, new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        return addOnSuccessListener(MainThread.EXECUTOR, listener);
    }

    /**
     * The activity is ignored, so the listener stays registered after the activity stops, unlike
     * the library, which removes activity-scoped listeners on its onStop.
     */
    public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
        return addOnSuccessListener(MainThread.EXECUTOR, listener);
    }

    public Task<TResult> addOnSuccessListener(Executor executor, final OnSuccessListener<? super TResult> listener) {
        whenDone(executor, new Runnable() {
            @Override
            public void run() {
                if (isSuccessful()) {
                    listener.onSuccess(getResult());
                }
            }
        });
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return addOnFailureListener(MainThread.EXECUTOR, listener);
    }

    /**
     * As above, the activity is ignored here, while the library drops the listener when the
     * activity stops.
     */
    public Task<TResult> addOnFailureListener(Activity activity, OnFailureListener listener) {
        return addOnFailureListener(MainThread.EXECUTOR, listener);
    }

    public Task<TResult> addOnFailureListener(Executor executor, final OnFailureListener listener) {
        whenDone(executor, new Runnable() {
            @Override
            public void run() {
                Exception e = getException();
                if (e != null) {
                    listener.onFailure(e);
                }
            }
        });
        return this;
    }

    private synchronized void whenDone(final Executor executor, final Runnable action) {
        Runnable dispatch = new Runnable() {
            @Override
            public void run() {
                executor.execute(action);
            }
        };
        if (complete) {
            dispatch.run();
        } else {
            pending.add(dispatch);
        }
    }

    /** Listeners added without an executor run on the main thread, as the library does. */
    static final class MainThread implements Executor {
        static final MainThread EXECUTOR = new MainThread();
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    }
}
