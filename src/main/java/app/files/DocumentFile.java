package app.files;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * A file or folder of one storage backend, addressed by its URI. FileTransfer.fromUri picks the
 * implementation by the URI scheme (file, content, ftp, smb, dbx, gdrive, onedrv, http, https,
 * rtsp). Operations a backend cannot do throw IOException.
 */
public interface DocumentFile {

    /**
     * Modification time in milliseconds since the epoch.
     */
    long getLastModified() throws IOException;

    /**
     * Name, EXIF or service location and capture date, as far as the backend knows them.
     */
    FileInfo getFileInfo() throws IOException;

    /**
     * A new stream on the file content; the caller closes it.
     */
    InputStream openInputStream() throws IOException;

    /**
     * The folders that hold this entry: one for path-based backends, several for Drive. May be
     * null or empty at a root.
     */
    List<DocumentFile> listParents() throws IOException;

    /**
     * Deletes the entry. A failure is thrown.
     */
    void delete() throws IOException;

    /**
     * Replaces the content with that of a local file.
     */
    void copyFrom(File source) throws IOException;

    boolean exists() throws IOException;

    /**
     * A read-only descriptor of the content.
     */
    ParcelFileDescriptor openFileDescriptor() throws IOException;

    /**
     * Replaces the content with the rest of the stream. The stream is left open.
     */
    void writeFrom(InputStream inputStream) throws IOException;

    /**
     * Display name; may be null.
     */
    String getName() throws IOException;

    /**
     * Renames in place and returns the URI under the new name.
     */
    Uri rename(String newName) throws IOException;

    /**
     * The child folders; may be null when this is not a folder.
     */
    List<DocumentFile> listFiles() throws IOException;

    Uri getUri();

    void setLastModified(long time) throws IOException;

    /**
     * "scheme://authority/" of a remote server or account, used to tell servers apart; null for
     * local files and URIs without a server.
     */
    String getRootPath();

    long length() throws IOException;

    /**
     * MIME type; may be null when unknown.
     */
    String getMimeType() throws IOException;

    /**
     * Creates a child folder of the given name.
     */
    void createDirectory(String name) throws IOException;
}
