/*
 * Works out which directories are scanned and which are skipped. Each list joins the primary
 * external storage, placed by its current mount state, with a user list kept in the "ScanPaths"
 * shared preferences file. Until a user list is saved, reads fall back to defaults: two fixed
 * ignore paths, and scan paths taken from storage environment variables. The package-private
 * getters, savers and clear methods are what PathEditDialog and ScanPathsFragment use to edit the
 * user lists.
 */
package app.drives;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class ScanPaths {

    private static String optionalScanPathsKey = "optionalScanPaths";
    private static String optionalIgnorePathsKey = "optionalIgnorePaths";

    private static Set<String> defaultIgnorePaths() {
        Set<String> ignorePaths = new HashSet<>();
        ignorePaths.add("/mnt/shell/emulated");
        ignorePaths.add("/storage/emulated/legacy");
        return ignorePaths;
    }

    private static Set<String> defaultScanPaths() {
        Set<String> sslPaths = new HashSet<>();

        String externalStorage = System.getenv("EXTERNAL_STORAGE");
        if (externalStorage != null) {
            // The variable is a colon-separated list; for example "/a::/b" yields "/a" and "/b",
            // with the empty piece skipped and any entry that is not an existing directory
            // dropped.
            for (String path : externalStorage.split(":")) {
                if (path.isEmpty())
                    continue;
                File dir = new File(path);
                if (dir.isDirectory()) {
                    sslPaths.add(dir.getPath());
                }
            }
        }

        String secondaryStorage = System.getenv("SECONDARY_STORAGE");
        if (secondaryStorage != null) {
            // Same handling for the secondary list; a directory named in both variables ends up
            // once, since the result is a set.
            for (String path : secondaryStorage.split(":")) {
                if (path.isEmpty())
                    continue;
                File dir = new File(path);
                if (dir.isDirectory()) {
                    sslPaths.add(dir.getPath());
                }
            }
        }

        return sslPaths;
    }

    public static Set<String> getIgnorePaths(Context context) {
        // Primary storage is ignored only while it is neither mounted nor mounted read-only, so it
        // moves between this set and getScanPaths as its state changes.
        Set<String> ignorePaths = getUnmountedStoragePath();
        ignorePaths.addAll(getUserIgnorePaths(context));
        return ignorePaths;
    }

    static Set<String> getUnmountedStoragePath() {
        Set<String> ignoreDirs = new HashSet<>();
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            File primaryStorage = Environment.getExternalStorageDirectory();
            if (primaryStorage != null) {
                ignoreDirs.add(primaryStorage.getAbsolutePath());
            }
        }
        return ignoreDirs;
    }

    static Set<String> getMountedStoragePath() {
        Set<String> scanDirs = new HashSet<>();
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            File primaryStorage = Environment.getExternalStorageDirectory();
            if (primaryStorage != null) {
                scanDirs.add(primaryStorage.getPath());
            }
        }
        return scanDirs;
    }

    static Set<String> getUserIgnorePaths(Context context) {
        // The default applies only while the key is absent; once any set, even an empty one, is
        // saved, defaults stop applying until the key is cleared. The result is copied because the
        // set returned by SharedPreferences must not be modified.
        Set<String> userIgnorePaths = getPrefs(context).getStringSet(optionalIgnorePathsKey, defaultIgnorePaths());
        return new HashSet<>(userIgnorePaths);
    }

    static Set<String> getUserScanPaths(Context context) {
        Set<String> userScanPaths = getPrefs(context).getStringSet(optionalScanPathsKey, defaultScanPaths());
        return new HashSet<>(userScanPaths);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("ScanPaths", Context.MODE_PRIVATE);
    }

    public static Set<String> getScanPaths(Context context) {
        Set<String> scanPaths = getMountedStoragePath();
        scanPaths.addAll(getUserScanPaths(context));
        return scanPaths;
    }

    static void clearIgnorePaths(Context context) {
        // Removing the key, rather than saving an empty set, is what brings the defaults back on
        // the next read.
        getPrefs(context).edit().remove(optionalIgnorePathsKey).apply();
    }

    static void clearScanPaths(Context context) {
        getPrefs(context).edit().remove(optionalScanPathsKey).apply();
    }

    static void saveIgnorePaths(Context context, Set<String> ignorePaths) {
        // apply writes to disk in the background, but later reads in this process already see the
        // new set.
        getPrefs(context)
                .edit()
                .putStringSet(optionalIgnorePathsKey, ignorePaths)
                .apply();
    }

    static void saveScanPaths(Context context, Set<String> scanPaths) {
        getPrefs(context)
                .edit()
                .putStringSet(optionalScanPathsKey, scanPaths)
                .apply();
    }
}
