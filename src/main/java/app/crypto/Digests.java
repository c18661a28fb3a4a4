package app.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Fixed-length digests of byte strings, used where ids are too long for a file name.
 */
public final class Digests {

    private Digests() {
    }

    /** The SHA-1 digest (20 bytes) of data. */
    public static byte[] digest(byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-1").digest(data);
    }
}
