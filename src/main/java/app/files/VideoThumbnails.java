package app.files;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

/**
 * Preview frames of local video files.
 */
public class VideoThumbnails {

    /**
     * A frame of the video, scaled down to fit width x height with its aspect ratio kept. Returns
     * null when the file cannot be read or has no frame.
     */
    public static Bitmap fromFile(Context context, File file, int width, int height) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap frame;
        try {
            retriever.setDataSource(context, Uri.fromFile(file));
            frame = retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // nothing left to free
            }
        }
        if (frame == null)
            return null;
        float scale = Math.min((float) width / frame.getWidth(),
                (float) height / frame.getHeight());
        if (scale >= 1)
            return frame;
        int scaledWidth = Math.max(1, Math.round(frame.getWidth() * scale));
        int scaledHeight = Math.max(1, Math.round(frame.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(frame, scaledWidth, scaledHeight, true);
        if (scaled != frame)
            frame.recycle();
        return scaled;
    }
}
