/*
 * Represents a URI for which no content or metadata access is offered: only the URI, its last path
 * segment and an extension-based MIME type are available. Every other operation throws
 * IOException, except delete, which does nothing, and getRootPath, which returns null. getFileInfo
 * goes through FileInfos, which catches IOException from the EXIF read, so failing reads still
 * leave a FileInfo built from the name.
 */
package app.files;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.util.FileUriHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

class OpaqueUriFile implements DocumentFile {

    private final Uri uri;

    public OpaqueUriFile(Uri uri) {
        this.uri = uri;
    }

    @Override
    public long getLastModified() throws IOException {
        throw new IOException("Operation not supported.");
    }

    @Override
    public FileInfo getFileInfo() throws IOException {
        // FileInfos catches a failed EXIF read, so the result carries at least the name; a null
        // last segment becomes an empty name.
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
     * Unlike the other operations, delete succeeds without doing anything.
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
        // The MIME type comes from the extension of the full URI string; no content is inspected.
        return MimeTypes.fromExtension(FileUriHelper.getExtension(uri.toString()));
    }

    @Override
    public void createDirectory(String name) throws IOException {
        throw new IOException("Operation not supported.");
    }
}
