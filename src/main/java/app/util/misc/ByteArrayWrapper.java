package app.util.misc;

import java.util.Arrays;

/**
 * A byte array with value equality, for use in sets, lists and as a map key.
 */
public class ByteArrayWrapper {
    private final byte[] bytes;

    public ByteArrayWrapper(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteArrayWrapper && Arrays.equals(bytes, ((ByteArrayWrapper) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
