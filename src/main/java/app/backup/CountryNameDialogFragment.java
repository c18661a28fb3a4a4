/*
 * Lets the user type a country name and writes it to every media object passed in, or clears it
 * with the reset button. The object list and the current name travel in the fragment arguments,
 * and onSaveInstanceState keeps the typed text across configuration changes. Each button handler
 * gets the shared ObjectStore, updates all objects, then calls ObjectStore.release, so each
 * getInstance call here is paired with one release.
 */
package app.backup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.widget.EditText;

import app.loader.BitmapLoader;
import media.MediaObject;
import app.store2.ObjectStore;

import eu.brisario.photomap.pro.R;

import java.util.ArrayList;

public class CountryNameDialogFragment extends DialogFragment
{
	private EditText nameInput;
	
	public static CountryNameDialogFragment newInstance(ArrayList<MediaObject>objects,String currentName)
	{
		CountryNameDialogFragment dialog=new CountryNameDialogFragment();
		Bundle args=new Bundle();
		args.putSerializable("objects",objects);
		args.putString("name",currentName);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		nameInput=new EditText(getActivity());
		InputFilter filters[]=new InputFilter[1];
		// The filter cuts typed or pasted text beyond 127 characters, so a stored name never
		// exceeds that length.
		filters[0]=new InputFilter.LengthFilter(127);
		nameInput.setFilters(filters);
		// A saved state takes precedence, so text typed before a rotation is kept; a null name
		// leaves the field as created.
		String name=savedInstanceState!=null?savedInstanceState.getString("name"):getArguments().getString("name");
		if (name!=null)
			nameInput.setText(name);
	
		return new AlertDialog.Builder(getActivity())
		.setTitle(R.string.title_country_name)
		.setView(nameInput)
		.setPositiveButton(android.R.string.ok,new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int whichButton) {
				String name=nameInput.getText().toString();
				BitmapLoader store=ObjectStore.getInstance(getActivity());
				for(MediaObject object:(ArrayList<MediaObject>)getArguments().getSerializable("objects"))
					store.setCountry(object,name);
				ObjectStore.release();
			}
		}).setNeutralButton(R.string.title_reset,new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int whichButton) {
				// Reset stores null for each object, while OK with an empty field stores an empty
				// string.
				BitmapLoader store=ObjectStore.getInstance(getActivity());
				for(MediaObject object:(ArrayList<MediaObject>)getArguments().getSerializable("objects"))
					store.setCountry(object,null);
				ObjectStore.release();
			}
		}).setNegativeButton(android.R.string.cancel,null).create();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("name",nameInput.getText().toString());
	}
}
