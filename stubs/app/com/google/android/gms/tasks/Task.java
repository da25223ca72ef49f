// Stand-in for Google Play services' Task (com.google.android.gms.tasks), not served by any registry.
// The work given to a Task runs later on the main looper; listeners run there too, never inside the call.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class Task<TResult> {

    private final List<Runnable> waiting = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    /** Runs work later on the main looper; its return value is the result, what it throws the failure. */
    public Task(final Callable<TResult> work) {
        post(new Runnable() {
            @Override
            public void run() {
                TResult r = null;
                Exception e = null;
                try {
                    r = work.call();
                } catch (Exception ex) {
                    e = ex;
                }
                List<Runnable> toRun;
                synchronized (Task.this) {
                    result = r;
                    exception = e;
                    complete = true;
                    toRun = new ArrayList<>(waiting);
                    waiting.clear();
                }
                for (Runnable l : toRun) {
                    l.run();
                }
            }
        });
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    /**
     * A failed task throws a plain RuntimeException in this stub, where Play services throws
     * RuntimeExecutionException wrapping the failure.
     */
    public synchronized TResult getResult() {
        if (exception != null) {
            throw new RuntimeException(exception);
        }
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    private Task<TResult> whenDone(Runnable l) {
        synchronized (this) {
            if (!complete) {
                waiting.add(l);
                return this;
            }
        }
        post(l);
        return this;
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        return whenDone(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
    }

    /**
     * This stub ignores the activity, so the listener stays registered; Play services removes an
     * activity-scoped listener when that activity stops.
     */
    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        return addOnCompleteListener(listener);
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        return whenDone(new Runnable() {
            @Override
            public void run() {
                if (isSuccessful()) {
                    listener.onSuccess(result);
                }
            }
        });
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        return whenDone(new Runnable() {
            @Override
            public void run() {
                if (exception != null) {
                    listener.onFailure(exception);
                }
            }
        });
    }
}
