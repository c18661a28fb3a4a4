/*
 * Turns stored account JSON into a dbx URI whose authority is the encoded access token, returning
 * null when the text isn't valid JSON or has no accessToken string.
 */
package app.account;

import android.net.Uri;

import app.files.FtpNames;

import org.json.JSONException;
import org.json.JSONObject;

public class DropboxAccounts {

    public static Uri fromJson(final String json) {
        final JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(json);
        }
        catch (JSONException e) {
            return null;
        }
        return buildUri(jsonObject);
    }

    /**
     * Callers must check for null; the JSONException is caught here and never escapes.
     */
    public static Uri buildUri(final JSONObject json) {
        final String accessToken;
        try {
            accessToken = json.getString("accessToken");
        }
        catch (JSONException e) {
            return null;
        }
        return new Uri.Builder().scheme("dbx").encodedAuthority(FtpNames.encode(accessToken)).build();
    }
}
