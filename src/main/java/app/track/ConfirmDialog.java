/*
 * Dialog fragment that shows an inflated confirmation layout under a permission title, with an OK
 * button and a not-now button. Each button looks up the hosting activity at click time. It
 * forwards the choice only if that activity implements ConfirmListener; otherwise the click only
 * closes the dialog as AlertDialog buttons do.
 */
package app.track;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public class ConfirmDialog extends DialogFragment
{
    public static ConfirmDialog newInstance()
    {
        return new ConfirmDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated with no parent because AlertDialog attaches the view itself through setView.
        ViewGroup container = (ViewGroup) inflater.inflate(ResLayout.confirmDialog, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(ResourceIds.permissionTitleResId);
        builder.setView(container);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // The activity is read when the button is clicked; if the fragment is detached
                // this is null and the instanceof check skips the callback.
                Activity activity = getActivity();
                if (activity instanceof ConfirmListener)
                {
                    ((ConfirmListener) activity).onPositiveClick();
                }
            }
        });

        // The negative button uses the not-now label and reports through onNegativeClick under the
        // same activity check.
        builder.setNegativeButton(ResourceIds.notNowResId, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                Activity activity = getActivity();
                if (activity instanceof ConfirmListener)
                {
                    ((ConfirmListener) activity).onNegativeClick();
                }            }
        });

        return builder.create();
    }
}
