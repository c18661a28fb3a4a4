/*
 * Reads a KML stream into tracks with a pull parser, descending from kml through Document and
 * Placemark into Track, where when and coord children become points. Each reader starts on its
 * element's start tag and returns on the matching end tag. skip consumes the whole subtree of any
 * element not handled. Tracks from every Document and Placemark are flattened into one list in
 * document order.
 */
package kml;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class KmlParser {
    public static List<Track> parse(InputStream stream) throws IOException, XmlPullParserException, ParseException {
        List<Track> allTracks = new ArrayList<>();
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser pick the encoding from the stream itself.
        parser.setInput(stream, null);
        parser.nextTag();
        // A root other than kml throws XmlPullParserException before anything is read.
        parser.require(XmlPullParser.START_TAG, null, "kml");
        // The loop ends on the kml end tag. Text and whitespace events are passed over without
        // skip, because skip requires a start tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String name = parser.getName();
            if (name.equals("Document"))
                allTracks.addAll(readPlacemarks(parser));
            else
                skip(parser);
        }
        return allTracks;
    }

    private static String readAltitudeMode(XmlPullParser parser) throws XmlPullParserException, IOException {
        String altitudeMode = null;
        parser.require(XmlPullParser.START_TAG, null, "altitudeMode");
        // An empty element yields null. readTrack calls this only to move past the element and
        // drops the value.
        if (parser.next() == XmlPullParser.TEXT) {
            altitudeMode = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, null, "altitudeMode");
        return altitudeMode;
    }

    /**
     * Other Document children, such as the name and description KmlWriter writes, are skipped.
     */
    private static List<Track> readPlacemarks(XmlPullParser parser) throws IOException, ParseException, XmlPullParserException {
        List<Track> tracks = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String name = parser.getName();
            if ("Placemark".equals(name))
                tracks.addAll(readTracks(parser));
            else
                skip(parser);
        }
        return tracks;
    }

    private static List<Track> readTracks(XmlPullParser parser) throws IOException, ParseException, XmlPullParserException {
        List<Track> tracks = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String name = parser.getName();
            if ("Track".equals(name))
                tracks.add(readTrack(parser));
            else
                skip(parser);
        }
        return tracks;
    }

    /**
     * The nth coord gets the nth when. A coord with no matching when gets a null time.
     */
    private static Track readTrack(XmlPullParser parser) throws IOException, ParseException, XmlPullParserException {
        List<TrackPoint> points = new ArrayList<>();
        List<Date> whens = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String name = parser.getName();
            switch (name) {
                case "when":
                    whens.add(readWhen(parser));
                    break;
                // Example: with whens t0 and t1 read before three coords, the coords get t0, t1
                // and null. A coord that appears before any when also gets null.
                case "coord":
                    // The nth timestamp belongs to the nth coordinate.
                    Date when = points.size() < whens.size() ? whens.get(points.size()) : null;
                    TrackPoint point = readCoord(when, parser);
                    points.add(point);
                    break;
                case "altitudeMode":
                    readAltitudeMode(parser);
                    break;
                default:
                    skip(parser);
            }
        }
        // A Track with no coord children yields a Track with an empty point list.
        return new Track(points);
    }

    /**
     * Text is longitude, latitude and optional altitude split on single spaces. For example, "13.4
     * 52.5 34" gives altitude 34, while "13.4 52.5" leaves altitude null. Doubled spaces produce
     * an empty part, which parse rejects with ParseException. An empty coord returns a point whose
     * three numbers are all null.
     */
    private static TrackPoint readCoord(Date when, XmlPullParser parser) throws IOException, ParseException, XmlPullParserException {
        Number altitude = null, latitude = null, longitude = null;
        parser.require(XmlPullParser.START_TAG, null, "coord");
        if (parser.next() == XmlPullParser.TEXT) {
            String coords = parser.getText();
            String[] coordParts = coords.split(" ");
            longitude = KmlFormats.coordFormat.parse(coordParts[0]);
            latitude = KmlFormats.coordFormat.parse(coordParts[1]);
            altitude = coordParts.length > 2 ? KmlFormats.decimalFormat.parse(coordParts[2]) : null;
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, null, "coord");
        return new TrackPoint(latitude, longitude, when, altitude);
    }

    private static Date readWhen(XmlPullParser parser) throws IOException, ParseException, XmlPullParserException {
        Date when = null;
        parser.require(XmlPullParser.START_TAG, null, "when");
        if (parser.next() == XmlPullParser.TEXT) {
            String whenStr = parser.getText();
            // Text containing a dot uses the millisecond pattern and otherwise the seconds-only
            // one. Both expect a literal Z, so a numeric offset in its place throws
            // ParseException.
            when = (whenStr.indexOf('.') >= 0 ? KmlFormats.isoFormatMillis : KmlFormats.isoFormat).parse(whenStr);
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, null, "when");
        return when;
    }

    /**
     * Must start on a start tag and counts depth until the matching end tag is consumed. For
     * <a><b/></a> the depth goes 1, 2, 1, 0, leaving the parser on </a>.
     */
    private static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
