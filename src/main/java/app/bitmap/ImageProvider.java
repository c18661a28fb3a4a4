/*
 * Describes an indexed list of media items that callers query by position. getCount() gives the
 * number of positions.
 */
package app.bitmap;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.IOException;

public interface ImageProvider {
    
    Bitmap loadBitmap(int i) throws IOException;
    Uri getUri(int i);
    Integer getMediaType(int i);
    
    int getCount();
}
