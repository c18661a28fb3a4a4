package app.util;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import app.files.DocumentFile;

/**
 * Reads the image metadata (EXIF, GPS and the other directories metadata-extractor knows) of a
 * file of any backend.
 */
public class ExifReader {

    /**
     * An unreadable or unknown format is reported as IOException.
     */
    public static Metadata read(DocumentFile file) throws IOException {
        InputStream in = new BufferedInputStream(file.openInputStream());
        try {
            return ImageMetadataReader.readMetadata(in);
        } catch (ImageProcessingException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }
}
