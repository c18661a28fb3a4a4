package eu.brisario.photomap.diary;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import eu.brisario.photomap.pro.R;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Imports the chosen diary backups (files written by DiaryDatabase.exportData) while it shows a
 * progress dialog, reports how many files were read, and then closes the host screen, a
 * FinishListener. An entry of the device stays unless the imported one is newer.
 */
public class ImportDialog extends DialogFragment {

    private Thread worker;

    public static ImportDialog newInstance(List<String> files) {
        return withFiles(new ImportDialog(), files);
    }

    protected static <T extends ImportDialog> T withFiles(T dialog, List<String> files) {
        Bundle args = new Bundle();
        args.putStringArrayList("files", new ArrayList<>(files));
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Reads one backup into its database.
     */
    protected void importFile(Context context, DataInputStream inputStream) throws IOException {
        DiaryDatabase database = DiaryDatabase.getInstance(context);
        try {
            database.importData(inputStream);
        } finally {
            DiaryDatabase.release();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept across a rotation, so the import runs once and reports to the new screen.
        setRetainInstance(true);
        if (worker == null) {
            final Context context = getActivity().getApplicationContext();
            final List<String> files = getArguments().getStringArrayList("files");
            worker = new Thread("ImportBackup") {
                @Override
                public void run() {
                    int imported = 0;
                    String error = null;
                    for (String path : files) {
                        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)))) {
                            importFile(context, in);
                            imported++;
                        } catch (IOException | RuntimeException e) {
                            error = context.getString(R.string.message_import_failed, new File(path).getName(), e.getMessage());
                        }
                    }
                    final String message = error != null ? error
                            : context.getString(R.string.message_files_imported, imported, files.size());
                    new Handler(Looper.getMainLooper()).post(() -> finish(context, message));
                }
            };
            worker.start();
        }
    }

    private void finish(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        Activity activity = getActivity();
        if (getFragmentManager() != null) {
            dismissAllowingStateLoss();
        }
        if (activity instanceof FinishListener) {
            ((FinishListener) activity).close();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(R.string.title_import);
        dialog.setMessage(getString(R.string.message_importing));
        dialog.setIndeterminate(true);
        return dialog;
    }

    @Override
    public void onDestroyView() {
        // A retained dialog fragment would otherwise lose its dialog on a rotation.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
