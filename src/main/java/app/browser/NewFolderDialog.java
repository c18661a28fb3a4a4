/*
 * Asks for a new folder name in an alert dialog with a single text field and, on OK, passes that
 * name and the parent URI given to newInstance to the hosting FolderPickerActivity. The typed text
 * is saved in the instance state, so it survives when the fragment is recreated.
 */
package app.browser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.widget.EditText;

import res.StringIds;

public class NewFolderDialog extends DialogFragment implements DialogInterface.OnClickListener {
    private EditText input;

    /**
     * The parent URI is kept in the fragment arguments so that it survives recreation; it may be
     * null.
     */
    public static NewFolderDialog newInstance(Uri parentUri) {
        NewFolderDialog dialog = new NewFolderDialog();
        Bundle bundle = new Bundle();
        bundle.putParcelable("parentUri", parentUri);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        String name = input.getText().toString();
        // An empty name is ignored, but the dialog still closes. The host must be a
        // FolderPickerActivity, or the cast fails.
        if(name.equals(""))
            return;
        ((FolderPickerActivity)getActivity()).onFolderCreated((Uri)getArguments().getParcelable("parentUri"), name);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        input = new EditText(getActivity());
        InputFilter[] filterArray = new InputFilter[1];
        // Limits names to 127 characters.
        filterArray[0] = new InputFilter.LengthFilter(127);
        input.setFilters(filterArray);

        String name = null;
        // Restores the typed name when the fragment is recreated
        if(savedInstanceState != null)
            name = savedInstanceState.getString("name");
        else
            name = getArguments().getString("name");
        // A name restored from saved state takes precedence over one in the arguments; with
        // neither, the field starts empty.
        if(name != null)
            input.setText(name);

        return new AlertDialog.Builder(getActivity())
                .setTitle(StringIds.NEW_FOLDER_TITLE)
                .setMessage(StringIds.NEW_FOLDER_MESSAGE)
                .setView(input)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saves the text that onCreateDialog restores after recreation.
        bundle.putString("name", input.getText().toString());
    }
}
