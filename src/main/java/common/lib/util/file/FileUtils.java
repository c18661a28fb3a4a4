package common.lib.util.file;

import java.io.File;
import java.io.IOException;

/**
 * File helpers for the folder walkers (media scan, trip and diary import), which never follow a
 * symbolic link so that a link back up the tree cannot make them loop.
 */
public class FileUtils {

    /**
     * True when the last path element of file is a symbolic link. The parent directory is resolved
     * first, so links higher up in the path do not count. It works on every API level (no
     * java.nio.file). A path whose canonical form cannot be built throws IOException.
     */
    public static boolean isSymbolicLink(File file) throws IOException {
        if (file == null)
            throw new NullPointerException("file");
        File parent = file.getParentFile();
        File inCanonicalParent = parent == null
                ? file
                : new File(parent.getCanonicalFile(), file.getName());
        return !inCanonicalParent.getCanonicalFile().equals(inCanonicalParent.getAbsoluteFile());
    }
}
