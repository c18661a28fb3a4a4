/*
 * Represents a URI whose scheme has no backing implementation in this package: only the URI, its
 * last path segment and an extension-based MIME type are available. All remaining operations throw
 * IOException, except delete, which returns without effect, and getRootPath, which returns null.
 * getFileInfo delegates to FileInfos, which catches IOException from the EXIF read, so it still
 * yields a FileInfo carrying the name.
 */
package app.files;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.util.FileUriHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

class UnsupportedUriFile implements DocumentFile {

    private final Uri uri;

    public UnsupportedUriFile(Uri uri) {
        this.uri = uri;
    }

    @Override
    public long getLastModified() throws IOException {
        throw new IOException("Operation not supported.");
    }

    @Override
    public FileInfo getFileInfo() throws IOException {
        // A failed EXIF read is caught inside FileInfos, so the info holds the name, or an empty
        // name when the URI has no path segment.
        return FileInfos.toFileInfo(this);
    }

    @Override
    public InputStream openInputStream() throws IOException {
        throw new IOException("Operation not supported.");
    }

    @Override
    public java.util.List<DocumentFile> listParents() throws IOException {
        throw new IOException("Operation not supported.");
    }

    /**
     * Delete is a no-op here instead of an error, unlike every other mutating call.
     */
    @Override
    public void delete() {}

    @Override
    public void copyFrom(File file) throws IOException {
        throw new IOException("Operation not supported.");
    }

    @Override
    public boolean exists() throws IOException {
        throw new IOException("Operation not supported.");
    }

    @Override
    public ParcelFileDescriptor openFileDescriptor() throws IOException {
        throw new IOException("Operation not supported.");
    }

    @Override
    public void writeFrom(InputStream stream) throws IOException {
        throw new IOException("Operation not supported.");
    }

    @Override
    public String getName() throws IOException {
        return uri.getLastPathSegment();
    }

    @Override
    public Uri rename(String name) throws IOException {
        throw new IOException("Operation not supported.");
    }

    @Override
    public java.util.List<DocumentFile> listFiles() throws IOException {
        throw new IOException("Operation not supported.");
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void setLastModified(long time) throws IOException {
        throw new IOException("Operation not supported.");
    }

    @Override
    public String getRootPath() {
        // There is no root path for this kind of URI, so callers must handle null.
        return null;
    }

    @Override
    public long length() throws IOException {
        throw new IOException("Operation not supported.");
    }

    @Override
    public String getMimeType() throws IOException {
        // The MIME type is derived only from the extension of the URI string; no content is read.
        return MimeTypes.fromExtension(FileUriHelper.getExtension(uri.toString()));
    }

    @Override
    public void createDirectory(String name) throws IOException {
        throw new IOException("Operation not supported.");
    }
}
