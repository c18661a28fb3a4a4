package rename;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.widget.EditText;

import app.folders.FolderOperationListener;
import app.util.ObjectDialogs;

import eu.brisario.photomap.pro.R;

/**
 * Asks for the new name of the folder at the uri, prefilled with its current name. OK hands the
 * name to the host's onFolderRenamed; on a screen that is no FolderOperationListener it starts the
 * rename operation itself. An empty name, an unchanged name or one with a '/' does nothing.
 */
public class RenameFolderDialog extends DialogFragment implements DialogInterface.OnClickListener {
    private EditText input;

    public static RenameFolderDialog newInstance(Uri folderUri) {
        RenameFolderDialog dialog = new RenameFolderDialog();
        Bundle args = new Bundle();
        args.putParcelable("uri", folderUri);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The folder's name as its uri gives it: the last path segment, and of a document id such as
     * "primary:DCIM/Camera" the part after the last '/' or ':'.
     */
    static String folderName(Uri uri) {
        String segment = uri.getLastPathSegment();
        if (segment == null)
            return "";
        int cut = Math.max(segment.lastIndexOf('/'), segment.lastIndexOf(':'));
        return segment.substring(cut + 1);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        input = new EditText(getActivity());
        // Names are capped at 127 characters, as for a new folder.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(127)});
        Uri uri = getArguments().getParcelable("uri");
        String name = savedInstanceState != null ? savedInstanceState.getString("name") : folderName(uri);
        if (name != null)
            input.setText(name);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_rename)
                .setView(input)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        Uri uri = getArguments().getParcelable("uri");
        String name = input.getText().toString().trim();
        if (name.isEmpty() || name.contains("/") || name.equals(folderName(uri)))
            return;
        Activity activity = getActivity();
        if (activity instanceof FolderOperationListener)
            ((FolderOperationListener) activity).onFolderRenamed(uri, name);
        else
            ObjectDialogs.showFolderRenameDialog(activity.getFragmentManager(), uri, name);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("name", input.getText().toString());
    }
}
