/*
 * Maps a "dbx" URI onto Dropbox API v2 calls. The URI authority picks a DbxClientV2 from
 * ClientCache, and the URI path is sent as the Dropbox path. Each remote method fetches a client,
 * makes one request (or a loop of listing pages) and wraps any DbxException in an IOException, so
 * callers only ever handle IOException. Metadata queries for timestamp, size and media info reject
 * entries that are not files, while exists accepts folders too. The immutable URI is the only
 * state, so calls need no particular order, and parents and children are new DropboxFile objects
 * built from the same authority.
 */
package app.files;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.account.ClientCache;
import geo.GeoPoint;
import app.util.FileUriHelper;
import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.GpsCoordinates;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.MediaInfo;
import com.dropbox.core.v2.files.MediaMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadBuilder;
import com.dropbox.core.v2.files.WriteMode;

public class DropboxFile implements DocumentFile
{
    /**
     * Target of every call. The authority selects the client and the path is the remote path, so
     * two instances with equal URIs act on the same remote entry.
     */
    private final Uri uri;

    public DropboxFile(Uri uri) {
        this.uri = uri;
    }

    @Override
    public long getLastModified()
            throws IOException {
        DbxClientV2 client =
                ClientCache.getClient(getAuthority());
        Metadata entry;
        try {
            entry = client.files().getMetadata(getPath());
        } catch (DbxException ex) {
            throw new IOException(ex);
        }
        // Any entry that is not a FileMetadata is reported as an IOException.
        if (!(entry instanceof FileMetadata))
            throw new IOException("No file metadata.");
        FileMetadata fileEntry = (FileMetadata)entry;
        // Takes the server-side modification time rather than the client-supplied one, as epoch
        // milliseconds through Date.getTime.
        return fileEntry.getServerModified().getTime();
    }

    @Override
    public FileInfo getFileInfo()
            throws IOException {
        DbxClientV2 client =
                ClientCache.getClient(getAuthority());
        Metadata entry;
        try {
            // Media info is only returned when asked for, so without withIncludeMediaInfo(true)
            // getMediaInfo would not carry photo or video data and only the name would be filled.
            entry = client.files()
                    .getMetadataBuilder(getPath())
                    .withIncludeMediaInfo(true)
                    .start();
        } catch (DbxException ex) {
            throw new IOException(ex);
        }
        if (!(entry instanceof FileMetadata))
            throw new IOException("No file metadata.");
        // Location and date are read only when media info is present and isMetadata(); otherwise
        // only the name is filled. The name comes from the URI, not from the entry.
        FileMetadata fileEntry = (FileMetadata)entry;
        MediaInfo mediaInfo = fileEntry.getMediaInfo();
        if (mediaInfo != null &&
                mediaInfo.isMetadata()) {
            MediaMetadata metadata = mediaInfo.getMetadataValue();
            GpsCoordinates loc = metadata.getLocation();
            GeoPoint location = null;
            // GPS is optional per file: a photo without coordinates still yields its time taken,
            // with a null GeoPoint.
            if (loc != null)
                location = new GeoPoint(loc.getLatitude(), loc.getLongitude());
            Date modifiedDate = metadata.getTimeTaken();
            return new FileInfo(getName(), location, modifiedDate);
        }
        return new FileInfo(getName(), null, null);
    }

    @Override
    public InputStream openInputStream()
            throws IOException {
        DbxClientV2 client =
                ClientCache.getClient(getAuthority());
        DbxDownloader<FileMetadata> download;
        try {
            download = client.files().download(getPath());
        } catch (DbxException ex) {
            throw new IOException(ex);
        }
        // The caller owns the returned stream. The DbxDownloader is not kept, so closing the
        // stream is the only cleanup left to the caller.
        return download.getInputStream();
    }

    @Override
    public List<DocumentFile> listParents()
            throws IOException {
        List<DocumentFile> parentFiles = new ArrayList<>();
        String path = uri.getPath();
        // Dropping one trailing '/' makes "/a/b/" give the parent "/a" instead of "/a/b". "/a"
        // gives "" (the account root), and "/" becomes "" with no '/', so it yields an empty list.
        if (!path.isEmpty() && path.charAt(path.length() - 1) == '/')
            path = path.substring(0, path.length() - 1);
        int lastIndex = path.lastIndexOf('/');
        if (lastIndex != -1) {
            String parentPath = path.substring(0, lastIndex);
            // The scheme is fixed to dbx and the decoded path is passed to path(), which
            // re-encodes it. No remote call is made, so the parent is not checked for existence.
            Uri parentUri = new Uri.Builder()
                    .scheme("dbx")
                    .authority(uri.getAuthority())
                    .path(parentPath)
                    .build();
            parentFiles.add(new DropboxFile(parentUri));
        }
        return parentFiles;
    }

    @Override
    public void delete() throws IOException {
        DbxClientV2 client =
                ClientCache.getClient(getAuthority());
        try {
            // Any DbxException, including a missing path, surfaces as IOException. Unlike exists,
            // not-found gets no special case here.
            client.files().deleteV2(getPath());
        } catch (DbxException ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public void copyFrom(File source)
            throws IOException {
        // This method opens the local stream, so it closes it in finally even when the upload
        // fails. writeFrom itself never closes the stream it is given.
        InputStream inputStream =
                new BufferedInputStream(new FileInputStream(source));
        try {
            writeFrom(inputStream);
        } finally {
            inputStream.close();
        }
    }

    @Override
    public boolean exists()
            throws IOException {
        DbxClientV2 client =
                ClientCache.getClient(getAuthority());
        try {
            // A missing path is reported as false; other lookup errors as an IOException.
            client.files().getMetadata(uri.getPath());
            return true;
        } catch (GetMetadataErrorException ex) {
            if (!ex.errorValue.isPath() || !ex.errorValue.getPathValue().isNotFound())
                throw new IOException(ex);
        } catch (DbxException ex) {
            throw new IOException(ex);
        }
        return false;
    }

    @Override
    public ParcelFileDescriptor openFileDescriptor()
            throws IOException {
        // There is no local descriptor for a remote entry, so callers must read through
        // openInputStream or openInputStreamAt.
        throw new IOException("File descriptor not supported.");
    }

    @Override
    public void writeFrom(InputStream inputStream)
            throws IOException {
        DbxClientV2 client =
                ClientCache.getClient(getAuthority());
        // OVERWRITE replaces an existing file at the path instead of failing or renaming the
        // upload. uploadAndFinish reads the stream to its end but leaves it open for the caller.
        UploadBuilder upload =
                client.files().uploadBuilder(uri.getPath())
                    .withMode(WriteMode.OVERWRITE);
        try {
            upload.uploadAndFinish(inputStream);
        } catch (DbxException ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public String getName() {
        // Decoded last segment. Uri skips the empty segment after a trailing '/', so "/a/b/" gives
        // "b", and an empty path gives null.
        return uri.getLastPathSegment();
    }

    @Override
    public Uri rename(String newName)
            throws IOException {
        DbxClientV2 client =
                ClientCache.getClient(getAuthority());
        String oldPath = getPath();
        // The '/' check runs before the trailing slash is stripped, so only paths with no '/' at
        // all are rejected. "/dir/sub/" loses its one trailing '/' to become "/dir/sub" before the
        // name is replaced.
        int lastIndex = oldPath.lastIndexOf('/');
        if (lastIndex == -1)
            throw new IOException("Invalid path.");
        if (lastIndex == oldPath.length() - 1)
            oldPath = oldPath.substring(0, oldPath.length() - 1);
        String newPath = FileUriHelper.replaceName(oldPath, newName);
        try {
            client.files().moveV2(oldPath, newPath);
        } catch (DbxException ex) {
            throw new IOException(ex);
        }
        // The scheme and encoded authority are copied unchanged, and the decoded newPath is
        // re-encoded by path(), so the result addresses the moved entry under the same account.
        return new Uri.Builder()
                .scheme(uri.getScheme())
                .encodedAuthority(uri.getEncodedAuthority())
                .path(newPath)
                .build();
    }

    @Override
    public List<DocumentFile> listFiles()
            throws IOException {
        List<DocumentFile> files = new ArrayList<>();
        DbxClientV2 client =
                ClientCache.getClient(uri.getAuthority());
        // Null marks that no page has been fetched yet, which forces the first listFolder call
        // before any getHasMore check.
        ListFolderResult listing = null;
        // Fetches pages: listFolder(path), then listFolderContinue(cursor) while getHasMore(). The
        // root "/" is sent as "".
        while (listing == null || listing.getHasMore()) {
            try {
                if (listing == null) {
                    String path = uri.getPath();
                    if (path.equals("/"))
                        path = "";
                    listing = client.files().listFolder(path);
                } else {
                    listing = client.files().listFolderContinue(listing.getCursor());
                }
            } catch (DbxException ex) {
                throw new IOException(ex);
            }
            for (Metadata entry : listing.getEntries()) {
                // Only folders are returned. FileMetadata and deleted entries are skipped, so this
                // lists subdirectories for navigation.
                if (entry instanceof FolderMetadata) {
                    String uriStr = uri.toString();
                    if (uriStr.charAt(uriStr.length() - 1) != '/')
                        uriStr += '/';
                    uriStr += Uri.encode(entry.getName());
                    files.add(new DropboxFile(Uri.parse(uriStr)));
                }
            }
        }
        return files;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void setLastModified(long time)
            throws IOException {
        throw new IOException("Operation not supported.");
    }

    @Override
    public String getRootPath() {
        return "dbx://" + uri.getEncodedAuthority() + "/";
    }

    @Override
    public long length()
            throws IOException {
        DbxClientV2 client =
                ClientCache.getClient(getAuthority());
        Metadata entry;
        try {
            entry = client.files().getMetadata(getPath());
        } catch (DbxException ex) {
            throw new IOException(ex);
        }
        if (!(entry instanceof FileMetadata))
            throw new IOException("No file metadata.");
        FileMetadata fileEntry = (FileMetadata)entry;
        // Size in bytes, for files only. A folder path raises IOException instead of returning 0.
        return fileEntry.getSize();
    }

    @Override
    public String getMimeType()
            throws IOException {
        // Derived purely from the URI's extension with no network call, so it works even when the
        // entry does not exist.
        return MimeTypes.fromExtension(
                FileUriHelper.getExtension(uri.toString()));
    }

    @Override
    public void createDirectory(String name)
            throws IOException {
        DbxClientV2 client =
                ClientCache.getClient(getAuthority());
        String path = uri.getPath();
        // The root "/" is used as is, while "/a" becomes "/a/" before the name is appended. The
        // name is sent unencoded as a raw Dropbox path component.
        if (path.charAt(path.length() - 1) != '/')
            path += '/';
        try {
            client.files().createFolderV2(path + name);
        } catch (DbxException ex) {
            throw new IOException(ex);
        }
    }

    public String getAuthority() {
        return uri.getAuthority();
    }

    public String getPath() {
        return uri.getPath();
    }

    /**
     * Returns null when there is no media info or its isMetadata() is false.
     */
    public Date getModifiedDate()
            throws IOException {
        DbxClientV2 client =
                ClientCache.getClient(getAuthority());
        Metadata entry;
        try {
            // Same request as getFileInfo, but returns only the capture time of the photo or
            // video, not the file's server modification time.
            entry = client.files()
                    .getMetadataBuilder(getPath())
                    .withIncludeMediaInfo(true)
                    .start();
        } catch (DbxException ex) {
            throw new IOException(ex);
        }
        if (!(entry instanceof FileMetadata))
            throw new IOException("No file metadata.");
        FileMetadata fileEntry = (FileMetadata)entry;
        MediaInfo mediaInfo = fileEntry.getMediaInfo();
        if (mediaInfo == null)
            return null;
        if (!mediaInfo.isMetadata())
            return null;
        MediaMetadata metadata = mediaInfo.getMetadataValue();
        return metadata.getTimeTaken();
    }

    public InputStream openInputStreamAt(long position)
            throws IOException {
        DbxClientV2 client =
                ClientCache.getClient(getAuthority());
        DbxDownloader<FileMetadata> download;
        try {
            // range(position) asks for the bytes from that offset to the end, so a position of 0
            // reads the whole file like openInputStream.
            download = client.files()
                    .downloadBuilder(getPath())
                    .range(position)
                    .start();
        } catch (DbxException ex) {
            throw new IOException(ex);
        }
        return download.getInputStream();
    }
}
