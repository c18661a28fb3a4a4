// Stand-in for Play Core review (com.google.android.play.core.review) ReviewInfo, written for this
// project's build and Robolectric runs; no Play Store is available here.
package com.google.android.play.core.review;

/** The ticket a review flow request gives for launching the flow. */
public final class ReviewInfo {
    ReviewInfo() {
    }
}
