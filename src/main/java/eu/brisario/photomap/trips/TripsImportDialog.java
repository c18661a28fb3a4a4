package eu.brisario.photomap.trips;

import android.content.Context;

import eu.brisario.photomap.diary.ImportDialog;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;

/**
 * ImportDialog for trips backups (files written by TripDatabase.exportTrips). A stored trip stays
 * unless the imported one is newer.
 */
public class TripsImportDialog extends ImportDialog {

    public static TripsImportDialog newInstance(List<String> files) {
        return withFiles(new TripsImportDialog(), files);
    }

    @Override
    protected void importFile(Context context, DataInputStream inputStream) throws IOException {
        TripDatabase database = TripDatabase.getInstance(context);
        try {
            database.importTrips(inputStream);
        } finally {
            TripDatabase.release();
        }
    }
}
