/*
 * Lists the stored Dropbox accounts as rows with a delete button, and adds a new account after the
 * Dropbox sign-in flow returns. The add button starts OAuth through the Dropbox Android Auth
 * helper. When the fragment resumes, a token reported by that helper is used on a background
 * thread to fetch the account's display name. The name and token are then stored through
 * DropboxPrefs, and the list is rebuilt on the UI thread. Each stored entry is a JSON string with
 * displayName and accessToken fields, and deleting a row removes the matching entry before
 * removing the view.
 */
package app.cloud;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import app.account.ClientCache;
import app.drives.DropboxPrefs;

import com.dropbox.core.android.Auth;

import com.dropbox.core.v2.users.FullAccount;

import eu.brisario.photomap.pro.R;

import com.dropbox.core.DbxException;

import org.json.JSONException;
import org.json.JSONObject;

import com.dropbox.core.v2.DbxClientV2;

public class DropboxDrivesFragment extends Fragment {
    public DropboxDrivesFragment() {

    }
    /**
     * Factory that attaches an empty arguments bundle; no state is passed in.
     */
    public static Fragment newInstance() {
        Fragment fragment = new DropboxDrivesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    private void loadDrives(ViewGroup drives) {
        // Clearing first makes the method rebuild the list from storage, so repeated calls never
        // duplicate rows.
        drives.removeAllViews();
        for (String driveJson : DropboxPrefs.getDropboxes(getActivity())) {
            final String displayName, accessToken;
            try {
                // An entry that fails to parse or lacks either field is skipped silently, so one
                // corrupt entry does not hide the rest.
                JSONObject drive = new JSONObject(driveJson);
                displayName = drive.getString("displayName");
                accessToken = drive.getString("accessToken");
            } catch (JSONException e) {
                continue;
            }
            // Reuses a generic row layout; its edit button is hidden because this list offers only
            // deletion.
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_scan_dir, null, false);
            final TextView textView = view.findViewById(R.id.path);

            textView.setText(displayName);
            ImageButton editButton = view.findViewById(R.id.edit);
            editButton.setVisibility(View.GONE);

            ImageButton deleteButton = view.findViewById(R.id.delete);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    try {
                        // The row is removed only after the stored entry was removed without a
                        // JSON error, so the list stays in step with storage.
                        DropboxPrefs.removeDropbox(getActivity(), displayName, accessToken);
                    } catch (JSONException e) {
                        Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        return;
                    }
                    drives.removeView(view);
                }
            });
            drives.addView(view);
        }
    }

    /**
     * This can run from the background thread's UI callback after the view is gone; the null check
     * turns that case into a no-op.
     */
    public void refreshDrives() {
        View root = this.getView();
        if (root == null) {
            return;
        }
        loadDrives((ViewGroup) root.findViewById(R.id.drives));
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_drives, container, false);

        loadDrives((ViewGroup) v.findViewById(R.id.drives));
        Button addDropboxDrive = v.findViewById(R.id.addDrive);
        addDropboxDrive.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_dropbox, 0, 0, 0);
        addDropboxDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sign-in result is not delivered to this listener; onResume reads the token
                // once the activity returns.
                Auth.startOAuth2Authentication(getActivity(), getResources().getString(R.string.dropbox_app_key));
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The token is null until authentication has completed, and it is checked on every resume.
        final String token = Auth.getOAuth2Token();
        if (token != null) {
            final Activity activity = this.getActivity();
            // The account lookup is network I/O, so it runs off the UI thread; results go back
            // through runOnUiThread on the activity captured before the thread started.
            new Thread() {
                @Override
                public void run() {
                    final DbxClientV2 client = ClientCache.getClient(token);
                    FullAccount result = null;
                    try {
                        // Fetching the account checks that the token works and supplies the
                        // display name stored with it.
                        result = client.users().getCurrentAccount();
                    } catch (final DbxException e) {
                        Log.d("DropboxFragment", e.getLocalizedMessage());
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                        return;
                    }
                    try {
                        // Display name and token are stored as one entry; refreshDrives below
                        // re-reads the preferences to show it.
                        DropboxPrefs.addDropbox(activity, result.getName().getDisplayName(), token);
                    } catch (JSONException e) {
                        // the list is refreshed even if the drive could not be stored
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshDrives();
                        }
                    });
                }
            }.start();
        }
    }
}
