package credentials;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.json.JSONException;
import org.json.JSONObject;

import app.errors.FtpException;
import app.files.FtpNames;

/**
 * The stored form of an FTP server (JSON with "server", "path", "username", "ftps"), its URI
 * "ftp://[user@]server/path", and the password store shared by FTP servers and SMB drives.
 * Passwords are kept in private preferences, keyed by server and user name.
 */
public class FtpCredentials {

    public static JSONObject toJson(String server, String path, String username, boolean ftps) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("server", server);
        json.put("path", path);
        json.put("username", username);
        json.put("ftps", ftps);
        return json;
    }

    /**
     * The user name is escaped, so an '@' in it cannot end the user part; the server may carry a
     * port ("host:2121"). The path gets a leading '/' and loses a trailing one, so child names can
     * be appended with "/" + name.
     */
    public static Uri toUri(JSONObject json) throws JSONException {
        String server = json.getString("server");
        String path = json.optString("path", "");
        String username = json.optString("username", "");
        String authority = username.isEmpty() ? server : FtpNames.encode(username) + "@" + server;
        if (!path.isEmpty() && path.charAt(0) != '/')
            path = "/" + path;
        while (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        return new Uri.Builder().scheme("ftp").encodedAuthority(authority).encodedPath(path).build();
    }

    /**
     * Never throws. Returns null for malformed JSON or a missing "server" key.
     */
    public static Uri toUri(String json) {
        try {
            return toUri(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The name of the private preferences that hold the passwords.
     */
    public static String defaultKey() {
        return "eu.brisario.photomap.ServerPasswords";
    }

    public static void savePassword(Context context, String server, String username, String password, String key) throws FtpException {
        getPrefs(context, key).edit().putString(entryName(server, username), password == null ? "" : password).apply();
    }

    /**
     * Throws when no password is stored for server and user.
     */
    public static String loadPassword(Context context, String server, String username, String key) throws FtpException {
        String stored = getPrefs(context, key).getString(entryName(server, username), null);
        if (stored == null)
            throw new FtpException("No password stored for " + server + ".");
        return stored;
    }

    public static void deletePassword(Context context, String server, String username) {
        getPrefs(context, defaultKey()).edit().remove(entryName(server, username)).apply();
    }

    /**
     * Logs in, changes to the path and lists it, then logs out. Throws with the server's reply when
     * a step fails.
     */
    public static void testConnection(String server, String path, String username, String password, boolean ftps) throws IOException {
        // The same URI the scanner will use, so host, port and path are read the same way.
        Uri address;
        try {
            address = toUri(toJson(server, path, username, ftps));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        if (address.getHost() == null || address.getHost().isEmpty())
            throw new IOException("Server name is missing.");
        FTPClient client = ftps ? new FTPSClient() : new FTPClient();
        client.connect(address.getHost(), address.getPort() == -1 ? 21 : address.getPort());
        try {
            if (!FTPReply.isPositiveCompletion(client.getReplyCode()))
                throw new IOException("Connection refused. " + client.getReplyString());
            if (!client.login(username, password))
                throw new IOException("Login failed. " + client.getReplyString());
            if (ftps) {
                ((FTPSClient) client).execPBSZ(0);
                ((FTPSClient) client).execPROT("P");
            }
            client.enterLocalPassiveMode();
            String dir = address.getPath();
            if (dir != null && !dir.isEmpty() && !client.changeWorkingDirectory(dir))
                throw new IOException("Path not found. " + client.getReplyString());
            FTPFile[] files = client.listFiles();
            if (files == null || !FTPReply.isPositiveCompletion(client.getReplyCode()))
                throw new IOException("Problem listing files. " + client.getReplyString());
            client.logout();
        } finally {
            client.disconnect();
        }
    }

    /**
     * Callers pass the names either as typed or as they stand, escaped, in a URI; both give the
     * same entry.
     */
    private static String entryName(String server, String username) {
        String s = server == null ? "" : Uri.decode(server);
        String u = username == null ? "" : Uri.decode(username);
        return FtpNames.encode(u) + "@" + s;
    }

    private static SharedPreferences getPrefs(Context context, String key) {
        return context.getSharedPreferences(key, Context.MODE_PRIVATE);
    }
}
