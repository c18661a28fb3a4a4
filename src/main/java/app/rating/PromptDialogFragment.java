/*
 * Builds the rate, later and never dialog shown by LaunchPromptHelper from arguments kept in its
 * bundle. Rate opens the market URL, and Never pushes the stored launch count down to
 * Integer.MIN_VALUE. Each of the three buttons then tells a host activity that implements
 * PromptListener that the prompt with this fragment's tag was dismissed.
 */
package app.rating;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import resourceIds.AppStrings;

public class PromptDialogFragment extends DialogFragment {
	/**
	 * Arguments go into a Bundle rather than fields, so the framework can restore them when it
	 * re-creates the fragment.
	 */
	public static PromptDialogFragment newInstance(String adID, int layoutID, String marketURL) {
		PromptDialogFragment frag = new PromptDialogFragment();
		Bundle args = new Bundle();
		args.putString("adID", adID);
		args.putInt("layoutID", layoutID);
		args.putString("marketURL", marketURL);

		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String adID = getArguments().getString("adID");
		final int layoutID = getArguments().getInt("layoutID");
		final String marketURL = getArguments().getString("marketURL");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(AppStrings.promptTitle);

		@SuppressLint("InflateParams")
		View layout = LayoutInflater.from(getActivity()).inflate(layoutID, null);
		builder.setView(layout);
		builder.setPositiveButton(AppStrings.rateButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(marketURL));
				try {
					// If no app can open the URL, the error is shown as a toast and the listener
					// is still notified.
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				}
				if (getActivity() instanceof PromptListener) {
					((PromptListener) getActivity()).onPromptDismissed(getTag());
				}
			}
		});

		builder.setNeutralButton(AppStrings.laterButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (getActivity() instanceof PromptListener) {
					((PromptListener) getActivity()).onPromptDismissed(getTag());
				}
			}
		});

		builder.setNegativeButton(AppStrings.neverButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Writes to the preferences file named by adID, the same one LaunchPromptHelper
				// reads; the minimum int keeps its incremented count negative, below any
				// non-negative threshold.
				getActivity().getSharedPreferences(adID, Context.MODE_PRIVATE).edit().putInt("launches", Integer.MIN_VALUE).apply();
				if (getActivity() instanceof PromptListener) {
					((PromptListener) getActivity()).onPromptDismissed(getTag());
				}
			}
		});
		return builder.create();
	}
}
