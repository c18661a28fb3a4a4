/*
 * Pulls a capture date, a position and an EXIF orientation out of metadata parsed by the
 * metadata-extractor library. extractDate and extractGeoLocation work on an already parsed
 * Metadata object, while readOrientation and readGeoLocation parse a stream first and rethrow any
 * parsing failure as IOException. Each lookup walks directories of one type after another in a
 * fixed order and returns the first usable value, or null when none is found.
 */
package app.format;

import geo.GeoPoint;

import com.drew.imaging.ImageMetadataReader;
import com.drew.lang.GeoLocation;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.GpsDirectory;
import com.drew.metadata.mp4.Mp4Directory;
import com.drew.metadata.mov.QuickTimeDirectory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.TimeZone;

public class ImageMetadata
{
    /**
     * The first non-null date wins, in this order: SubIFD, then IFD0, then Mp4Directory, then
     * QuickTimeDirectory. Returns null if none has a date.
     */
    public static Date extractDate(Metadata metadata, TimeZone userTimeZone)
    {
        // Within each SubIFD directory the original date is tried before the digitized one, and a
        // later SubIFD directory is consulted only when an earlier one has neither.
        for (ExifSubIFDDirectory directory :
                metadata.getDirectoriesOfType(ExifSubIFDDirectory.class))
        {
            // original date/time
            Date date = directory.getDate(36867, userTimeZone);
            if (date != null)
                return date;

            // digitized date/time
            date = directory.getDate(36868, userTimeZone);
            if (date != null)
                return date;
        }

        for (ExifIFD0Directory directory :
                metadata.getDirectoriesOfType(ExifIFD0Directory.class))
        {
            // date/time
            Date date = directory.getDate(306, userTimeZone);
            if (date != null)
                return date;
        }

        for (Mp4Directory directory :
                metadata.getDirectoriesOfType(Mp4Directory.class))
        {
            // creation time, then modification time
            Date date = directory.getDate(256, userTimeZone);
            if (date != null)
                return date;

            date = directory.getDate(257, userTimeZone);
            if (date != null)
                return date;
        }

        // This loop reads the same two tag numbers as the Mp4 loop, so files whose only dates sit
        // in QuickTime directories still yield one.
        for (QuickTimeDirectory directory :
                metadata.getDirectoriesOfType(QuickTimeDirectory.class))
        {
            // creation time, then modification time
            Date date = directory.getDate(256, userTimeZone);
            if (date != null)
                return date;

            date = directory.getDate(257, userTimeZone);
            if (date != null)
                return date;
        }

        return null;
    }

    /**
     * GPS directories are tried first. The Mp4Directory fallback is used only when both of its
     * coordinates are present. Returns null otherwise.
     */
    public static GeoPoint extractGeoLocation(Metadata metadata)
    {
        for (GpsDirectory directory :
                metadata.getDirectoriesOfType(GpsDirectory.class))
        {
            // The first GPS directory whose getGeoLocation is non-null wins; any later GPS
            // directories are not examined.
            GeoLocation location = directory.getGeoLocation();
            if (location != null)
                return new GeoPoint(location.getLatitude(), location.getLongitude());
        }

        for (Mp4Directory directory :
                metadata.getDirectoriesOfType(Mp4Directory.class))
        {
            // These two tags are read as latitude and longitude, in that order.
            Double latitude = directory.getDoubleObject(8193);
            Double longitude = directory.getDoubleObject(8194);
            if (latitude != null && longitude != null)
                return new GeoPoint(latitude, longitude);
        }

        return null;
    }

    public static Integer readOrientation(InputStream imageStream) throws IOException
    {
        Metadata metadata;

        try
        {
            // Every exception from parsing, checked or not, is wrapped, so callers only need to
            // handle IOException.
            metadata = ImageMetadataReader.readMetadata(imageStream);
        }
        catch (Exception ex)
        {
            throw new IOException(ex);
        }

        int orientation;

        // getInt throws MetadataException when this directory lacks a readable orientation tag;
        // swallowing it moves on to the next IFD0 directory, and null means none had one.
        for (ExifIFD0Directory ifd0Dir : metadata.getDirectoriesOfType(ExifIFD0Directory.class))
        {
            try
            {
                // orientation tag
                orientation = ifd0Dir.getInt(274);
                return orientation;
            }
            catch (MetadataException ex)
            {
                // Do nothing
            }
        }

        return null;
    }

    public static GeoPoint readGeoLocation(InputStream imageStream) throws IOException
    {
        Metadata metadata;

        try
        {
            // Parsing and wrapping match readOrientation; the lookup is delegated to
            // extractGeoLocation, so the GPS-then-Mp4 order applies.
            metadata = ImageMetadataReader.readMetadata(imageStream);
        }
        catch (Exception ex)
        {
            throw new IOException(ex);
        }

        return extractGeoLocation(metadata);
    }
}
