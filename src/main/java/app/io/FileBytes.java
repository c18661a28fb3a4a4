/*
 * Whole-file byte I/O: reads go through StreamBytes.fromFile, and writes go through a single
 * FileOutputStream.
 */
package app.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Whole-file reads and writes.
 */
public class FileBytes {

    public static byte[] read(File file) throws IOException {
        return StreamBytes.fromFile(file);
    }

    /**
     * Creates or replaces the file.
     */
    public static void write(File file, byte[] bytes) throws IOException {
        // Truncates an existing file first; try-with-resources closes the stream even when the
        // write throws.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }
}
