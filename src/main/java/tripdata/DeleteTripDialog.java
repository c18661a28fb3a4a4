package tripdata;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import eu.brisario.photomap.pro.R;
import eu.brisario.photomap.trips.TripDatabase;

/**
 * Asks whether to delete the trip stored under the range from..to. On OK the row is deleted and the
 * host activity, a TripDeleteListener, is told. The photos and logged positions of the period stay.
 */
public class DeleteTripDialog extends DialogFragment {

    public static DeleteTripDialog create(long from, long to) {
        DeleteTripDialog dialog = new DeleteTripDialog();
        Bundle args = new Bundle();
        args.putLong("from", from);
        args.putLong("to", to);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final long from = getArguments().getLong("from");
        final long to = getArguments().getLong("to");
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_delete_trip)
                .setMessage(R.string.message_delete_trip)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    TripDatabase.getInstance(getActivity()).deleteTrip(from, to);
                    TripDatabase.release();
                    if (getActivity() instanceof TripDeleteListener) {
                        ((TripDeleteListener) getActivity()).onTripDeleted();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
