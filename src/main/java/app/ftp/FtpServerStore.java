/*
 * Keeps saved FTP server entries as JSON strings in a private SharedPreferences string set, while
 * FtpCredentials holds the passwords separately. add and remove rewrite the whole set. matchesFtps
 * scans the set to decide whether a URI needs an FTPS connection. Entries are compared as whole
 * strings, so remove drops only an entry whose JSON text equals what toJson gives for the same
 * arguments.
 */
package app.ftp;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import credentials.FtpCredentials;
import app.errors.FtpException;

import org.json.JSONException;
import org.json.JSONObject;

public class FtpServerStore {

    private static String serversKey = "ftpServers";

    public static void add(Context context, String user, String server, String userid, String password, boolean ftps) throws FtpException, JSONException {
        Set<String> servers = getServers(context);
        // The password is not part of the JSON. Adding an identical entry leaves the set unchanged
        // but saves the password again.
        servers.add(FtpCredentials.toJson(user, server, userid, ftps).toString());
        saveServers(context, servers);
        FtpCredentials.savePassword(context, user, userid, password, FtpCredentials.defaultKey());
    }

    /**
     * Returns a copy because Android forbids changing the set that getStringSet returns, so
     * callers may modify the result. The set is empty when nothing has been saved.
     */
    public static Set<String> getServers(Context context) {
        Set<String> result = getPrefs(context).getStringSet(serversKey, null);
        if (result == null) {
            return new HashSet<>();
        } else {
            return new HashSet<>(result);
        }
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("FTPServers", Context.MODE_PRIVATE);
    }

    public static boolean matchesFtps(Context context, String target) throws JSONException {
        for (String info: getServers(context)) {
            JSONObject object = new JSONObject(info);
            // This is a prefix test: any target under the URI of an entry marked ftps matches. A
            // malformed entry throws JSONException instead of being skipped.
            if (object.getBoolean("ftps") && target.startsWith(FtpCredentials.toUri(object).toString())) {
                return true;
            }
        }
        return false;
    }

    public static void remove(Context context, String user, String server, String userid, boolean ftps) throws JSONException {
        Set<String> servers = getServers(context);
        servers.remove(FtpCredentials.toJson(user, server, userid, ftps).toString());
        saveServers(context, servers);
        // The password is kept while another entry still uses the same server and user name
        boolean other = false;
        for (String info: servers) {
            JSONObject object = new JSONObject(info);
            if (object.getString("server").equals(user) && object.getString("username").equals(userid)) {
                other = true;
                break;
            }
        }
        if (!other) {
            FtpCredentials.deletePassword(context, user, userid);
        }
    }

    private static void saveServers(Context context, Set<String> servers) {
        // apply writes asynchronously, but later reads in this process already see the new set.
        getPrefs(context).edit().putStringSet(serversKey, servers).apply();
    }
}
