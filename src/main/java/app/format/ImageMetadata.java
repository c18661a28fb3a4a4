package app.format;

import geo.GeoPoint;

import imaging.MetadataReader;
import lang.GpsLocation;
import metadata.ExifData;
import metadata.MetadataException;
import exif.ExifIfd0Directory;
import exif.ExifSubIfdDirectory;
import exif.GpsDirectory;
import image.ImageDirectory;
import imageinfo.ImageInfoDirectory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.TimeZone;

public class ImageMetadata
{
    /**
     * The first non-null date wins, in this order: SubIFD, then IFD0, then ImageDirectory, then
     * ImageInfoDirectory. Returns null if none has a date.
     */
    public static Date extractDate(ExifData metadata, TimeZone userTimeZone)
    {
        for (ExifSubIfdDirectory directory :
                metadata.getDirectoriesOfClass(ExifSubIfdDirectory.class))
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

        for (ExifIfd0Directory directory :
                metadata.getDirectoriesOfClass(ExifIfd0Directory.class))
        {
            // date/time
            Date date = directory.getDate(306, userTimeZone);
            if (date != null)
                return date;
        }

        for (ImageDirectory directory :
                metadata.getDirectoriesOfClass(ImageDirectory.class))
        {
            // creation time, then modification time
            Date date = directory.getDate(256, userTimeZone);
            if (date != null)
                return date;

            date = directory.getDate(257, userTimeZone);
            if (date != null)
                return date;
        }

        for (ImageInfoDirectory directory :
                metadata.getDirectoriesOfClass(ImageInfoDirectory.class))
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
     * GPS directories are tried first. The ImageDirectory fallback is used only when both of its
     * coordinates are present. Returns null otherwise.
     */
    public static GeoPoint extractGeoLocation(ExifData metadata)
    {
        for (GpsDirectory directory :
                metadata.getDirectoriesOfClass(GpsDirectory.class))
        {
            GpsLocation location = directory.getGpsLocation();
            if (location != null)
                return new GeoPoint(location.getLatitude(), location.getLongitude());
        }

        for (ImageDirectory directory :
                metadata.getDirectoriesOfClass(ImageDirectory.class))
        {
            Double latitude = directory.getDoubleObject(8193);
            Double longitude = directory.getDoubleObject(8194);
            if (latitude != null && longitude != null)
                return new GeoPoint(latitude, longitude);
        }

        return null;
    }

    public static Integer readOrientation(InputStream imageStream) throws IOException
    {
        ExifData metadata;

        // Any failure from the reader, including runtime exceptions, is rethrown as IOException.
        try
        {
            metadata = MetadataReader.readMetadata(imageStream);
        }
        catch (Exception ex)
        {
            throw new IOException(ex);
        }

        int orientation;

        for (ExifIfd0Directory ifd0Dir : metadata.getDirectoriesOfClass(ExifIfd0Directory.class))
        {
            // A directory whose tag cannot be read as an int is skipped and the next IFD0 is
            // tried. Returns null when none yields a value.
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
        ExifData metadata;

        try
        {
            metadata = MetadataReader.readMetadata(imageStream);
        }
        catch (Exception ex)
        {
            throw new IOException(ex);
        }

        return extractGeoLocation(metadata);
    }
}
