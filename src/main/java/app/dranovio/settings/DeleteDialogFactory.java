package app.dranovio.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import eu.brisario.photomap.pro.R;

/**
 * Makes the dialog that asks before the selected logged positions are deleted. OK calls the host
 * activity's PhotoMapListener.deleteSelectedPositions; Cancel only closes the dialog.
 */
public final class DeleteDialogFactory {

    private DeleteDialogFactory() {
    }

    public static DialogFragment create() {
        return new DeletePositionsDialog();
    }

    /** Public with a no-argument constructor, so the system can recreate it. */
    public static class DeletePositionsDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.title_delete_positions)
                    .setMessage(R.string.message_delete_positions)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        // Read at click time; a detached dialog has no activity any more.
                        Activity activity = getActivity();
                        if (activity instanceof PhotoMapListener)
                            ((PhotoMapListener) activity).deleteSelectedPositions();
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }
    }
}
