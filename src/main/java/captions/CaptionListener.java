package captions;

import android.net.Uri;

/**
 * Receives the caption GeoTagReader.readCaption read from a photo, on the reading thread.
 */
public interface CaptionListener {

    /**
     * @param caption the IPTC caption of the file, or null when it has none
     */
    void onCaption(Uri uri, String caption);
}
