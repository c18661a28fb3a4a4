/*
 * Decodes images from DocumentFile sources into bitmaps sized for a requested width and height, on
 * a fixed-size thread pool owned by each loader. load() picks the path: LocalFile and
 * SafDocumentFile are decoded from a file descriptor, and the target shrinks after each
 * OutOfMemoryError. Other files are read as a stream twice, first for bounds only, then sampled
 * and scaled. Both paths report through ImageCallback.onImageUpdated with the requested width and
 * height, passing a null bitmap on failure, and check isActive() so cancelled work is dropped.
 */
package app.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.ParcelFileDescriptor;

import app.files.DocumentFile;
import app.files.LocalFile;
import app.files.SafDocumentFile;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import threads.NamedThreadFactory;

public class BitmapLoader {

    private ExecutorService executor = null;

    /**
     * Each loader gets its own pool of numThreads worker threads. Tasks run in parallel, so
     * callbacks can arrive on any of these threads.
     */
    public BitmapLoader(int numThreads) {
        executor = Executors.newFixedThreadPool(numThreads, new NamedThreadFactory("ParallelBitmapLoader"));
    }

    /**
     * Runs on a pool thread. It returns without calling back as soon as the callback is inactive,
     * and checks this again after opening and after the bounds pass.
     */
    private static void decodeSampled(ImageCallback callback, DocumentFile file, final int reqWidth, final int reqHeight) {

        if (!callback.isActive()) {
            return;
        }

        BufferedInputStream inputStream;

        try {
            inputStream = new BufferedInputStream(file.openInputStream());
        } catch (IOException e) {
            callback.onImageUpdated(reqWidth, reqHeight, null);
            return;
        }

        // Marks the start so the bounds-only pass can be undone with reset(). If that pass reads
        // more than 65536 bytes, the mark is lost, reset() throws, and the stream is reopened
        // instead.
        inputStream.mark(65536);

        if (!callback.isActive()) {
            try {
                inputStream.close();
            } catch (IOException e) {
            }
            return;
        }

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, options);

        boolean inputStreamResetSuccess = true;
        try {
            inputStream.reset();
        } catch (IOException e) {
            // If the input stream could not be reset, close stream and reopen
            // it.
            inputStreamResetSuccess = false;
        }

        if (!inputStreamResetSuccess) {
            try {
                inputStream.close();
            } catch (IOException e) {
            }
            try {
                inputStream = new BufferedInputStream(file.openInputStream());
            } catch (IOException e) {
                callback.onImageUpdated(reqWidth, reqHeight, null);
                return;
            }
        }

        if (!callback.isActive()) {
            try {
                inputStream.close();
            } catch (IOException e) {
            }
            return;
        }

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // The options still hold the image bounds from the first pass, which computeInSampleSize
        // uses to set the sample size for the real decode.
        BitmapUtils.computeInSampleSize(options, reqWidth, reqHeight, false);
        Bitmap unscaledBitmap = BitmapFactory.decodeStream(inputStream, null, options);

        // Scale down bitmap
        Bitmap scaledBitmap = null;
        if (unscaledBitmap != null) {
            scaledBitmap = BitmapUtils.scaleBitmapToFit(unscaledBitmap, reqWidth, reqHeight);
            // scaleBitmapToFit can return the same object it was given. Recycling the source only
            // when it is a different object keeps the bitmap passed to the callback usable.
            if (unscaledBitmap != scaledBitmap) {
                unscaledBitmap.recycle();
            }
        }

        try {
            inputStream.close();
        } catch (IOException e) {
        }

        callback.onImageUpdated(reqWidth, reqHeight, scaledBitmap);
    }
    
    private void decodeWithDescriptor(final DocumentFile file, final int width, final int height, final ImageCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!callback.isActive()) {
                    return; // Canceled
                }
                
                final ParcelFileDescriptor parcelFileDescriptor;
                
                try {
                    parcelFileDescriptor = file.openFileDescriptor();
                } catch (IOException e) {
                    callback.onImageUpdated(width, height, null);
                    return;
                }
                
                int sampleSize = 1;
                Bitmap decodedBitmap = null;
                
                // Retry with a smaller target size until decoding fits into memory
                do {
                    // The target is divided by 1, then 2, then 3, and so on. For a 1200x900
                    // request the attempts are 1200x900, 600x450, 400x300, until a decode succeeds
                    // without running out of memory.
                    final int scaledWidth = width / sampleSize;
                    final int scaledHeight = height / sampleSize;
                    
                    try {
                        decodedBitmap = BitmapUtils.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor(), scaledWidth, scaledHeight);
                    } catch (OutOfMemoryError e) {
                        sampleSize++;
                        continue;
                    }
                    
                    break;
                } while (true);
                
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e) {
                }
                
                callback.onImageUpdated(width, height, decodedBitmap);
            }
        });
    }
    
    private void submitDecode(final DocumentFile dxFile, final int width, final int height, final ImageCallback callback) {
        executor.execute(() -> decodeSampled(callback, dxFile, width, height));
    }

    /**
     * Returns once the work is queued. The decode and the callback happen later on a pool thread.
     */
    public void load(DocumentFile file, final int width, final int height, final ImageCallback callback) {
        if (file instanceof LocalFile || file instanceof SafDocumentFile) {
            decodeWithDescriptor(file, width, height, callback);
        } else {
            submitDecode(file, width, height, callback);
        }
    }
}
