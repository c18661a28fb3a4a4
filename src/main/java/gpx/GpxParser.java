/*
 * Turns a GPX stream into a list of Track objects by recursive descent with an XmlPullParser.
 * parse2 walks the children of the gpx root. readTrack gathers the name, description and points of
 * a trk, readTrackSegment collects its trkpt elements, and readTrackPoint reads coordinates and
 * child values. Each reader is entered on its START_TAG and returns sitting on the matching
 * END_TAG, which lets the caller's loop move on to the next sibling. Elements it does not
 * recognise are consumed whole by skipElement.
 */
package gpx;

import android.util.Xml;

import com.fasterxml.jackson.databind.util.ISO8601DateFormat;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A simple GPX parser for a GPX file containing one or several tracks.
 */
public class GpxParser {
    /**
     * Returns one Track for each trk child of the root, in document order, and skips every other
     * child. It fails if the first element is not gpx, and one bad point aborts the whole parse.
     */
    public static List<Track> parse2(final InputStream in)
            throws IOException, XmlPullParserException, ParseException {
        final XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser work out the encoding from the stream itself.
        parser.setInput(in, null);
        // nextTag moves to the first element, skipping any whitespace before it.
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "gpx");
        final List<Track> trackList = new ArrayList<>();
        // This loop stops at the gpx END_TAG, because each child has been consumed up to its own
        // END_TAG before next is called again.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("trk")) {
                trackList.add(readTrack(parser));
            } else {
                skipElement(parser);
            }
        }
        return trackList;
    }

    /**
     * Returns the text of a desc element, or null for an empty one, and leaves the parser on the
     * closing tag.
     */
    private static String readDescription(final XmlPullParser parser)
            throws XmlPullParserException, IOException {
        String description = null;
        parser.require(XmlPullParser.START_TAG, null, "desc");
        if (parser.next() == XmlPullParser.TEXT) {
            description = parser.getText();
            // After the text, nextTag must land on the closing tag; the require that follows fails
            // if the element held anything else.
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, null, "desc");
        return description;
    }

    /**
     * Uses the same pattern as readDescription but parses the text as a number. "123" yields a
     * Long and "12.5" a Double, so callers get only a Number; non-numeric text throws
     * ParseException.
     */
    private static Number readElevation(final XmlPullParser parser)
            throws XmlPullParserException, IOException, ParseException {
        Number elevation = null;
        parser.require(XmlPullParser.START_TAG, null, "ele");
        if (parser.next() == XmlPullParser.TEXT) {
            elevation = GpxFormats.elevationFormat.parse(parser.getText());
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, null, "ele");
        return elevation;
    }

    private static String readName(final XmlPullParser parser)
            throws XmlPullParserException, IOException {
        String name = null;
        parser.require(XmlPullParser.START_TAG, null, "name");
        if (parser.next() == XmlPullParser.TEXT) {
            name = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, null, "name");
        return name;
    }

    /**
     * Parses speed text exactly as readElevation parses elevation, returning null when the element
     * is empty.
     */
    private static Number readSpeed(final XmlPullParser parser)
            throws XmlPullParserException, IOException, ParseException {
        Number speed = null;
        parser.require(XmlPullParser.START_TAG, null, "speed");
        if (parser.next() == XmlPullParser.TEXT) {
            speed = GpxFormats.speedFormat.parse(parser.getText());
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, null, "speed");
        return speed;
    }

    /**
     * Parses the text with Jackson's ISO8601DateFormat, using a new instance on each call; an
     * empty element yields null.
     */
    private static Date readTime(final XmlPullParser parser)
            throws IOException, ParseException, XmlPullParserException {
        Date time = null;
        parser.require(XmlPullParser.START_TAG, null, "time");
        if (parser.next() == XmlPullParser.TEXT) {
            time = new ISO8601DateFormat().parse(parser.getText());
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, null, "time");
        return time;
    }

    /**
     * Reads one trk element. The points of all its trkseg children are joined into one list, so
     * segment boundaries are lost. A repeated name or desc keeps the last value, and both stay
     * null when absent.
     */
    private static Track readTrack(final XmlPullParser parser)
            throws IOException, ParseException, XmlPullParserException {
        String name = null;
        String description = null;
        final List<TrackPoint> points = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            switch (parser.getName()) {
                case "name":
                    name = readName(parser);
                    break;
                case "desc":
                    description = readDescription(parser);
                    break;
                case "trkseg":
                    points.addAll(readTrackSegment(parser));
                    break;
                default:
                    skipElement(parser);
                    break;
            }
        }
        return new Track(name, description, points);
    }

    /**
     * Reads lat and lon while the parser is still on the trkpt START_TAG, before the child loop
     * moves it away from the attributes.
     */
    private static TrackPoint readTrackPoint(final XmlPullParser parser)
            throws IOException, ParseException, XmlPullParserException {
        final Number latitude = GpxFormats.coordinateFormat
                .parse(parser.getAttributeValue(null, "lat"));
        final Number longitude = GpxFormats.coordinateFormat
                .parse(parser.getAttributeValue(null, "lon"));
        Number altitude = null;
        Number speed = null;
        Date time = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            switch (parser.getName()) {
                case "ele":
                    altitude = readElevation(parser);
                    break;
                case "speed":
                    speed = readSpeed(parser);
                    break;
                case "time":
                    time = readTime(parser);
                    break;
                default:
                    skipElement(parser);
                    break;
            }
        }
        // A point with no time, or an empty one, is rejected, and the exception ends the whole
        // parse.
        if (time == null) {
            throw new IOException("Missing time.");
        }
        // The ele value becomes the elevation; speed stays null when the point has no speed
        // element.
        return new gpx.TrackPoint(latitude, longitude, time, altitude, speed);
    }

    /**
     * Collects the trkpt children of one trkseg in order and skips any other child, such as
     * extensions.
     */
    private static List<TrackPoint> readTrackSegment(final XmlPullParser parser)
            throws IOException, ParseException, XmlPullParserException {
        final List<TrackPoint> points = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("trkpt")) {
                points.add(readTrackPoint(parser));
            } else {
                skipElement(parser);
            }
        }
        return points;
    }

    /**
     * Consumes the current element and everything inside it by counting depth. For <a><b/></a>
     * entered on <a>, depth goes 1, then 2 at <b>, 1 at </b> and 0 at </a>. The parser is left on
     * </a>, as the callers' loops expect.
     */
    private static void skipElement(final XmlPullParser parser) throws IOException,
            XmlPullParserException {
        // Depth counting starts from 1 only if the parser is on an opening tag.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            // Text and other events leave the depth unchanged.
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
