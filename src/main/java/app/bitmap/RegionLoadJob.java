/*
 * Keeps one bitmap of a file at the size most recently requested, decoding it through a
 * three-thread BitmapLoader shared by all jobs. setRequestedSize() starts a load only when none is
 * running and the current bitmap is too small. onImageUpdated() passes each result to the listener
 * and, if the request grew in the meantime, chains another load. As a result, at most one load per
 * job runs at a time.
 */
package app.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import app.files.DocumentFile;
import app.files.FileTransfer;

import java.io.IOException;

class RegionLoadJob implements ImageCallback {

    private final ImageCallback listener;
    private static final BitmapLoader LOADER = new BitmapLoader(3);

    private DocumentFile source;
    private boolean loading = false;
    
    private int requestedWidth = 0;
    private int requestedHeight = 0;
    
    private int decodedWidth = 0;
    private int decodedHeight = 0;
    
    private volatile Bitmap bitmap = null;
    private volatile boolean cancelled = false;
    
    RegionLoadJob(Context context, Uri uri, ImageCallback listener) throws IOException {
        this.listener = listener;
        
        this.source = FileTransfer.fromUri(context, uri);
    }
    
    /**
     * Returns false when the request fits within the last decode, or when the bitmap fell short of
     * the decoded size in both axes; a 500x300 image in an 800x600 box, for instance, cannot grow.
     * Example: decoded 800x600, bitmap 800x450, request 1000x600. The bitmap width reaches 800,
     * the heights match, and 450 != 600, so the method returns true.
     */
    private boolean needsDecode() {
        if (requestedWidth <= decodedWidth && requestedHeight <= decodedHeight) {
            return false;
        }
        else if (bitmap.getWidth() >= decodedWidth || bitmap.getHeight() >= decodedHeight) {
            if (decodedWidth == requestedWidth) {
                return bitmap.getWidth() != decodedWidth;
            }
            else if (decodedHeight == requestedHeight) {
                return bitmap.getHeight() != decodedHeight;
            }
            else {
                return true;
            }
        }
        else {
            return false;
        }
    }

    @Override
    public synchronized void onImageUpdated(int reqWidth, int reqHeight, final Bitmap bitmap) {
        if (cancelled) {
            return;
        }
        
        decodedWidth = reqWidth;
        decodedHeight = reqHeight;
        this.bitmap = bitmap;
        
        listener.onImageUpdated(decodedWidth, decodedHeight, this.bitmap);

        if (bitmap == null || !needsDecode()) {
            loading = false;
            return;
        }
        
        // Start new decode job with pending target size
        LOADER.load(source, requestedWidth, requestedHeight, this);
    }

    @Override
    public boolean isActive() {
        return !cancelled;
    }
    
    Bitmap getBitmap() {
        return bitmap;
    }
    
    /**
     * Cancel loading.
     */
    synchronized void cancel() {
        // Because the flag is volatile, isActive() makes loader threads stop early, and any later
        // results are ignored.
        cancelled = true;
        
        if (bitmap != null) {
            bitmap.recycle();
        }
    }
    
    /**
     * May start loading a bitmap of the requested size.
     */
    public synchronized void setRequestedSize(int requestedWidth, int requestedHeight) {
        if (cancelled) {
            return;
        }
        
        this.requestedWidth = requestedWidth;
        this.requestedHeight = requestedHeight;
        
        if (loading) {
            return;
        }
        else if (bitmap != null && !needsDecode()) {
            return;
        }
        
        loading = true;
        LOADER.load(source, this.requestedWidth, this.requestedHeight, this);
    }
}
