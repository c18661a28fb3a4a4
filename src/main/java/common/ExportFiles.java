package common;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Where the app writes the pictures it makes (map snapshots, collages, camera shots): a folder of
 * its own in the shared Pictures directory, with one new JPEG file name per picture.
 */
public final class ExportFiles {

    private ExportFiles() {
    }

    /**
     * The folder of that name in the shared Pictures directory, made if missing. The app's
     * FileProvider shares files from there (res/xml/file_paths.xml: Pictures/ under external
     * storage).
     */
    public static File getExportDirectory(String name) {
        File pictures = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        File dir = new File(pictures, name);
        dir.mkdirs();
        return dir;
    }

    /**
     * A file in the folder named by the current time, for example PhotoMap_20240501_100000.jpg; a
     * number is added when a file of that name exists already.
     */
    public static File getExportFile(File directory) {
        String base = directory.getName() + "_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(directory, base + ".jpg");
        for (int i = 2; file.exists(); i++)
            file = new File(directory, base + "_" + i + ".jpg");
        return file;
    }

    /** Other screens name getExportDirectory so. */
    public static File getFolder(String name) {
        return getExportDirectory(name);
    }

    /** Other screens name getExportFile so. */
    public static File createFile(File directory) {
        return getExportFile(directory);
    }

    /** Other screens name getExportFile so. */
    public static File newImageFile(File directory) {
        return getExportFile(directory);
    }
}
