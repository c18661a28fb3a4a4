/*
 * Persists network drives as a set of JSON strings in the private "NetworkDrives" preferences,
 * with each drive's password held apart through SmbCredentials. Entries are matched by the exact
 * string SmbCredentials.buildDriveJson produces from domain, path and username, so add and remove
 * only pair up when those three values are identical.
 */
package app.drives;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.errors.FtpException;
import app.smb.SmbCredentials;

public class NetworkDriveStore {
    private static String KEY_DRIVES = "networkDrives";

    public static void add(Context context, String domain, String serverSharePath, String username, String password) throws JSONException, FtpException {
        JSONObject drive = SmbCredentials.buildDriveJson(domain, serverSharePath, username);
        // The drive entry is saved before the password, so if storePassword throws, the entry
        // stays in the set; adding an identical entry leaves the set unchanged.
        Set<String> drives = getDrives(context);
        drives.add(drive.toString());
        save(context, drives);
        SmbCredentials.storePassword(context, domain, serverSharePath, username, password);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("NetworkDrives", Context.MODE_PRIVATE);
    }

    public static Set<String> getDrives(Context context) {
        SharedPreferences prefs = getPreferences(context);
        Set<String> stringSet = prefs.getStringSet(KEY_DRIVES, null);
        // Returns a new copy because the set from getStringSet must not be modified; callers may
        // then edit and save it.
        return (stringSet == null) ? new HashSet<>() : new HashSet<>(stringSet);
    }

    public static void remove(Context context, String domain, String serverSharePath, String username) throws JSONException {
        JSONObject drive = SmbCredentials.buildDriveJson(domain, serverSharePath, username);
        Set<String> drives = getDrives(context);
        drives.remove(drive.toString());
        save(context, drives);
        SmbCredentials.removePassword(context, domain, serverSharePath, username);
    }

    private static void save(Context context, Set<String> drives) {
        getPreferences(context).edit().putStringSet(KEY_DRIVES, drives).apply();
    }
}
