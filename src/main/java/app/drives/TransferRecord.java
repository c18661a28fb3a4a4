/*
 * Holds an immutable id, URI and timestamp; two records are equal only when all three match,
 * consistent with hashCode.
 */
package app.drives;

import android.net.Uri;

class TransferRecord {
    private final short id;
    private final Uri uri;
    private final long timestamp;

    TransferRecord(short id, Uri uri, long timestamp) {
        this.id = id;
        this.uri = uri;
        this.timestamp = timestamp;
    }

    long getTimestamp() {
        return timestamp;
    }

    short getId() {
        return id;
    }

    Uri getUri() {
        return uri;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        TransferRecord other = ((TransferRecord) obj);
        if (this.id != other.id) {
            return false;
        }
        if (this.timestamp != other.timestamp) {
            return false;
        }
        return this.uri.equals(other.uri);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit timestamp into an int by XOR of its halves, as Long.hashCode does; with
        // id 1 and timestamp 0 the result is 31 * (31 + uri.hashCode()).
        long bits = timestamp;
        int result = id;
        result = 31 * result + uri.hashCode();
        result = 31 * result + (int) (bits ^ (bits >>> 32));
        return result;
    }
}
