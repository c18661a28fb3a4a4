package app.util;

import android.net.Uri;

import java.util.Iterator;
import java.util.Set;

import app.files.MimeTypes;

/**
 * String helpers for file and folder URIs. Folder URIs end in "/", as the store and the browser
 * keep them.
 */
public class FileUriHelper {

    /**
     * The text after the last dot of the last path segment, without the dot; "" when there is
     * none. A query or fragment is not part of it.
     */
    public static String getExtension(String uri) {
        if (uri == null)
            return "";
        int end = uri.length();
        int query = uri.indexOf('?');
        if (query != -1)
            end = query;
        int fragment = uri.indexOf('#');
        if (fragment != -1 && fragment < end)
            end = fragment;
        String path = uri.substring(0, end);
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot == -1 ? "" : name.substring(dot + 1);
    }

    /**
     * The MIME type for the extension of the URI or file name, or null.
     */
    public static String getMimeType(String uri) {
        return MimeTypes.fromExtension(getExtension(uri));
    }

    /**
     * Replaces the last segment of a "/"-separated path: "/a/b/c.jpg" with "d.jpg" gives
     * "/a/b/d.jpg".
     */
    public static String replaceName(String path, String newName) {
        int i = path.lastIndexOf('/');
        return path.substring(0, i + 1) + newName;
    }

    /**
     * The text before the first ':', or null when there is none.
     */
    public static String getScheme(String uri) {
        int i = uri.indexOf(':');
        return i > 0 ? uri.substring(0, i) : null;
    }

    /**
     * The folder that holds a file or folder URI, as a URI string ending in "/":
     * "file:///a/b/" and "file:///a/b.jpg" both give "file:///a/". Null at the root of the
     * path.
     */
    public static String toFilePath(String uri) {
        String s = uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
        int schemeEnd = s.indexOf(':');
        int pathStart;
        if (s.startsWith("//", schemeEnd + 1)) {
            pathStart = s.indexOf('/', schemeEnd + 3);
            if (pathStart == -1)
                return null;
        } else {
            pathStart = schemeEnd + 1;
        }
        int last = s.lastIndexOf('/');
        if (last < pathStart)
            return null;
        return s.substring(0, last + 1);
    }

    /**
     * The deepest folder that holds all the given URIs, as a URI string ending in "/", or null for
     * an empty set. The URIs are expected to share scheme and authority.
     */
    public static String joinAuthorityUris(Set<Uri> uris) {
        Iterator<Uri> iterator = uris.iterator();
        if (!iterator.hasNext())
            return null;
        String prefix = iterator.next().toString();
        while (iterator.hasNext()) {
            String other = iterator.next().toString();
            int length = Math.min(prefix.length(), other.length());
            int i = 0;
            while (i < length && prefix.charAt(i) == other.charAt(i))
                i++;
            prefix = prefix.substring(0, i);
        }
        return prefix.substring(0, prefix.lastIndexOf('/') + 1);
    }
}
