// Stand-in for Play Core review (com.google.android.play.core.review) ReviewManager, written for
// this project's build and Robolectric runs; no Play Store is available here.
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.play.core.tasks.Task;

/** Asks for and shows the in-app review flow. */
public interface ReviewManager {
    Task<ReviewInfo> requestReviewFlow();

    Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo);
}
