/*
 * Edits one FTP server entry in a dialog with fields for server, path, user name and password plus
 * an FTPS checkbox. newInstance stores the entry being edited as fragment arguments;
 * onCreateDialog fills the fields from saved state or, on first creation, from those arguments,
 * and onSaveInstanceState keeps typed values across recreation. OK replaces the stored entry and
 * asks the hosting FtpSettingsActivity to redraw its list, while the neutral button runs a
 * connection test on a background thread without saving anything.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import app.R;
import credentials.FtpCredentials;
import app.errors.FtpException;
import app.ftp.FtpServerStore;

import org.json.JSONException;

public class FtpServerDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * These argument keys are the ones read back in onCreateDialog and onClick; null strings with
     * false open an empty dialog for a new server.
     */
    public static FtpServerDialog newInstance(String server, String path, String username, String password, boolean ftps) {
        FtpServerDialog d = new FtpServerDialog();
        Bundle args = new Bundle();
        args.putSerializable("server", server);
        args.putSerializable("path", path);
        args.putSerializable("username", username);
        args.putSerializable("password", password);
        args.putBoolean("ftps", ftps);
        d.setArguments(args);
        return d;
    }

    private EditText serverInput;
    private EditText pathInput;
    private EditText usernameInput;
    private EditText passwordInput;
    private CheckBox ftpsCheckBox;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Bundle args = getArguments();
        // The old entry is removed first, identified by the arguments rather than the edited
        // fields, so an edit replaces the entry instead of leaving both versions. If every field
        // is cleared, the removal still happens and nothing is added, which deletes the entry.
        try {
            FtpServerStore.remove(getActivity(), args.getString("server"), args.getString("path"), args.getString("username"), args.getBoolean("ftps"));
        } catch (JSONException e) {
            Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }

        // Values other than the password are trimmed before saving. The FTPS flag comes from the
        // checkbox, not from the arguments.
        String server = serverInput.getText().toString().trim();
        String path = pathInput.getText().toString().trim();
        String username = usernameInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        // Saving is skipped only when all four text fields are empty; any JSONException or
        // FtpException from the store becomes a toast rather than being thrown. The refresh below
        // runs whether the removal and add worked or not, and its cast needs the host activity to
        // be FtpSettingsActivity.
        if (!server.isEmpty() || !path.isEmpty() || !username.isEmpty() || !password.isEmpty()) {
            try {
                FtpServerStore.add(getActivity(), server, path, username, password, ftpsCheckBox.isChecked());
            } catch (JSONException | FtpException e) {
                Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        }

        ((FtpSettingsActivity) getActivity()).refreshServers();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ViewGroup content = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_ftp_server, null, false);
        serverInput = (EditText) content.findViewById(R.id.serverInput);
        pathInput = (EditText) content.findViewById(R.id.pathInput);
        usernameInput = (EditText) content.findViewById(R.id.usernameInput);
        passwordInput = (EditText) content.findViewById(R.id.passwordInput);
        ftpsCheckBox = (CheckBox) content.findViewById(R.id.ftpsCheckBox);
        // Saved state wins over the arguments so text typed before a rotation is not reset to the
        // original entry.
        if (savedInstanceState != null) {
            serverInput.setText(savedInstanceState.getString("server"));
            pathInput.setText(savedInstanceState.getString("path"));
            usernameInput.setText(savedInstanceState.getString("username"));
            passwordInput.setText(savedInstanceState.getString("password"));
            ftpsCheckBox.setChecked(savedInstanceState.getBoolean("ftps"));
        } else {
            Bundle args = getArguments();
            serverInput.setText(args.getString("server"));
            pathInput.setText(args.getString("path"));
            usernameInput.setText(args.getString("username"));
            passwordInput.setText(args.getString("password"));
            ftpsCheckBox.setChecked(args.getBoolean("ftps"));
        }

        // The neutral button gets no listener here because its real click handler is attached in
        // the show listener below.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.ftp_server)
                .setView(content)
                .setPositiveButton(android.R.string.ok, this)
                .setNeutralButton(R.string.test_connection, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        // The neutral button tests the connection without closing the dialog
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                // The dialog's buttons exist only once it is shown, which is why the listener is
                // attached here; replacing the button's own click listener stops the default
                // dismiss.
                Button b = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final Activity a = getActivity();
                        final String server = serverInput.getText().toString().trim();
                        final String path = pathInput.getText().toString().trim();
                        final String username = usernameInput.getText().toString().trim();
                        final String password = passwordInput.getText().toString();
                        // Same emptiness rule as saving: only all four fields empty is refused,
                        // with a short toast instead of a test.
                        if (server.isEmpty() && path.isEmpty() && username.isEmpty() && password.isEmpty()) {
                            Toast.makeText(a, "?", Toast.LENGTH_LONG).show();
                        } else {
                            // The test talks to the network, so it runs on its own thread; the
                            // field text is copied into finals first so the thread uses the values
                            // as they were at the click.
                            new Thread("Test FTP") {
                                @Override
                                public void run() {
                                    try {
                                        FtpCredentials.testConnection(server, path, username, password, ftpsCheckBox.isChecked());
                                        // Toasts must be shown on the UI thread, so both outcomes
                                        // are posted back through the activity captured at click
                                        // time.
                                        a.runOnUiThread(() -> showSuccess(a));
                                    } catch (Exception e) {
                                        // Any exception from the test, not only FTP errors, is
                                        // reported with its localized message.
                                        a.runOnUiThread(() -> showError(a, e));
                                    }
                                }

                                private static void showSuccess(Activity a) {
                                    Toast.makeText(a, "\u2714", Toast.LENGTH_LONG).show();
                                }

                                private static void showError(Activity a, Exception e) {
                                    Toast.makeText(a, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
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
        // The password is kept untrimmed like the other raw text, and onCreateDialog reads these
        // same keys back on recreation.
        outState.putString("server", serverInput.getText().toString());
        outState.putString("path", pathInput.getText().toString());
        outState.putString("username", usernameInput.getText().toString());
        outState.putString("password", passwordInput.getText().toString());
        outState.putBoolean("ftps", ftpsCheckBox.isChecked());
    }
}
