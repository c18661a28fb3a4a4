/*
 * Shows a recommendation dialog for another app with three choices: open its store page, ask
 * later, or decline. Declining sets a preference flag to false and invalidates the options menu,
 * so the activity rebuilds its menu with the new setting.
 */
package app.backup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;

import app.util.AppPreferences;

import eu.brisario.photomap.pro.R;

public class RecommendationDialogFragment extends DialogFragment
{
	public static RecommendationDialogFragment newInstance() 
	{
		return new RecommendationDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle state) {

    	AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
    	builder.setTitle(R.string.title_recommendation);
    	builder.setView(LayoutInflater.from(getActivity()).inflate(R.layout.ad_mapcam,null));
    	builder.setPositiveButton(R.string.title_look_now,new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog,int whichButton)
				{
					Intent intent=new Intent(Intent.ACTION_VIEW);
					// The market scheme is handled by a store app; startActivity throws
					// ActivityNotFoundException if no app handles it.
					intent.setData(Uri.parse("market://details?id=com.example.mapcam"));
					startActivity(intent);
				}	
			});
    	// Later passes no listener, so the dialog just closes and nothing is stored.
    	builder.setNeutralButton(R.string.title_later,null);
    	builder.setNegativeButton(R.string.title_no_thanks,new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog,int whichButton)
			{
				AppPreferences.setMapCam(PreferenceManager.getDefaultSharedPreferences(getActivity()),false);
				getActivity().invalidateOptionsMenu();
			}	
		});
    	AlertDialog dialog=builder.create();
    	return dialog;
	}
}
