/*
 * Decodes rectangular regions of one image at a given sample size on its own background thread.
 * The constructor builds a BitmapRegionDecoder from an SMB share, a Dropbox path or a content URI,
 * then starts the thread. Drawing code calls requestRegion(), which either returns the bitmap
 * already decoded for that exact rect and sample size, or queues the request and returns null. The
 * thread decodes the request, stores the result under the lock and calls postInvalidate() so the
 * view asks again.
 */
package app.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;

import app.account.ClientCache;

import app.smb.SmbCredentials;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import com.dropbox.core.v2.files.FileMetadata;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

/**
 * Runs in its own thread to decode regions of an image asynchronously.
 * 
 * Bitmaps decoded with the BitmapViewRegionDecoder are stored as the next
 * image to be displayed. A call to View.postInvalidate() is made to schedule
 * the decoded image to be displayed.
 */
public class BitmapViewRegionDecoder implements Runnable {
    
    private BitmapRegionDecoder decoder;

    /**
     * Capacity is one. requestRegion() removes any waiting request before offering a new one, so
     * only the newest region gets decoded.
     */
    private final BlockingQueue<RegionRequest> requestQueue = new ArrayBlockingQueue<>(1);
    private final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    
    /**
     * The request that cachedBitmap was decoded for. Both are written together in storeResult(),
     * so pendingRequest is set whenever cachedBitmap is.
     */
    private RegionRequest pendingRequest;
    private Bitmap cachedBitmap = null;
    
    /**
     * Held weakly so this thread does not keep the view alive. Once the reference is cleared, the
     * decode loop ends.
     */
    private final WeakReference<View> viewRef;
    private volatile boolean stopped = false;

    BitmapViewRegionDecoder(View parentView, Uri uri) throws IOException {
        this.viewRef = new WeakReference<>(parentView);

        // The decoder source depends on the URI scheme. Each stream or descriptor is closed in a
        // finally block, whether newInstance returns or throws.
        if (uri.getScheme().equals("smb")) {
            jcifs.CIFSContext auth = SmbCredentials.getAuthentication(parentView.getContext(), uri);
            final SmbFile smbFile = new SmbFile(uri.toString(), auth);
            final InputStream stream = new BufferedInputStream(new SmbFileInputStream(smbFile));
            try {
                decoder = BitmapRegionDecoder.newInstance(stream, false);
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }

        }
        else if (uri.getScheme().equals("dbx")) {
            final com.dropbox.core.v2.DbxClientV2 dbxClient = ClientCache.getClient(uri.getAuthority());

            com.dropbox.core.DbxDownloader<FileMetadata> download = null;
            try {
                download = dbxClient.files().download(uri.getPath());
            } catch (com.dropbox.core.DbxException e) {
                Log.d("BitmapViewRegionDecoder", e.getLocalizedMessage());
                decoder = null;
                // When the download fails, decoder stays null and the constructor returns before
                // the decode thread is started.
                return;
            }
            InputStream stream = new BufferedInputStream(download.getInputStream());
            try {
                decoder = BitmapRegionDecoder.newInstance(stream, false);
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                }
                download.close();
            }
        }
        else {
            final ParcelFileDescriptor parcelFileDescriptor =
                parentView.getContext().getContentResolver().openFileDescriptor(uri, "r");

            try {
                decoder = BitmapRegionDecoder.newInstance(parcelFileDescriptor.getFileDescriptor(), false);
            } finally {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e) {
                }
            }
        }
        
        new Thread(this, "BitmapViewRegionDecoder").start();
    }
    
    private synchronized void storeResult(RegionRequest request, Bitmap bitmap) {
        this.pendingRequest = request;
        this.cachedBitmap = bitmap;
    }
    
    /**
     * @return Returns the most recently decoded bitmap when the bitmap was decoded
     * for the region requested. Otherwise, returns null and asynchronously
     * decode the bitmap for the newly requested region. 
     */
    public synchronized Bitmap requestRegion(Rect rect, int sampleSize) {
        
        // Example: after a decode of (0,0,512,512) at sample size 2, asking again for that same
        // rect and size returns the cached bitmap. Any other rect or size falls through to a new
        // request.
        boolean cachedBitmapValid = cachedBitmap != null &&
                pendingRequest.rect.equals(rect) && pendingRequest.sampleSize == sampleSize;
        
        if (cachedBitmapValid) {
            return cachedBitmap;
        }

        // A bitmap for a different region is recycled right away, so callers must not keep drawing
        // a bitmap returned earlier.
        if (cachedBitmap != null) {
            cachedBitmap.recycle();
            cachedBitmap = null;
        }

        // empty queue
        requestQueue.poll();
        
        // make copy of rect
        requestQueue.offer(new RegionRequest(new Rect(
                rect.left, rect.top, rect.right, rect.bottom), sampleSize));

        return null;
    }

    /**
     * Must be called when the decoder is no longer used.
     */
    void stop() {
        stopped = true;
    }

    @Override
    public void run() {
        
        while (viewRef.get() != null && !stopped) {
            
            RegionRequest request = null;
            try {
                // The poll times out every 100 ms, so stop() or a collected view is noticed even
                // when no request arrives.
                request = requestQueue.poll(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            
            // Poll was not successful, request timeout occured
            if (request == null)
                continue;
            
            // exit here if run() was cancelled by calling stop();
            if (stopped) {
                break;
            }

            Bitmap bitmap = null;
            
            this.decodeOptions.inSampleSize = request.sampleSize;
            
            try {
                bitmap = decoder.decodeRegion(request.rect, this.decodeOptions);

                if (bitmap == null)
                    continue;
                
            } catch (IllegalArgumentException e) {
                // decodeRegion throws IllegalArgumentException for example when the rect lies
                // outside the image. Such a request is skipped without storing anything.
                continue;
            } catch (OutOfMemoryError e) {
                Log.d("BitmapViewRegionDecoder", "Out of memory. " + e.getLocalizedMessage());
                continue;
            }

            // Checked again after the possibly long decode, so nothing is stored or posted once
            // stop() has been called.
            if (stopped) {
                break;
            }

            // Decoding succeeded, store result.
            storeResult(request, bitmap);

            View bitmapView = viewRef.get();
            if (bitmapView != null) {
                // postInvalidate() may be called off the UI thread. The next draw calls
                // requestRegion() and finds the stored bitmap.
                bitmapView.postInvalidate();
            }
        }

        // Cleanup runs on this thread after the loop, so the decoder is recycled only after its
        // last use here.
        requestQueue.clear();
        
        if (this.cachedBitmap != null) {
            this.cachedBitmap.recycle();
            this.cachedBitmap = null;
        }

        if (decoder != null) {
            decoder.recycle();
        }
    }
}
