/*
 * Maps an "ftp" URI onto an Apache Commons Net FTPClient handed out by ServerConnections for that
 * URI. Each method that talks to the server opens a client, runs one or two commands and calls
 * ServerConnections.release(uri) in a finally block, so the connection is released even when a
 * command throws. Results are checked only after release, and commands that report failure by
 * returning false are turned into IOExceptions. Reading bytes is left to FtpFileStream, and file
 * info is built by FileInfos from this object. The context and URI are the only state.
 */
package app.files;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.ftp.FtpFileStream;
import app.ftp.ServerConnections;
import app.util.FileUriHelper;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class FtpFile implements DocumentFile
{
    private final Context context;
    private final Uri uri;

    public FtpFile(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    @Override
    public long getLastModified()
            throws IOException {
        FTPClient client =
                ServerConnections.open(context, uri);
        FTPFile[] files;
        try {
            files = client.listFiles(uri.getPath());
        } finally {
            // Release happens before the result is inspected. The FTPFile array is plain parsed
            // data and stays usable after the connection goes back.
            ServerConnections.release(uri);
        }
        // Exactly one listed entry counts as found. Null or any other count gives a timestamp
        // error here, false in exists and an error in length.
        if (files != null &&
                files.length == 1) {
            FTPFile entry = files[0];
            Calendar stamp = entry.getTimestamp();
            return stamp.getTimeInMillis();
        } else {
            throw new IOException("Error getting timestamp.");
        }
    }

    @Override
    public FileInfo getFileInfo()
            throws IOException {
        return FileInfos.toFileInfo(this);
    }

    @Override
    public InputStream openInputStream()
            throws IOException {
        // The stream is built from the context and URI, so this method opens no connection itself.
        return new FtpFileStream(context, uri);
    }

    @Override
    public List<DocumentFile> listParents() {
        List<DocumentFile> parentFiles = new ArrayList<>();
        // The encoded path keeps escapes intact, so "/pics/a%20b/" trims to "/pics/a%20b" and
        // yields parent "/pics". "/x" yields an empty parent path (the server root), and "/"
        // yields an empty list. No server call is made.
        String dir = uri.getEncodedPath();
        if (dir.endsWith("/"))
            dir = dir.substring(0, dir.length() - 1);
        int lastIndex = dir.lastIndexOf('/');
        if (lastIndex != -1) {
            String parentPath = dir.substring(0, lastIndex);
            Uri parentUri = new Uri.Builder()
                    .scheme("ftp")
                    .encodedAuthority(uri.getEncodedAuthority())
                    .encodedPath(parentPath)
                    .build();
            parentFiles.add(new FtpFile(context, parentUri));
        }
        return parentFiles;
    }

    @Override
    public void delete() throws IOException {
        // A failed open throws before any release.
        FTPClient client = ServerConnections.open(context, uri);
        try {
            // deleteFile returns false rather than throwing when the server refuses. That becomes
            // an IOException, and finally still releases the connection.
            if (!client.deleteFile(uri.getPath()))
                throw new IOException("Error deleting file.");
        } finally {
            ServerConnections.release(uri);
        }
    }

    @Override
    public void copyFrom(File source)
            throws IOException {
        FTPClient client =
                ServerConnections.open(context, uri);
        // The connection is opened before the local file. If the source is missing, the connection
        // is released here and the exception rethrown, because the finally below is not reached
        // yet.
        InputStream inputStream;
        try {
            inputStream = new BufferedInputStream(
                    new FileInputStream(source));
        } catch (FileNotFoundException ex) {
            ServerConnections.release(uri);
            throw ex;
        }
        try {
            if (!client.storeFile(uri.getPath(), inputStream))
                throw new IOException("Error storing file.");
        } finally {
            // Release runs before the local stream is closed. If close throws, the connection has
            // already been given back.
            ServerConnections.release(uri);
            inputStream.close();
        }
    }

    @Override
    public boolean exists()
            throws IOException {
        FTPClient client =
                ServerConnections.open(context, uri);
        FTPFile[] entries;
        try {
            // For a directory path the server lists the directory's contents, so the count
            // reflects its children rather than the entry itself.
            entries = client.listFiles(uri.getPath());
        } finally {
            ServerConnections.release(uri);
        }
        return entries != null && entries.length == 1;
    }

    @Override
    public ParcelFileDescriptor openFileDescriptor()
            throws IOException {
        throw new IOException("File descriptor not supported.");
    }

    @Override
    public void writeFrom(InputStream inputStream)
            throws IOException {
        FTPClient client =
                ServerConnections.open(context, uri);
        try {
            // storeFile reads the stream to its end but does not close it; the caller owns the
            // stream.
            if (!client.storeFile(uri.getPath(), inputStream))
                throw new IOException("Error storing file.");
        } finally {
            ServerConnections.release(uri);
        }
    }

    @Override
    public String getName() {
        return uri.getLastPathSegment();
    }

    @Override
    public Uri rename(String newName)
            throws IOException {
        FTPClient client =
                ServerConnections.open(context, uri);
        // A trailing '/' is dropped before the name is replaced. A false result from rename becomes an
        // IOException after release.
        String oldPath = uri.getPath();
        if (oldPath.endsWith("/"))
            oldPath = oldPath.substring(0, oldPath.length() - 1);
        String newPath = FileUriHelper.replaceName(oldPath, newName);
        boolean result;
        try {
            result = client.rename(oldPath, newPath);
        } finally {
            ServerConnections.release(uri);
        }
        if (!result)
            throw new IOException("Error renaming file.");
        // The decoded newPath is re-encoded by path(), while the authority is copied in encoded
        // form unchanged.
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
        FTPClient client =
                ServerConnections.open(context, uri);
        FTPFile[] entries;
        try {
            // When changeWorkingDirectory returns false, the result is an empty list. Only directories
            // are kept. appendPath encodes each name.
            if (client.changeWorkingDirectory(uri.getPath()))
                entries = client.listFiles();
            else
                entries = null;
        } finally {
            ServerConnections.release(uri);
        }
        if (entries != null) {
            for (FTPFile entry : entries) {
                if (entry.isDirectory()) {
                    Uri childUri = new Uri.Builder()
                            .scheme("ftp")
                            .encodedAuthority(uri.getEncodedAuthority())
                            .encodedPath(uri.getEncodedPath())
                            .appendPath(entry.getName())
                            .build();
                    files.add(new FtpFile(context, childUri));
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
        return "ftp://" + uri.getEncodedAuthority() + "/";
    }

    @Override
    public long length()
            throws IOException {
        FTPClient client =
                ServerConnections.open(context, uri);
        FTPFile[] entries;
        try {
            entries = client.listFiles(uri.getPath());
        } finally {
            ServerConnections.release(uri);
        }
        if (entries == null ||
                    entries.length != 1) {
            throw new IOException("Error getting file length.");
        }
        return entries[0].getSize();
    }

    @Override
    public String getMimeType() {
        return MimeTypes.fromExtension(
                FileUriHelper.getExtension(uri.toString()));
    }

    @Override
    public void createDirectory(String name)
            throws IOException {
        FTPClient client =
                ServerConnections.open(context, uri);
        String path = uri.getPath();
        // "/pics/" and "/pics" both give "/pics/new" for the name "new". The name is sent
        // unencoded.
        if (path.endsWith("/"))
            path += name;
        else
            path += "/" + name;
        try {
            if (!client.makeDirectory(path))
                throw new IOException("Error creating directory.");
        } finally {
            ServerConnections.release(uri);
        }
    }

    public InputStream openInputStreamAt(long position)
            throws IOException {
        // The starting byte offset is handed to FtpFileStream. This method makes no server call
        // itself.
        return new FtpFileStream(context, uri, position);
    }
}
