/*
 * Shows an informational alert dialog with a title and message taken from AppStrings and a single
 * OK button.
 */
package app.render;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import resourceIds.AppStrings;

public class InfoDialogFragment extends DialogFragment {

    static InfoDialogFragment newInstance() {
        return new InfoDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(AppStrings.infoMessage)
                .setTitle(AppStrings.infoTitle)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
