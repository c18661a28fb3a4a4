/*
 * Lists the stored FTP servers as rows that can each be deleted or opened for editing in
 * FtpServerDialog. populate rebuilds every row from the JSON strings held by FtpServerStore, and
 * refresh reruns it after the dialog saves, which FtpSettingsActivity triggers. Each row's buttons
 * capture that entry's server, path, user name and FTPS flag, which together identify it to the
 * store.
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

import app.R;
import credentials.FtpCredentials;
import app.errors.FtpException;
import app.ftp.FtpServerStore;
import app.files.FtpNames;

import org.json.JSONException;
import org.json.JSONObject;

public class FtpServerListFragment extends Fragment {

    public static Fragment newInstance() {
        Fragment f = new FtpServerListFragment();
        f.setArguments(new Bundle());
        return f;
    }

    private void populate(ViewGroup container) {

        // Clearing first lets refresh call populate again without duplicating rows.
        container.removeAllViews();

        for (String serverJson : FtpServerStore.getServers(getActivity())) {

            final String server, path, username;
            final boolean ftps;
            // An entry that is not valid JSON or lacks any of the four fields is skipped rather
            // than failing the whole list.
            try {
                JSONObject serverInfo = new JSONObject(serverJson);
                server = serverInfo.getString("server");
                path = serverInfo.getString("path");
                username = serverInfo.getString("username");
                ftps = serverInfo.getBoolean("ftps");
            } catch (JSONException e) {
                continue;
            }

            final View row = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_path, null, false);

            TextView folderView = (TextView) row.findViewById(R.id.pathInput);
            folderView.setText(server + "/");
            String remainingPath = path;
            // Append the path one segment at a time
            while (true) {
                // Example: server "h" with path "/a/b" shows "h/", then displayName("/"), then
                // displayName("a") plus "/", then displayName("b"); each pass drops the text up to
                // and including the next slash, so the loop ends once none is left. An empty path
                // appends displayName("") once.
                int i = remainingPath.indexOf('/');
                if (i == -1) {
                    folderView.append(FtpNames.displayName(remainingPath));
                    break;
                } else if (i == 0) {
                    // A leading or doubled slash gives an empty segment, shown as displayName("/")
                    // with no extra separator.
                    folderView.append(FtpNames.displayName("/"));
                    remainingPath = remainingPath.substring(i + 1);
                } else {
                    String folderLabel = FtpNames.displayName(remainingPath.substring(0, i));
                    folderView.append(folderLabel + "/");
                    remainingPath = remainingPath.substring(i + 1);
                }
            }

            ((ImageButton) row.findViewById(R.id.deleteButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row leaves the screen only if the store removal did not throw; on
                    // failure the toast appears and the row stays.
                    try {
                        FtpServerStore.remove(getActivity(), server, path, username, ftps);
                    } catch (JSONException e) {
                        Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        return;
                    }
                    container.removeView(row);
                }
            });

            ((ImageButton) row.findViewById(R.id.editButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The password is not part of the list JSON, so it is loaded separately; if
                    // loading fails the dialog still opens, with a null password.
                    String password = null;
                    try {
                        password = FtpCredentials.loadPassword(getActivity(), server, username, FtpCredentials.defaultKey());
                    } catch (FtpException e) {
                        password = null;
                    }
                    FtpServerDialog.newInstance(server, path, username, password, ftps)
                            .show(getActivity().getFragmentManager(), "FTP Server Dialog");
                }
            });

            container.addView(row);
        }
    }

    public void refresh() {
        // Needs the fragment's view to exist, so it must not run before onCreateView.
        populate((ViewGroup) getView().findViewById(R.id.serverContainer));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_ftp_servers, container, false);

        populate((ViewGroup) v.findViewById(R.id.serverContainer));

        Button addButton = (Button) v.findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Null fields and false open the dialog for a new server; its onClick then calls
                // remove with those null values before adding.
                FtpServerDialog.newInstance(null, null, null, null, false)
                        .show(getActivity().getFragmentManager(), "FTP Server Dialog");
            }
        });

        return v;
    }
}
