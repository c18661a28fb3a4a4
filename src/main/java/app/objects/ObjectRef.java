package app.objects;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Arrays;

import app.util.misc.HexCodec;

/**
 * The id of an object within its account, kept as the bytes of the object_id column. The store
 * issues ids from a counter (ObjectStore.nextObjectRef) that starts at a random value.
 */
public class ObjectRef implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final int LENGTH = 16;

    private final byte[] bytes;

    /**
     * A new random id, used to seed the counter.
     */
    public ObjectRef() {
        bytes = new byte[LENGTH];
        new SecureRandom().nextBytes(bytes);
    }

    public ObjectRef(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * The array itself, not a copy; the counter is incremented in place.
     */
    public byte[] getBytes() {
        return bytes;
    }

    public String toHex() {
        return HexCodec.toHex(bytes);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ObjectRef && Arrays.equals(bytes, ((ObjectRef) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return toHex();
    }
}
