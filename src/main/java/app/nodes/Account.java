package app.nodes;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import app.util.misc.HexCodec;

/**
 * The node that owns objects in the store, kept as the bytes of the node_id column.
 */
public class Account implements Serializable {
    private static final long serialVersionUID = 1L;

    private final byte[] bytes;

    /**
     * The string form of an account is its UTF-8 bytes.
     */
    public Account(String name) {
        this(name.getBytes(StandardCharsets.UTF_8));
    }

    public Account(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public String toHex() {
        return HexCodec.toHex(bytes);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Account && Arrays.equals(bytes, ((Account) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
