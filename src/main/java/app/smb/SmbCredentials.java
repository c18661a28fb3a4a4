package app.smb;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

import jcifs.CIFSContext;
import jcifs.CIFSException;
import jcifs.context.SingletonContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbFile;

import org.json.JSONException;
import org.json.JSONObject;

import app.drives.NetworkDriveStore;
import app.errors.FtpException;
import credentials.FtpCredentials;

/**
 * The stored form of an SMB drive (JSON with "domain", "serverSharePath" like "server/share/dir/"
 * and "username"), its URI "smb://server/share/dir/", and the jcifs-ng context that signs in to
 * it. Passwords go to the password store of FtpCredentials, under "smb://domain;serverSharePath".
 */
public class SmbCredentials {

    public static JSONObject buildDriveJson(String domain, String serverSharePath, String username) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("domain", domain);
        json.put("serverSharePath", serverSharePath);
        json.put("username", username);
        return json;
    }

    /**
     * Never throws. Returns null for malformed JSON or an empty path.
     */
    public static Uri toUri(String json) {
        try {
            String serverSharePath = new JSONObject(json).getString("serverSharePath");
            if (serverSharePath.isEmpty())
                return null;
            return Uri.parse("smb://" + serverSharePath);
        } catch (JSONException e) {
            return null;
        }
    }

    public static void storePassword(Context context, String domain, String serverSharePath, String username, String password) throws FtpException {
        FtpCredentials.savePassword(context, passwordServer(domain, serverSharePath), username, password, FtpCredentials.defaultKey());
    }

    public static String loadPassword(Context context, String domain, String serverSharePath, String username) throws FtpException {
        return FtpCredentials.loadPassword(context, passwordServer(domain, serverSharePath), username, FtpCredentials.defaultKey());
    }

    public static void removePassword(Context context, String domain, String serverSharePath, String username) {
        FtpCredentials.deletePassword(context, passwordServer(domain, serverSharePath), username);
    }

    /**
     * Signs in with the typed values and lists the share path; throws when either fails.
     */
    public static void testConnection(String domain, String serverSharePath, String username, String password) throws IOException {
        CIFSContext auth = SingletonContext.getInstance().withCredentials(
                new NtlmPasswordAuthenticator(domain, username, password));
        try (SmbFile dir = new SmbFile("smb://" + serverSharePath, auth)) {
            dir.listFiles();
        }
    }

    /**
     * The context for a URI: the credentials of the stored drive whose URI is the longest prefix
     * of it, else of a stored drive on the same server, else anonymous.
     */
    public static CIFSContext getAuthentication(Context context, Uri uri) throws CIFSException {
        String target = uri.toString();
        JSONObject best = null;
        int bestLength = -1;
        for (String driveStr : NetworkDriveStore.getDrives(context)) {
            JSONObject drive;
            Uri driveUri = toUri(driveStr);
            if (driveUri == null)
                continue;
            try {
                drive = new JSONObject(driveStr);
            } catch (JSONException e) {
                continue;
            }
            String prefix = driveUri.toString();
            int length;
            if (target.startsWith(prefix))
                length = prefix.length();
            else if (driveUri.getAuthority() != null && driveUri.getAuthority().equalsIgnoreCase(uri.getAuthority()))
                length = 0;
            else
                continue;
            if (length > bestLength) {
                best = drive;
                bestLength = length;
            }
        }
        CIFSContext base = SingletonContext.getInstance();
        if (best == null)
            return base.withAnonymousCredentials();
        String domain = best.optString("domain", "");
        String username = best.optString("username", "");
        String password;
        try {
            password = loadPassword(context, domain, best.optString("serverSharePath", ""), username);
        } catch (FtpException e) {
            throw new CIFSException("Password problem.", e);
        }
        return base.withCredentials(new NtlmPasswordAuthenticator(domain, username, password));
    }

    /**
     * "smb://server/" of a URL, which tells servers apart.
     */
    public static String getLocalPath(String url) {
        return "smb://" + Uri.parse(url).getEncodedAuthority() + "/";
    }

    private static String passwordServer(String domain, String serverSharePath) {
        return "smb://" + (domain == null ? "" : domain) + ";" + (serverSharePath == null ? "" : serverSharePath);
    }
}
