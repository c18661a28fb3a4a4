package eu.brisario.photomap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import eu.brisario.photomap.pro.R;

/**
 * Tells the user once how a collage is made from the grid: select photos with a long press, then
 * choose Collage. OK only dismisses it; the grid remembers that it was shown.
 */
public class CollageHintDialog extends DialogFragment {

    public static CollageHintDialog newInstance() {
        return new CollageHintDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_collage_hint)
                .setMessage(R.string.message_collage_hint)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
