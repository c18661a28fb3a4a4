/*
 * Holds a file's URI, MIME type, modification time and name in final fields set once by the
 * package-private constructor. Equality and hashing use all four fields, so equal records work as
 * set or map keys.
 */
package app.files;

import android.net.Uri;

public class FileInfo2 {
    final Uri uri;
    final String mimeType;
    final long lastModified;
    final String name;

    FileInfo2(Uri uri, String mimeType, long lastModified, String name) {
        this.uri = uri;
        this.mimeType = mimeType;
        this.lastModified = lastModified;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getMimeType() {
        return mimeType;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so an instance of any subclass never equals a FileInfo2.
        if (o == null || FileInfo2.class != o.getClass()) return false;

        FileInfo2 that = (FileInfo2) o;

        if (lastModified != that.lastModified) return false;
        // Each field comparison is null-safe: two nulls count as equal, while a null against a
        // non-null does not.
        if (uri != null ? !uri.equals(that.uri) : that.uri != null) return false;
        if (mimeType != null ? !mimeType.equals(that.mimeType) : that.mimeType != null)
            return false;
        return name != null ? name.equals(that.name) : that.name == null;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, with null contributing 0.
        int result = uri != null ? uri.hashCode() : 0;
        result = 31 * result + (mimeType != null ? mimeType.hashCode() : 0);
        // Folds the 64-bit time into an int: for a time of 2^32+5 the high word 1 XOR 0x100000005
        // gives 0x100000004, which casts to 4.
        result = 31 * result + (int) (lastModified ^ (lastModified >>> 32));
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }
}
