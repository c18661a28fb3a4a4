/*
 * Keeps a set of JSON strings, one per account and folder pair, in the private "OneDrives"
 * preferences; add and remove build the entry with AccountJson.buildAccountJson and match on the
 * resulting string.
 */
package app.drives;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.account.AccountJson;

public class OneDriveStore {
    private static String KEY_FOLDERS = "onedrive";

    public static void add(Context context, String accountId, String folderName) throws JSONException {
        JSONObject drive = AccountJson.buildAccountJson(accountId, folderName);
        Set<String> folders = getFolders(context);
        folders.add(drive.toString());
        save(context, folders);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("OneDrives", Context.MODE_PRIVATE);
    }

    /**
     * Returns a mutable copy, empty when nothing is saved yet, so callers can edit it and pass it
     * to save.
     */
    public static Set<String> getFolders(Context context) {
        SharedPreferences prefs = getPreferences(context);
        Set<String> stringSet = prefs.getStringSet(KEY_FOLDERS, null);
        return (stringSet == null) ? new HashSet<>() : new HashSet<>(stringSet);
    }

    /**
     * An entry is removed only when buildAccountJson yields the identical string it produced in
     * add; absent entries leave the set unchanged.
     */
    public static void remove(Context context, String accountId, String rootGroup) throws JSONException {
        JSONObject folder = AccountJson.buildAccountJson(accountId, rootGroup);
        Set<String> folders = getFolders(context);
        folders.remove(folder.toString());
        save(context, folders);
    }

    private static void save(Context context, Set<String> folders) {
        getPreferences(context).edit().putStringSet(KEY_FOLDERS, folders).apply();
    }
}
