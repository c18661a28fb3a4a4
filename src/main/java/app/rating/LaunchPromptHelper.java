/*
 * Runs the same launch-count scheme as FeedbackHelper, but per prompt id: the id names both the
 * preferences file and the dialog tag. A prompt that is due is shown as a non-cancelable
 * PromptDialogFragment, and the method reports whether it was shown.
 */
package app.rating;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;

public class LaunchPromptHelper {
	public static boolean checkAndShow(Activity activity, String adID, int layoutID, String marketURL) {
		SharedPreferences preferences = activity.getSharedPreferences(adID, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// A "never" choice in PromptDialogFragment stores Integer.MIN_VALUE under this key, so the
		// incremented count stays negative and below any non-negative threshold.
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
			DialogFragment frag = PromptDialogFragment.newInstance(adID, layoutID, marketURL);
			// Not cancelable, so back presses and outside taps cannot dismiss it; one of the three
			// buttons must be chosen.
			frag.setCancelable(false);
			frag.show(activity.getFragmentManager(), adID);
		}
		return show;
	}

	public static void setPromptThresholds(Context context, String id, int firstThreshold, int threshold) {
		context.getSharedPreferences(id, Context.MODE_PRIVATE).edit().putInt("launchesUntilFirstPrompt", firstThreshold).
				putInt("launchesUntilPrompt", threshold).apply();
	}
}
