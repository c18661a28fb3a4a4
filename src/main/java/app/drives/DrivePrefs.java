/*
 * Keeps a set of drive entries in the "Drives" shared preferences file, each stored as the string
 * form of a JSON object built from a drive name and a credential name. Adding and removing both
 * read the whole set into a copy, change it and write it back under one key.
 */
package app.drives;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.account.AccountJson;

public class DrivePrefs {

    private static String drivesKey = "drives";

    public static void addDrive(Context context, String driveName, String credentialName) throws JSONException {
        JSONObject entry = AccountJson.buildAccountJson(driveName, credentialName);
        Set<String> drives = getDrives(context);
        drives.add(entry.toString());
        saveDrives(context, drives);
    }

    /**
     * Returns a fresh mutable copy, or an empty set when nothing has been saved, so callers can
     * change it without touching the set held by the preferences.
     */
    public static Set<String> getDrives(Context context) {
        Set<String> drives = getPrefs(context).getStringSet(drivesKey, null);
        return (drives == null)
                ? new HashSet<String>()
                : new HashSet<>(drives);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("Drives", Context.MODE_PRIVATE);
    }

    /**
     * Removal matches by exact string, so an entry goes only when buildAccountJson yields the same
     * text that addDrive stored for this name pair.
     */
    public static void removeDrive(Context context, String driveName, String credentialName) throws JSONException {
        JSONObject entry = AccountJson.buildAccountJson(driveName, credentialName);
        Set<String> drives = getDrives(context);
        drives.remove(entry.toString());
        saveDrives(context, drives);
    }

    private static void saveDrives(Context context, Set<String> drives) {
        getPrefs(context).edit().putStringSet(drivesKey, drives).apply();
    }
}
