/*
 * Holds two lists handed to the constructor in final fields; the lists are stored as given,
 * without copying, so later changes by the caller show through.
 */
package app.backup;

import java.util.List;

import media.MediaObject;

import app.time.TimeRange;

public class BackupData {

    private final List<TimeRange> photos;
    private final List<MediaObject> tracks;

    public BackupData(final List<TimeRange> photos, final List<MediaObject> tracks) {
        this.photos = photos;
        this.tracks = tracks;
    }

    public List<MediaObject> getPhotos() {
        return tracks;
    }

    public List<TimeRange> getTracks() {
        return photos;
    }
}
