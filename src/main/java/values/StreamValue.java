package values;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * An opaque extra value inside a record (ExtendedRecord), kept as the bytes it was read with.
 * Layout: an int length, -1 for no value, then that many bytes.
 */
public class StreamValue {
    private final byte[] bytes;

    public StreamValue(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    /**
     * Reads a value written by write; null when none was written.
     */
    public static StreamValue read(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0)
            return null;
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new StreamValue(bytes);
    }

    public static void write(DataOutputStream out, StreamValue value) throws IOException {
        if (value == null) {
            out.writeInt(-1);
            return;
        }
        out.writeInt(value.bytes.length);
        out.write(value.bytes);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StreamValue && Arrays.equals(bytes, ((StreamValue) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
