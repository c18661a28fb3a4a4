/*
 * Keeps a set of Dropbox entries in the "Dropboxes" shared preferences file, each stored as the
 * string form of a JSON object built from an account name and a credential name. Adding and
 * removing both read the whole set into a copy, change it and write the result back under one key.
 */
package app.drives;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.account.AccountJson;

public class DropboxPrefs {

    private static String dropboxesKey = "dropboxes";

    public static void addDropbox(Context context, String dropboxName, String credentialName) throws JSONException {
        JSONObject entry = AccountJson.buildAccountJson(dropboxName, credentialName);
        Set<String> dropboxes = getDropboxes(context);
        dropboxes.add(entry.toString());
        saveDropboxes(context, dropboxes);
    }

    /**
     * Returns a fresh mutable copy, or an empty set when nothing has been saved, so callers can
     * change it freely before passing it to saveDropboxes.
     */
    public static Set<String> getDropboxes(Context context) {
        Set<String> dropboxes = getPrefs(context).getStringSet(dropboxesKey, null);
        return (dropboxes == null)
                ? new HashSet<String>()
                : new HashSet<>(dropboxes);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("Dropboxes", Context.MODE_PRIVATE);
    }

    /**
     * Removal matches by exact string, so an entry goes only when buildAccountJson yields the same
     * text that addDropbox stored for this name pair.
     */
    public static void removeDropbox(Context context, String dropboxName, String credentialName) throws JSONException {
        JSONObject entry = AccountJson.buildAccountJson(dropboxName, credentialName);
        Set<String> dropboxes = getDropboxes(context);
        dropboxes.remove(entry.toString());
        saveDropboxes(context, dropboxes);
    }

    private static void saveDropboxes(Context context, Set<String> dropboxes) {
        getPrefs(context).edit().putStringSet(dropboxesKey, dropboxes).apply();
    }
}
