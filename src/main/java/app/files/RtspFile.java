/*
 * Wraps an rtsp URI as a DocumentFile that can only report its URI, a name, a MIME type guessed
 * from the extension, and a file info from FileInfos. Reading, writing, listing, timestamps,
 * length, existence checks and renaming all throw IOException. delete silently does nothing, and
 * getRootPath returns null.
 */
package app.files;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import app.util.FileUriHelper;

class RtspFile implements DocumentFile {
    private final Uri uri;

    public RtspFile(Uri uri) {
        this.uri = uri;
    }

    @Override
    public long getLastModified() throws IOException {
        throw new IOException("Operation not supported.");
    }

    @Override
    public FileInfo getFileInfo() throws IOException {
        // Delegates to the shared FileInfos helper with this wrapper.
        return FileInfos.toFileInfo(this);
    }

    @Override
    public InputStream openInputStream() throws IOException {
        throw new IOException("Operation not supported.");
    }

    @Override
    public List<DocumentFile> listParents() throws IOException {
        throw new IOException("Operation not supported.");
    }

    @Override
    public void copyFrom(File sourceFile) throws IOException {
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
    public void writeFrom(InputStream in) throws IOException {
        throw new IOException("Operation not supported.");
    }

    @Override
    public String getName() throws IOException {
        return uri.getLastPathSegment();
    }

    @Override
    public Uri rename(String fileName) throws IOException {
        throw new IOException("Operation not supported.");
    }

    @Override
    public List<DocumentFile> listFiles() throws IOException {
        throw new IOException("Operation not supported.");
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void setLastModified(long millis) throws IOException {
        throw new IOException("Operation not supported.");
    }

    @Override
    public long length() throws IOException {
        throw new IOException("Operation not supported.");
    }

    @Override
    public String getMimeType() throws IOException {
        // The extension is taken from the whole URI string, not from the decoded name.
        return MimeTypes.fromExtension(FileUriHelper.getExtension(uri.toString()));
    }

    @Override
    public void createDirectory(String displayName) throws IOException {
        throw new IOException("Operation not supported.");
    }

    @Override
    public void delete() {}

    @Override
    public String getRootPath() {
        return null;
    }
}
