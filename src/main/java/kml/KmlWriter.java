/*
 * Streams KML text to a PrintWriter that must be set first. Each method prints only its own
 * fragment, so calls must follow this order: writeHeader, then startTrack, writePoint for each
 * point and endTrack for each track, then endDocument.
 */
package kml;

import java.io.PrintWriter;

import app.track.TrackPoint;

public class KmlWriter {
    private PrintWriter writer;

    /**
     * Splits any "]]>" in the text across two CDATA sections so it cannot end the section early.
     * For example, a]]>b becomes <![CDATA[a]]]]><![CDATA[>b]]>.
     */
    private static String cdata(String name) {
        return "<![CDATA[" + name.replaceAll("]]>", "]]]]><![CDATA[>") + "]]>";
    }

    public void setWriter(PrintWriter writer) {
        this.writer = writer;
    }

    public void startTrack() {
        writer.println("<Placemark>");
        writer.println("<gx:Track>");
        writer.println("<altitudeMode>absolute</altitudeMode>");
    }

    public void endTrack() {
        writer.println("</gx:Track>");
        writer.println("</Placemark>");
    }

    public void endDocument() {
        writer.println("</Document>");
        writer.println("</kml>");
    }

    public void writeHeader(String title, String description) {
        writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        writer.println("<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">");
        writer.println("<Document>");
        writer.println("<name>" + cdata(title) + "</name>");
        writer.println("<description>" + cdata(description) + "</description>");
    }

    public void writePoint(TrackPoint point) {
        // when is printed before coord for every point, matching the index pairing KmlParser uses
        // when reading them back.
        writer.println("<when>" + KmlFormats.isoFormatMillis.format(Long.valueOf(point.getTime())) + "</when>");
        writer.println(
            "<gx:coord>" + KmlFormats.coordFormat.format(point.getLongitude()) +
                " " + KmlFormats.coordFormat.format(point.getLatitude()) +
                (point.getAltitude() == null ? "" : " " + KmlFormats.decimalFormat.format(point.getAltitude())) +
                "</gx:coord>"
        );
    }
}
