package app.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream copying and reading whole streams into memory.
 */
public class StreamBytes {

    private static final int BUFFER_SIZE = 64 * 1024;

    /**
     * Copies until the end of in. With close set, both streams are closed afterwards, also on
     * failure; otherwise both stay open and out is only flushed.
     */
    public static void copy(InputStream in, OutputStream out, boolean close)
            throws IOException {
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
            out.flush();
        } finally {
            if (close) {
                try {
                    in.close();
                } finally {
                    out.close();
                }
            }
        }
    }

    /**
     * Reads the rest of the stream; the stream stays open.
     */
    public static byte[] fromStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out, false);
        return out.toByteArray();
    }

    public static byte[] fromFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return fromStream(in);
        }
    }
}
