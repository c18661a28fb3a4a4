/*
 * Lists the network drives saved in NetworkDriveStore, one row per entry with edit and delete
 * buttons, plus an add button. Each stored string is parsed as JSON for domain, serverSharePath
 * and username. Add and edit open NetworkDriveDialog, which after saving reaches refresh through
 * NetworkDriveActivity.refreshDrives, so the list is rebuilt from the store.
 */
package app.drives;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.R;
import app.errors.FtpException;
import app.smb.SmbCredentials;

public class NetworkDriveListFragment extends Fragment {
    public static Fragment newInstance() {
        Fragment fragment = new NetworkDriveListFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Clears the container first so each call rebuilds the list from the store instead of
     * appending to it.
     */
    private void populate(final ViewGroup parentView) {
        parentView.removeAllViews();
        Set<String> drives = NetworkDriveStore.getDrives(getActivity());
        for (String driveStr : drives) {
            final String domain, serverSharePath, username;
            try {
                JSONObject drive = new JSONObject(driveStr);
                domain = drive.getString("domain");
                serverSharePath = drive.getString("serverSharePath");
                username = drive.getString("username");
            } catch (JSONException e) {
                // An entry that is not valid JSON or lacks any of the three fields is skipped
                // rather than shown.
                continue;
            }

            final View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_drive_path, null, false);
            TextView pathView = (TextView) view.findViewById(R.id.filename);
            // A present domain is shown before the path with a semicolon, so domain "d" and path
            // "srv/share/" read "d;srv/share/".
            if (domain == null || domain.equals("")) {
                pathView.setText(serverSharePath);
            } else {
                pathView.setText(domain + ";" + serverSharePath);
            }
            ImageButton deleteButton = (ImageButton) view.findViewById(R.id.delete);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    try {
                        // The row is removed only after the store removal succeeds; on failure the
                        // row stays and the error is shown.
                        NetworkDriveStore.remove(getActivity(), domain, serverSharePath, username);
                    } catch (JSONException e) {
                        Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        return;
                    }
                    parentView.removeView(view);
                }
            });
            ImageButton editButton = (ImageButton) view.findViewById(R.id.edit);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    String password = null;
                    try {
                        // The password is kept apart from the listed entry, so it is fetched by
                        // the same three identifiers for the dialog to prefill.
                        password = SmbCredentials.loadPassword(getActivity(), domain, serverSharePath, username);
                    } catch (FtpException e) {
                        // The dialog opens without a stored password
                    }
                    NetworkDriveDialog dialog = NetworkDriveDialog.newInstance(
                            domain, serverSharePath, username, password);
                    dialog.show(getActivity().getFragmentManager(), "Network Drive Dialog");
                }
            });
            parentView.addView(view);
        }
    }

    public void refresh() {
        // Uses getView(), so it only works after onCreateView has returned.
        populate((ViewGroup) getView().findViewById(R.id.storedFiles));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_network_drives, container, false);
        // Populates the newly inflated view directly since getView() is not yet available here.
        populate((ViewGroup) view.findViewById(R.id.storedFiles));
        Button addButton = (Button) view.findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Four nulls mark a new drive, so the dialog opens with empty inputs.
                NetworkDriveDialog dialog = NetworkDriveDialog.newInstance(null, null, null, null);
                dialog.show(getActivity().getFragmentManager(), "Network Dir Dialog");
            }
        });
        return view;
    }
}
