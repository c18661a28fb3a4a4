/*
 * Exposes a fixed array of URIs as an ImageProvider, classifying each one by the MIME type of its
 * file extension.
 */
package app.bitmap;

import android.graphics.Bitmap;
import android.net.Uri;

import app.files.MimeTypes;

import app.util.FileUriHelper;

import java.io.IOException;

public class UriImageProvider implements ImageProvider {

    private final Uri[] uris;
    
    public UriImageProvider(Uri[] uris) {
        this.uris = uris;
    }
    
    @Override
    public Uri getUri(int i) {
        return uris[i];
    }
    
    /**
     * Returns 1 when the MIME type contains "image" and 2 when it contains "video". It returns 0
     * when the type has neither, or when the extension maps to no type.
     */
    @Override
    public Integer getMediaType(int i) {
        final String mimeType = MimeTypes.fromExtension(FileUriHelper.getExtension(getUri(i).toString()));
        if (mimeType == null)
            return 0;
        
        if (mimeType.contains("image")) {
            return 1;
        } else if (mimeType.contains("video")) {
            return 2;
        } else {
            return 0;
        }
    }
    
    @Override
    public int getCount() {
        return uris.length;
    }

    @Override
    public Bitmap loadBitmap(int index) throws IOException {
        return null;
    }
}
