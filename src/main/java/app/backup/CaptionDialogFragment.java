/*
 * Shows an editable caption for one image URI in a dialog. On Save, it passes the URI and the
 * typed text to the hosting activity's showCaptionSaveDialog. The first text comes from the
 * arguments set by newInstance. After a configuration change, onSaveInstanceState keeps the
 * current text, so onCreateDialog restores what the user typed instead of the original caption.
 */
package app.backup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import dialogs.CaptionSaveHost;

import eu.brisario.photomap.pro.R;

public class CaptionDialogFragment extends DialogFragment
{
	private EditText captionInput;
	
	/**
	 * The layout passed here must contain an EditText with the input id, because onCreateDialog
	 * casts that view without a null check.
	 */
	public static CaptionDialogFragment newInstance(Uri uri,String caption,int layoutResId)
	{
		CaptionDialogFragment dialog=new CaptionDialogFragment();
		Bundle args=new Bundle();
		args.putParcelable("uri",uri);
		args.putString("caption",caption);
		args.putInt("layoutResId",layoutResId);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		int layoutResId = getArguments().getInt("layoutResId");
		View v=LayoutInflater.from(getActivity()).inflate(layoutResId,null);

		captionInput=(EditText)v.findViewById(R.id.input);
		InputFilter filters[]=new InputFilter[1];
		filters[0]=new InputFilter.LengthFilter(2000);
		captionInput.setFilters(filters);
		// A saved state takes precedence over the argument, so edits survive a rotation.
		String caption=savedInstanceState!=null?savedInstanceState.getString("caption"):getArguments().getString("caption");
		captionInput.setText(caption);

		return new AlertDialog.Builder(getActivity())
		.setView(v)
		.setPositiveButton(R.string.title_save,new Dialog.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog,int whichButton)
			{
				String caption=captionInput.getText().toString();
				// The hosting activity must implement CaptionSaveHost, or this cast throws
				// ClassCastException when Save is pressed.
				final CaptionSaveHost host=(CaptionSaveHost)getActivity();
				Uri uri=getArguments().getParcelable("uri");
				host.showCaptionSaveDialog(uri,caption);
			}
		}).setNegativeButton(android.R.string.cancel,null).create();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("caption",captionInput.getText().toString());
	}
}
