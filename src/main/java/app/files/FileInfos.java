/*
 * Builds a FileInfo for any DocumentFile from its name and from the location and date found in its
 * EXIF metadata.
 */
package app.files;

import app.format.ImageMetadata;

import app.util.ExifReader;

import com.drew.metadata.Metadata;

import java.io.IOException;
import java.util.TimeZone;

public class FileInfos {

	private static final TimeZone utc = TimeZone.getTimeZone("UTC");

	public static FileInfo toFileInfo(DocumentFile file) throws IOException {
		Metadata exif = null;
		// A read failure is swallowed, so unreadable content yields a FileInfo with the name only
		// and null location and date.
		try {
			exif = ExifReader.read(file);
		} catch (IOException e) {}
		String name = file.getName();
		if (name == null) name = "";
		if (exif != null)
			return new FileInfo(name, ImageMetadata.extractGeoLocation(exif),
					ImageMetadata.extractDate(exif, utc));
		return new FileInfo(name, null, null);
	}
}
