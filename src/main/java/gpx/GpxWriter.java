/*
 * Writes GPX 1.1 text to the PrintWriter given to setWriter, which must be called before any write
 * method. A caller builds a document by calling writeHeader, then for each track writeTrackStart,
 * writeSegmentStart, writePoint for each point, writeSegmentEnd and writeTrackEnd, and finally
 * writeGpxEnd. The class checks no nesting, so that order is the caller's job. It writes
 * app.track.TrackPoint values, not the gpx.TrackPoint the parser builds.
 */
package gpx;

import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.Date;

import app.track.TrackPoint;

/**
 * Writes a GPX file.
 */
public class GpxWriter {
    private PrintWriter writer;

    /**
     * Sets the writer.
     */
    public void setWriter(final PrintWriter writer) {
        this.writer = writer;
    }

    /**
     * Writes the end of the GPX file.
     */
    public void writeGpxEnd() {
        writer.println("</gpx>");
    }

    /**
     * Writes GPX file header.
     */
    public void writeHeader() {
        // The declared encoding is the platform default charset, so the PrintWriter must encode
        // with that same charset for the declaration to hold.
        final String charset = Charset.defaultCharset().name();
        writer.format("<?xml version=\"1.0\" encoding=\"%s\" standalone=\"yes\"?>\n", charset);
        writer.println("<?xml-stylesheet type=\"text/xsl\" href=\"details.xsl\"?>");
        writer.println("<gpx");
        writer.println(" version=\"1.1\"");
        writer.println(" creator=\"PhotoMap for Android\"");
        writer.println(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
        writer.println(" xmlns=\"http://www.topografix.com/GPX/1/1\"");
        writer.print(" xmlns:topografix=\"http://www.topografix.com/GPX/Private/TopoGrafix/0/1\"");
        writer.print(" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 ");
        writer.print("http://www.topografix.com/GPX/1/1/gpx.xsd ");
        writer.print("http://www.topografix.com/GPX/Private/TopoGrafix/0/1 ");
        writer.println("http://www.topografix.com/GPX/Private/TopoGrafix/0/1/topografix.xsd\">");
    }

    /**
     * Writes a track point.
     */
    public void writePoint(final TrackPoint trackPoint) {
        // Coordinates are rounded to six fraction digits, so 48.1234567 is written as 48.123457.
        writer.print("<trkpt lat=\"" + GpxFormats.coordinateFormat.format(trackPoint.getLatitude()) +
                "\" lon=\"" + GpxFormats.coordinateFormat.format(trackPoint.getLongitude()) + "\">");
        // getTime is taken as epoch milliseconds and formatted in UTC.
        writer.print("<time>" +
                GpxFormats.timeFormat.format(new Date(trackPoint.getTime())) + "</time>");
        // ele is left out when the altitude is null, and speed is never written.
        if (trackPoint.getAltitude() != null) {
            writer.print("<ele>" +
                    GpxFormats.elevationFormat.format(trackPoint.getAltitude()) + "</ele>");
        }
        writer.println("</trkpt>");
    }

    /**
     * Writes the end of a track segment.
     */
    public void writeSegmentEnd() {
        writer.println("</trkseg>");
    }

    /**
     * Writes the start of a track segment.
     */
    public void writeSegmentStart() {
        writer.println("<trkseg>");
    }

    /**
     * Writes the end of a track.
     */
    public void writeTrackEnd() {
        writer.println("</trk>");
    }

    /**
     * Writes the start of a track.
     */
    public void writeTrackStart() {
        writer.println("<trk>");
    }
}
