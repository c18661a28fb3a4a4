/*
 * Lets the user type one place name and then either apply it to, or clear it from, a list of media
 * objects given when the dialog is created. newInstance puts the list and the starting name into
 * the fragment arguments. onCreateDialog builds an editor limited to 127 characters and fills it
 * from saved state or from those arguments. OK writes the typed text to each object through the
 * shared object store, Reset writes null, and Cancel does nothing. onSaveInstanceState keeps the
 * edited text, so a recreated dialog shows what was typed and not the starting name.
 */
package app.backup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.widget.EditText;

import app.store2.ObjectStore;

import eu.brisario.photomap.pro.R;

import app.loader.BitmapLoader;

import java.util.ArrayList;

import media.MediaObject;

public class PlaceNameDialog extends DialogFragment {
	
	/**
	 * Created in onCreateDialog and read by both button handlers and by onSaveInstanceState, so
	 * those depend on onCreateDialog having run first.
	 */
	private EditText nameEditor;
	
	public static PlaceNameDialog newInstance(ArrayList<MediaObject> objects, String name) {
		PlaceNameDialog dialog = new PlaceNameDialog();
		Bundle args = new Bundle();
		// The list has to be Serializable to go into the Bundle; both button handlers read it back
		// from this key.
		args.putSerializable("objects", objects);
		args.putString("name", name);
		dialog.setArguments(args);
		return dialog;
	}  
	

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	
    	nameEditor = new EditText(getActivity());
    	InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(127);
		nameEditor.setFilters(filterArray);
		String name;
		 // After a recreation the saved text takes priority over the argument, so an edit in
		 // progress survives.
		 if (savedInstanceState != null) {
			 name = savedInstanceState.getString("name");
		 } else {
			 name = getArguments().getString("name");
		 }
      	if (name != null) {
			nameEditor.setText(name);
		}
	    
        return new AlertDialog.Builder(getActivity())
            .setTitle(R.string.title_place_name)
            .setView(nameEditor)
            .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                		String place = nameEditor.getText().toString();
                    	// The store is taken once for the whole loop and released after it; an
                    	// empty list just takes and releases it.
                    	BitmapLoader store = ObjectStore.getInstance(getActivity());
                    	@SuppressWarnings("unchecked")
                    	ArrayList<MediaObject> objects = (ArrayList<MediaObject>) getArguments().getSerializable("objects");
                    	for (MediaObject object : objects) {
                    		store.setPlaceName(object, place);
                    	}
                		ObjectStore.release();
                	}
                }
            )
            .setNeutralButton(R.string.title_reset,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                		BitmapLoader store = ObjectStore.getInstance(getActivity());
                    	@SuppressWarnings("unchecked")
                    	ArrayList<MediaObject> objects = (ArrayList<MediaObject>) getArguments().getSerializable("objects");
                    	for (MediaObject object : objects) {
                    		// Null is written in place of the editor text, so Reset ignores
                    		// whatever was typed.
                    		store.setPlaceName(object, null);
                    	}
                		ObjectStore.release();
                	}
                }
            )
            .setNegativeButton(android.R.string.cancel, null)
            .create();
    }
    
    @Override
    public void onSaveInstanceState(Bundle dest) {
    	super.onSaveInstanceState(dest);
    	dest.putString("name", nameEditor.getText().toString());
    }

}
