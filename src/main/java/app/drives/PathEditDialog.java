/*
 * Single text-field dialog for adding or replacing one scan path or ignore path. newInstance
 * records the path being edited and an operation number; on OK the typed path is normalized,
 * written into the matching user set in ScanPaths, and the host activity is refreshed if it
 * implements Refreshable.
 */
package app.drives;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import java.io.File;
import java.util.Set;

import app.R;

public class PathEditDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * currentPath is both the initial text and, for the replace operations, the value that onClick
     * removes from the set.
     */
    public static PathEditDialog newInstance(String currentPath, int op) {
        PathEditDialog d = new PathEditDialog();
        Bundle args = new Bundle();
        args.putSerializable("path", currentPath);
        args.putInt("operation", op);
        d.setArguments(args);
        return d;
    }

    private EditText pathInput;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String path = pathInput.getText().toString();
        if (path.isEmpty()) {
            return;
        }
        // java.io.File normalizes the text, for example "/sdcard//Music/" becomes "/sdcard/Music",
        // so a folder typed with extra slashes maps to one entry.
        path = new File(path).getPath();
        if (path.isEmpty()) {
            return;
        }

        Activity a = getActivity();

        // 1: add scan path, 2: replace scan path, 3: add ignore path, 4: replace ignore path
        switch (getArguments().getInt("operation")) {
            case 1:
                {
                    Set<String> paths = ScanPaths.getUserScanPaths(a);
                    paths.add(path);
                    ScanPaths.saveScanPaths(a, paths);
                }
                break;
            case 2:
                {
                    Set<String> paths = ScanPaths.getUserScanPaths(a);
                    // The old path comes from the arguments, not saved state, so it is still the
                    // originally shown path after a rotation; if the text was left unchanged,
                    // remove then add leaves the set as it was.
                    paths.remove(getArguments().getString("path"));
                    paths.add(path);
                    ScanPaths.saveScanPaths(a, paths);
                }
                break;
            case 3:
                {
                    Set<String> paths = ScanPaths.getUserIgnorePaths(a);
                    paths.add(path);
                    ScanPaths.saveIgnorePaths(a, paths);
                }
                break;
            case 4:
                {
                    Set<String> paths = ScanPaths.getUserIgnorePaths(a);
                    paths.remove(getArguments().getString("path"));
                    paths.add(path);
                    ScanPaths.saveIgnorePaths(a, paths);
                }
                break;
        }
        // Any other operation number saves nothing, but the refresh still runs.
        if (a instanceof Refreshable) {
            ((Refreshable) a).refresh();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        pathInput = new EditText(getActivity());

        // Saved state is preferred so typed text survives recreation; it uses the same "path" key
        // as the argument, and a null path leaves the field empty.
        String path = (savedInstanceState != null)
                ? savedInstanceState.getString("path")
                : getArguments().getString("path");
        if (path != null) {
            pathInput.setText(path);
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.directory))
                .setView(pathInput)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("path", pathInput.getText().toString());
    }
}
