/*
 * Lists linked Google Drive accounts with delete buttons, and links a new one through the system
 * account picker. onCreate builds an OAuth2 credential for the full Drive scope, and the add
 * button launches its account-chooser intent. onActivityResult stores the chosen account name via
 * DrivePrefs and rebuilds the list. It then runs a one-item image query on a background thread for
 * every stored drive, so any pending authorization screen is shown. Entries are JSON strings with
 * displayName and accessToken fields; for Google accounts both fields hold the account name.
 */
package app.cloud;

import app.account.DriveServiceCache;
import app.account.GoogleDriveAccounts;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import app.drives.DrivePrefs;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import eu.brisario.photomap.pro.R;

import java.io.IOException;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleDriveFragment extends Fragment {
    /**
     * Request code that lets onActivityResult recognize the account picker's result.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 1000;

    /**
     * Created in onCreate and used only to build the account chooser intent; onCreate runs before
     * onCreateView wires the button, so it is set before any click.
     */
    private GoogleAccountCredential credential;

    public GoogleDriveFragment() {

    }

    /**
     * Shows the exception's localized message as a long toast on the given activity; callers wrap
     * it in runOnUiThread.
     */
    private static void toastJsonError(Activity activity, JSONException e) {
        Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    }

    private static void toastIoError(Activity activity, IOException e) {
        Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();

    }

    private void showJsonError(JSONException e) {
        Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    }

    public static Fragment newInstance() {
        Fragment fragment = new GoogleDriveFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Clears and refills the container from DrivePrefs; unparseable entries are reported by toast
     * and skipped instead of aborting the loop.
     */
    private void loadDrives(ViewGroup drives) {
        drives.removeAllViews();
        for (String driveJson : DrivePrefs.getDrives(getActivity())) {
            final String displayName, accessToken;
            try {
                JSONObject drive = new JSONObject(driveJson);
                displayName = drive.getString("displayName");
                accessToken = drive.getString("accessToken");
            } catch (JSONException e) {
                getActivity().runOnUiThread(() -> showJsonError(e));
                continue;
            }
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
                        // JSON error, keeping the list and storage in step.
                        DrivePrefs.removeDrive(getActivity(), displayName, accessToken);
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
     * Precondition: the fragment's view must exist, since there is no null check on getView here.
     */
    public void refreshDrives() {
        loadDrives((ViewGroup) this.getView().findViewById(R.id.drives));
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a successful account-picker result with extras is handled; cancellation or any
        // other request code does nothing beyond the super call.
        if (requestCode == REQUEST_ACCOUNT_PICKER && resultCode == Activity.RESULT_OK && intent != null && intent.getExtras() != null) {
            final String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            if (accountName != null) {
                Activity activity = getActivity();
                try {
                    // The account name serves as both display name and token of the stored entry.
                    DrivePrefs.addDrive(activity, accountName, accountName);
                } catch (JSONException e) {
                    activity.runOnUiThread(() -> toastJsonError(activity, e));
                    return;
                }
                refreshDrives();
                // Every stored drive is probed, not only the one just added.
                for (String driveJson : DrivePrefs.getDrives(activity)) {
                    Uri uri = GoogleDriveAccounts.fromJson(driveJson);
                    // Entries that do not yield a URI are skipped.
                    if (uri == null) {
                        continue;
                    }

                    Drive drive;
                    try {
                        // The URI authority selects the Drive service for that account.
                        drive = DriveServiceCache.getDriveService(activity, uri.getAuthority());
                    } catch (IOException e) {
                        activity.runOnUiThread(() -> toastIoError(activity, e));
                        continue;
                    }
                    // A small test query triggers the authorization prompt if it is still needed
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // Page size 1 and a field list of file ids keep the probe small;
                                // the result itself is discarded.
                                drive.files().list()
                                        .setFields("files(id),nextPageToken")
                                        .setPageToken(null)
                                        .setPageSize(1)
                                        .setQ("mimeType contains 'image/'")
                                        .execute();
                            } catch (UserRecoverableAuthIOException e) {
                                // The recoverable-auth exception carries the consent screen
                                // intent, which is started directly from the worker thread.
                                activity.startActivity(e.getIntent());
                            } catch (IOException e) {
                                activity.runOnUiThread(() -> toastIoError(activity, e));

                            }
                        }
                    }.start();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requests the full DRIVE scope, with exponential backoff applied to the credential's
        // retries.
        credential = GoogleAccountCredential.usingOAuth2(
                getActivity().getApplicationContext(), Collections.singletonList(DriveScopes.DRIVE))
                .setBackOff(new ExponentialBackOff());

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_drives, container, false);

        loadDrives((ViewGroup) v.findViewById(R.id.drives));
        Button addGoogleDrive = v.findViewById(R.id.addDrive);
        addGoogleDrive.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_google_drive, 0, 0, 0);
        addGoogleDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started on the fragment rather than the activity, so the result is routed back
                // to this fragment's onActivityResult.
                GoogleDriveFragment.this.startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
            }
        });

        return v;
    }
}
