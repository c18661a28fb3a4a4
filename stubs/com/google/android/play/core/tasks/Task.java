// Stand-in for Play Core (com.google.android.play.core.tasks) Task, written for this project's
// build and Robolectric runs; Play Core 1.x is not available here.
package com.google.android.play.core.tasks;

/** The outcome of an asynchronous Play Core call. */
public abstract class Task<ResultT> {
    public abstract boolean isSuccessful();

    /** The result of a successful task. */
    public abstract ResultT getResult();

    /** The listener is called on the main thread once the task is complete. */
    public abstract Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener);
}
