/*
 * Writes a list of track points to a content URI as GPX or KML on a new background thread, and
 * checks or requests location permissions. Each export opens the URI through the activity's
 * content resolver. It streams the header, the track, every point and the closing elements through
 * a format writer, then reports through the ExportListener: onError for a failed write or close,
 * otherwise onSuccess. Listener calls run on the worker thread, so any UI work in them must be
 * posted to the main thread. The permission helpers list the missing location permissions and
 * request them under one request code.
 */
package app.track;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import gpx.GpxWriter;
import kml.KmlWriter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class TrackExporter
{

    public static void exportGpx(final Activity activity, final Uri uri, final List<TrackPoint> points, final ExportListener listener)
    {
        // Runs off the calling thread; start() returns at once and the result arrives later
        // through the listener.
        new Thread("ExportGPX")
        {
            @Override
            public void run()
            {
                /**
                 * All I/O is wrapped with try/catch, and the stream is closed afterwards.
                 */
                boolean success;
                OutputStream fileStream = null;
                try
                {
                    // If the URI cannot be opened, openOutputStream throws FileNotFoundException,
                    // an IOException, which reaches the catch below.
                    fileStream = new BufferedOutputStream(activity.getContentResolver().openOutputStream(uri));
                    // The PrintWriter adds a second buffer over fileStream; closing the writer
                    // closes the whole chain down to the content stream.
                    PrintWriter writer = new PrintWriter(new BufferedOutputStream(fileStream));
                    GpxWriter gpxWriter = new GpxWriter();
                    gpxWriter.setWriter(writer);
                    // The order matters: header, track start, segment start, the points, then
                    // segment end, track end and document end, giving one track with a single
                    // segment.
                    gpxWriter.writeHeader();
                    gpxWriter.writeTrackStart();
                    gpxWriter.writeSegmentStart();

                    for (TrackPoint point : points)
                    {
                        gpxWriter.writePoint(point);
                    }

                    gpxWriter.writeSegmentEnd();
                    gpxWriter.writeTrackEnd();
                    gpxWriter.writeGpxEnd();
                    // PrintWriter hides I/O errors, so checkError after close is the only sign of
                    // a failed write; it is turned into an IOException to reuse the error path.
                    writer.close();
                    if (writer.checkError())
                    {
                        throw new IOException("Writing the GPX file failed");
                    }

                    success = true;
                } catch (IOException ex)
                {
                    listener.onError(ex);
                    success = false;
                }
                // Closes the stream even when the try block failed partway, for example before
                // writer.close was reached.
                if (fileStream != null)
                {
                    try
                    {
                        fileStream.close();
                    }
                    catch (IOException ex)
                    {
                        // A close error counts only if nothing failed before, so the listener
                        // never receives two onError calls.
                        if (success)
                        {
                            success = false;
                            listener.onError(ex);
                        }
                    }
                }

                // onSuccess is called only after both writing and closing succeeded.
                if (success)
                {
                    listener.onSuccess();
                }
            }
        }.start();
    }

    /**
     * Same flow and error rules as exportGpx, using a KML writer.
     */
    public static void exportKml(final Activity activity, final Uri uri, final List<TrackPoint> points, final ExportListener listener)
    {
        new Thread("ExportKML")
        {
            @Override
            public void run()
            {
                /**
                 * All I/O is wrapped with try/catch, and the stream is closed afterwards.
                 */
                boolean success;
                OutputStream fileStream = null;
                try
                {
                    fileStream = new BufferedOutputStream(activity.getContentResolver().openOutputStream(uri));
                    PrintWriter writer = new PrintWriter(new BufferedOutputStream(fileStream));
                    KmlWriter kmlWriter = new KmlWriter();
                    kmlWriter.setWriter(writer);
                    ;kmlWriter.writeHeader("PhotoMap", "");
                    // The points go between startTrack and endTrack, and endDocument then closes
                    // the document.
                    kmlWriter.startTrack();

                    for (TrackPoint point : points)
                    {
                        kmlWriter.writePoint(point);
                    }

                    kmlWriter.endTrack();
                    kmlWriter.endDocument();
                    writer.close();
                    // Same checkError test as in the GPX path.
                    if (writer.checkError())
                    {
                        throw new IOException("Writing the KML file failed");
                    }

                    success = true;
                } catch (IOException ex)
                {
                    listener.onError(ex);
                    success = false;
                }
                if (fileStream != null)
                {
                    try
                    {
                        fileStream.close();
                    }
                    catch (IOException ex)
                    {
                        // As in the GPX path, a close error is reported only when no earlier error
                        // was reported.
                        if (success)
                        {
                            success = false;
                            listener.onError(ex);
                        }
                    }
                }

                if (success)
                {
                    listener.onSuccess();
                }
            }
        }.start();
    }

    /**
     * Returns an empty list when everything is granted. Fine location is always checked;
     * background location is checked only on API 29 and up.
     */
    public static List<String> getMissingPermissions(Context context)
    {
        List<String> missingPermissions = new ArrayList<>();
        int permission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            // Android Q (API level 29) and above needs this permission too
            permission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }
        }

        return missingPermissions;
    }

    /**
     * Requests only the missing permissions and does nothing if none are missing; the answer
     * arrives in the activity's permission-result callback with PERMISSION_LOCATION as the request
     * code.
     */
    public static void requestLocationPermissions(Activity activity)
    {
        List<String> permissions = getMissingPermissions(activity);
        if (!permissions.isEmpty())
        {
            ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), PERMISSION_LOCATION);
        }
    }

    /**
     * Request code passed to requestPermissions and handed back with the result.
     */
    private static final int PERMISSION_LOCATION = 9463;
}
