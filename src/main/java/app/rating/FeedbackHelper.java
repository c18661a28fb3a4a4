/*
 * Decides when to ask for an in-app Play Store review, keeping a launch counter and thresholds in
 * the FeedbackManager shared preferences. setThresholds stores how many launches come before the
 * first and later prompts. Each requestReviewIfDue call counts a launch and, once the relevant
 * threshold is reached, resets the count and starts the review flow. Once markRated sets the rated
 * flag, nothing is counted or shown.
 */
package app.rating;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

public class FeedbackHelper {
	static public boolean hasRated(Context context) {
		// Mode 0 equals MODE_PRIVATE, so this reads the same preferences file as the other
		// methods.
		return context.getSharedPreferences("FeedbackManager", 0).getBoolean("rated2", false);
	}
	static public void setThresholds(Context context, int firstThreshold, int threshold) {
		context.getSharedPreferences("FeedbackManager", Context.MODE_PRIVATE).edit().putInt("launchesUntilFirstPrompt", firstThreshold).
				putInt("launchesUntilPrompt", threshold).apply();
	}
	static private void launchReview(ReviewManager manager, Activity activity, Task<ReviewInfo> request) {
		// A failed request shows nothing; the flow is launched only with a ReviewInfo from a
		// successful request.
		if (request.isSuccessful()) {
			// We got the ReviewInfo object
			ReviewInfo reviewInfo = request.getResult();

			manager.launchReviewFlow(activity, reviewInfo);
		}
	}
	static public void requestReviewIfDue(Activity activity) {
		if (hasRated(activity)) {
			return;
		}
		SharedPreferences preferences = activity.getSharedPreferences("FeedbackManager", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Example: with launchesUntilFirstPrompt 3, calls store 1 and 2, then the third reaches 3,
		// clears firstLaunch, resets the count to 0 and requests a review; after that
		// launchesUntilPrompt governs. With no thresholds set, the default 0 makes the first call
		// prompt.
		int launches = preferences.getInt("launches", 0) + 1;
		boolean show = false;
		if (preferences.getBoolean("firstLaunch", true)) {
			if (launches >= preferences.getInt("launchesUntilFirstPrompt", 0)) {
				editor.putBoolean("firstLaunch", false);
				launches = 0;
				show = true;
			}
		} else if (launches >= preferences.getInt("launchesUntilPrompt", 0)) {
			launches = 0;
			show = true;
		}
		editor.putInt("launches", launches);
		editor.apply();
		if (show) {
			// create manager instance
			ReviewManager manager = ReviewManagerFactory.create(activity);
			// request review
			Task<ReviewInfo> request = manager.requestReviewFlow();
			request.addOnCompleteListener(task -> launchReview(manager, activity, task));
		}
	}
	static public void markRated(Context context) {
		context.getSharedPreferences("FeedbackManager", Context.MODE_PRIVATE).edit().putBoolean("rated2", true).apply();
	}
}
