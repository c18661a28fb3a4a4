/*
 * Shows a number picker for the slideshow delay, limited to 1 through 600 and starting at the
 * value AppPreferences currently returns. OK stores the picked value back through AppPreferences,
 * and Cancel keeps the old one.
 */
package app.backup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import app.util.AppPreferences;

import eu.brisario.photomap.pro.R;

public class SlideshowDelayDialog extends DialogFragment {

	public static SlideshowDelayDialog newInstance() {
		return new SlideshowDelayDialog();
	}  

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	final View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_delay, null);
    	final NumberPicker picker = (NumberPicker) view.findViewById(R.id.numberPicker);
    	// The range is set before the value, so each value OK can store lies between 1 and 600.
    	picker.setMinValue(1);
    	picker.setMaxValue(600);
    	picker.setValue(AppPreferences.getSlideshowDelay(PreferenceManager.getDefaultSharedPreferences(getActivity())));
        return new AlertDialog.Builder(getActivity())
        	.setTitle(R.string.title_slideshow_delay)
			.setView(view)
				
            .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	// The picker is read only when OK is pressed, so scrolling and then
                    	// cancelling leaves the stored delay unchanged.
                    	AppPreferences.setSlideshowDelay(PreferenceManager.getDefaultSharedPreferences(getActivity()), picker.getValue());
                	}
                }
            )
            .setNegativeButton(android.R.string.cancel, null)
            .create();
    }
}
