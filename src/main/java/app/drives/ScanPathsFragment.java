/*
 * Shows two lists, directories to scan and directories to ignore, each a section of fixed rows
 * followed by editable rows. The fixed rows come from the primary storage's mount state and have
 * their buttons disabled; the editable rows are the sorted user lists from ScanPaths, with delete
 * and edit buttons. Add and edit buttons open PathEditDialog, whose save calls the activity's
 * refresh and so refresh here, while the reset buttons clear a user list and rebuild that section
 * at once.
 */
package app.drives;

import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import app.R;

public class ScanPathsFragment extends Fragment {

    public static Fragment newInstance() {
        Fragment f = new ScanPathsFragment();
        f.setArguments(new Bundle());
        return f;
    }

    private void populateIgnorePaths(ViewGroup container) {

        // Clearing first lets refresh rebuild the section without duplicating rows.
        container.removeAllViews();

        // At most one row here: the primary storage path while it is not mounted.
        List<String> ignorePaths = new ArrayList<>(ScanPaths.getUnmountedStoragePath());
        Collections.sort(ignorePaths);

        for (final String path : ignorePaths) {
            final View row = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_path, null);

            TextView folderView = (TextView) row.findViewById(R.id.pathInput);
            folderView.setText(path);

            // Disabled because these rows come from mount state and are not stored in the user
            // list.
            row.findViewById(R.id.deleteButton).setEnabled(false);
            row.findViewById(R.id.editButton).setEnabled(false);

            container.addView(row);
        }

        // Sorting gives a stable order, since the set itself has none.
        ignorePaths = new ArrayList<>(ScanPaths.getUserIgnorePaths(getActivity()));
        Collections.sort(ignorePaths);

        for (final String path : ignorePaths) {
            final View row = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_path, null);

            TextView folderView = (TextView) row.findViewById(R.id.pathInput);
            folderView.setText(path);

            ((ImageButton) row.findViewById(R.id.deleteButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The set is read again at click time rather than taken from this list, so
                    // changes saved since the rows were built are kept; deleting the last path
                    // saves an empty set, which hides the defaults until reset.
                    Set<String> paths = ScanPaths.getUserIgnorePaths(getActivity());
                    paths.remove(path);
                    ScanPaths.saveIgnorePaths(getActivity(), paths);
                    container.removeView(row);
                }
            });

            ((ImageButton) row.findViewById(R.id.editButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Operation 4 replaces this ignore path; the dialog cannot be dismissed by
                    // back or an outside touch, only by its buttons.
                    DialogFragment f = PathEditDialog.newInstance(path, 4);
                    f.setCancelable(false);
                    f.show(getActivity().getFragmentManager(), "IgnoreDirDialog");
                }
            });

            container.addView(row);
        }
    }

    private void populateScanPaths(ViewGroup container) {

        container.removeAllViews();

        // Shows the primary storage while mounted; the same path also shows again below if the
        // user list contains it.
        List<String> scanPaths = new ArrayList<>(ScanPaths.getMountedStoragePath());
        Collections.sort(scanPaths);

        for (final String path : scanPaths) {
            final View row = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_path, null);

            TextView folderView = (TextView) row.findViewById(R.id.pathInput);
            folderView.setText(path);

            row.findViewById(R.id.deleteButton).setEnabled(false);
            row.findViewById(R.id.editButton).setEnabled(false);

            container.addView(row);
        }

        scanPaths = new ArrayList<>(ScanPaths.getUserScanPaths(getActivity()));
        Collections.sort(scanPaths);

        for (final String path : scanPaths) {
            final View row = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_path, null);

            TextView folderView = (TextView) row.findViewById(R.id.pathInput);
            folderView.setText(path);

            ((ImageButton) row.findViewById(R.id.deleteButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same fresh read as for ignore paths; an emptied scan list stays empty rather
                    // than returning to the defaults.
                    Set<String> paths = ScanPaths.getUserScanPaths(getActivity());
                    paths.remove(path);
                    ScanPaths.saveScanPaths(getActivity(), paths);
                    container.removeView(row);
                }
            });

            ((ImageButton) row.findViewById(R.id.editButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Operation 2 replaces this scan path with whatever is typed.
                    DialogFragment f = PathEditDialog.newInstance(path, 2);
                    f.setCancelable(false);
                    f.show(getActivity().getFragmentManager(), "ScanDirDialog");
                }
            });

            container.addView(row);
        }
    }

    public void refresh() {
        // Needs the view to exist; reached through ScanPathsActivity after PathEditDialog saves.
        populateScanPaths((ViewGroup) getView().findViewById(R.id.pathsContainer));
        populateIgnorePaths((ViewGroup) getView().findViewById(R.id.ignoreContainer));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_scan_paths, container, false);

        final ViewGroup scanContainer = (ViewGroup) v.findViewById(R.id.pathsContainer);
        populateScanPaths(scanContainer);

        Button b = (Button) v.findViewById(R.id.addDirButton);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Operation 1 adds a path; the empty string gives an empty field and is never
                // removed, since only operations 2 and 4 remove.
                DialogFragment f = PathEditDialog.newInstance("", 1);
                f.setCancelable(false);
                f.show(getActivity().getFragmentManager(), "ScanDirDialog");
            }
        });

        b = (Button) v.findViewById(R.id.resetButton);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After clearing, the user list reads back as the defaults from the storage
                // variables, so the section shows them again.
                ScanPaths.clearScanPaths(getActivity());
                populateScanPaths(scanContainer);
            }
        });

        final ViewGroup ignoreContainer = (ViewGroup) v.findViewById(R.id.ignoreContainer);
        populateIgnorePaths(ignoreContainer);

        b = (Button) v.findViewById(R.id.addIgnorePathButton);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Operation 3 adds an ignore path, starting from an empty field.
                DialogFragment f = PathEditDialog.newInstance("", 3);
                f.setCancelable(false);
                f.show(getActivity().getFragmentManager(), "IgnoreDirDialog");
            }
        });

        b = (Button) v.findViewById(R.id.resetIgnoreButton);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After clearing, the user ignore list reads back as the two fixed defaults.
                ScanPaths.clearIgnorePaths(getActivity());
                populateIgnorePaths(ignoreContainer);
            }
        });

        return v;
    }
}
