package dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import app.util.ObjectDialogs;

import eu.brisario.photomap.pro.R;

import media.MediaObject;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Asks before the gallery deletes the file of one object. OK hands the object to the host's
 * onDelete, or, on a screen that is no CaptionSaveHost, starts the delete operation itself.
 */
public class DeleteObjectDialog extends DialogFragment implements DialogInterface.OnClickListener {

    public static DeleteObjectDialog newInstance(MediaObject object) {
        DeleteObjectDialog dialog = new DeleteObjectDialog();
        Bundle args = new Bundle();
        args.putSerializable("object", object);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_delete_files)
                .setMessage(R.string.message_delete_object)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        MediaObject object = (MediaObject) getArguments().getSerializable("object");
        // The gallery shows the dialog only for an object; without one there is nothing to delete.
        if (object == null)
            return;
        Collection<MediaObject> objects = new ArrayList<>(1);
        objects.add(object);
        Activity activity = getActivity();
        if (activity instanceof CaptionSaveHost)
            ((CaptionSaveHost) activity).onDelete(objects);
        else
            ObjectDialogs.showDeleteDialog(activity.getFragmentManager(), objects);
    }
}
