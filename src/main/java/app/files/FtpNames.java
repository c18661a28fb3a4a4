package app.files;

import android.net.Uri;

/**
 * Turns names into URI text and back. encode escapes every character outside the unreserved
 * set, "/" included, so the result can go into appendEncodedPath or encodedAuthority as one
 * segment.
 */
public class FtpNames {

    public static String encode(String name) {
        return Uri.encode(name);
    }

    /**
     * The readable form of a stored name or path segment.
     */
    public static String displayName(String name) {
        return Uri.decode(name);
    }
}
