package app.filenames;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the plain files whose name ends with the given suffix, for example ".jpg". The case of
 * the name counts.
 */
public class SuffixFilter implements FileFilter {

    private final String suffix;

    public SuffixFilter(String suffix) {
        this.suffix = suffix;
    }

    @Override
    public boolean accept(File file) {
        return file.isFile() && file.getName().endsWith(suffix);
    }
}
