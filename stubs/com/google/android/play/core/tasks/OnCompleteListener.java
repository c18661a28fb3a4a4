// Stand-in for Play Core (com.google.android.play.core.tasks) OnCompleteListener, written for this
// project's build and Robolectric runs; Play Core 1.x is not available here.
package com.google.android.play.core.tasks;

public interface OnCompleteListener<ResultT> {
    void onComplete(Task<ResultT> task);
}
