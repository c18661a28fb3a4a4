/*
 * Edits one network drive entry (domain, server share path, username, password) in a dialog backed
 * by NetworkDriveStore. newInstance puts the original values in the arguments. onCreateDialog
 * fills the inputs from saved state if present and from those arguments otherwise, and
 * onSaveInstanceState copies the current input text back out. The OK button replaces the original
 * entry with the edited one and asks the hosting NetworkDriveActivity to refresh. The neutral
 * button runs SmbCredentials.testConnection on a background thread and reports the result with a
 * toast.
 */
package app.drives;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;

import org.json.JSONException;

import app.R;
import app.errors.FtpException;
import app.smb.SmbCredentials;

public class NetworkDriveDialog extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * Input fields are assigned in onCreateDialog and read by onClick, the test button and
     * onSaveInstanceState, so all three depend on the dialog having been created.
     */
    private EditText domainInput;
    private EditText serverSharePathInput;
    private EditText usernameInput;
    private EditText passwordInput;

    /**
     * Any argument may be null; the list fragment's add button passes four nulls for a new drive.
     */
    public static NetworkDriveDialog newInstance(String domain, String serverSharePath, String username, String password) {
        NetworkDriveDialog dialogFragment = new NetworkDriveDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("domain", domain);
        bundle.putSerializable("serverSharePath", serverSharePath);
        bundle.putSerializable("username", username);
        bundle.putSerializable("password", password);
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Bundle args = getArguments();
        String oldDomain = args.getString("domain");
        String oldServerSharePath = args.getString("serverSharePath");
        String oldUsername = args.getString("username");

        // The edited drive replaces the one the dialog was opened with
        try {
            // Removal uses the original three identifiers from the arguments, which are null for a
            // new drive; a failure is only shown, and the add below still runs.
            NetworkDriveStore.remove(getActivity(), oldDomain, oldServerSharePath, oldUsername);
        } catch (JSONException e) {
            Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }

        final String domainStr1 = domainInput.getText().toString().trim();
        final String serverSharePathStr0 = serverSharePathInput.getText().toString().trim();
        // Makes the path end in a slash, so "srv/share" becomes "srv/share/" while an empty path
        // stays empty; the test button applies the same rule, so tested and saved paths match.
        final String serverSharePathStr1 = (!serverSharePathStr0.isEmpty() && serverSharePathStr0.charAt(serverSharePathStr0.length() - 1) != '/')
                ? serverSharePathStr0 + "/" : serverSharePathStr0;
        final String usernameStr0 = usernameInput.getText().toString().trim();
        // The password is not trimmed, so leading or trailing spaces are kept as typed.
        final String passwordStr0 = passwordInput.getText().toString();
        // Nothing is added only when every field is empty, so clearing all inputs and pressing OK
        // deletes the original entry.
        if (!domainStr1.isEmpty() || !serverSharePathStr1.isEmpty() ||
                !usernameStr0.isEmpty() || !passwordStr0.isEmpty()) {
            try {
                NetworkDriveStore.add(getActivity(), domainStr1, serverSharePathStr1, usernameStr0, passwordStr0);
            } catch (JSONException | FtpException e) {
                Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        }

        // Requires the host activity to be a NetworkDriveActivity so the list can be reloaded
        // after the change.
        NetworkDriveActivity networkDriveActivity = (NetworkDriveActivity) getActivity();
        networkDriveActivity.refreshDrives();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ViewGroup view = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_network, null, false);
        this.domainInput = (EditText) view.findViewById(R.id.domainInput);
        this.serverSharePathInput = (EditText) view.findViewById(R.id.serverSharePathInput);
        this.usernameInput = (EditText) view.findViewById(R.id.usernameInput);
        this.passwordInput = (EditText) view.findViewById(R.id.passwordInput);
        String domain;
        String serverSharePath;
        String username;
        String password;
        // Saved state takes priority, so text the user typed before a rotation is not replaced by
        // the original arguments.
        if (savedInstanceState != null) {
            domain = savedInstanceState.getString("domain");
            serverSharePath = savedInstanceState.getString("serverSharePath");
            username = savedInstanceState.getString("username");
            password = savedInstanceState.getString("password");
            this.domainInput.setText(domain);
            this.serverSharePathInput.setText(serverSharePath);
            this.usernameInput.setText(username);
            this.passwordInput.setText(password);
        } else {
            Bundle args = getArguments();
            domain = args.getString("domain");
            serverSharePath = args.getString("serverSharePath");
            username = args.getString("username");
            password = args.getString("password");
            this.domainInput.setText(domain);
            this.serverSharePathInput.setText(serverSharePath);
            this.usernameInput.setText(username);
            this.passwordInput.setText(password);
        }

        // The neutral button gets a null listener here and a real one in onShow; the OK button
        // uses this fragment's onClick.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_network_dialog)
                .setView(view)
                .setPositiveButton(android.R.string.ok, this)
                .setNeutralButton(R.string.action_test, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The neutral button tests the connection without closing the dialog
                Button button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                // getButton only returns the button once the dialog is shown, which is why the
                // listener is attached inside onShow.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final Activity activity = getActivity();

                        final String domainStr1 = domainInput.getText().toString().trim();
                        final String serverSharePathStr0 = serverSharePathInput.getText().toString().trim();
                        final String serverSharePathStr1 = (!serverSharePathStr0.isEmpty() && serverSharePathStr0.charAt(serverSharePathStr0.length() - 1) != '/')
                                ? serverSharePathStr0 + "/" : serverSharePathStr0;
                        final String usernameStr0 = usernameInput.getText().toString().trim();
                        final String passwordStr0 = passwordInput.getText().toString();
                        // With every field empty there is nothing to test, so only a placeholder
                        // toast is shown.
                        if (domainStr1.isEmpty() && serverSharePathStr1.isEmpty() && usernameStr0.isEmpty() && passwordStr0.isEmpty()) {
                            Toast.makeText(activity, "?", Toast.LENGTH_LONG).show();
                        } else {
                            // The connection test runs on its own thread to keep network I/O off
                            // the UI thread, and the captured final strings hold the values from
                            // the moment of the click.
                            new Thread("Test SMB") {
                                private static void showSuccess(Activity activity) {
                                    Toast.makeText(activity, "\u2714", Toast.LENGTH_LONG).show();
                                }

                                private static void showFailure(Activity activity, IOException e) {
                                    Toast.makeText(activity, "Problem listing files. " + e.getLocalizedMessage(),
                                            Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void run() {
                                    try {
                                        SmbCredentials.testConnection(domainStr1, serverSharePathStr1, usernameStr0, passwordStr0);
                                        // Toasts must be shown on the UI thread, so both outcomes
                                        // are posted back through the activity captured before the
                                        // thread started.
                                        activity.runOnUiThread(() -> showSuccess(activity));
                                    } catch (IOException e) {
                                        activity.runOnUiThread(() -> showFailure(activity, e));
                                    }
                                }
                            }.start();
                        }
                    }
                });
            }
        });
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the raw, untrimmed text so onCreateDialog can restore exactly what was in each
        // field.
        outState.putString("domain", this.domainInput.getText().toString());
        outState.putString("serverSharePath", this.serverSharePathInput.getText().toString());
        outState.putString("username", this.usernameInput.getText().toString());
        outState.putString("password", this.passwordInput.getText().toString());
    }
}
