/*
 * Wraps a file URI as both a java.io.File, built once from the URI's decoded path, and the URI
 * itself. Metadata, listing, renaming and deletion go through File, while byte streams and file
 * descriptors go through the ContentResolver on the URI. File operations that only report a
 * boolean are ignored, except rename, which throws on failure. Parents and children are new
 * LocalFile objects built with Uri.fromFile.
 */
package app.files;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import app.io.StreamBytes;
import app.util.FileUriHelper;

public class LocalFile implements DocumentFile
{
    private final Context context;
    private final File file;
    private final Uri uri;

    public LocalFile(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
        // Uses the decoded path, so a URI whose path is "/sdcard/a%20b.jpg" maps to the file
        // "/sdcard/a b.jpg".
        file = new File(uri.getPath());
    }

    @Override
    public long getLastModified()
            throws IOException {
        // java.io.File returns 0 for a missing file instead of throwing.
        return file.lastModified();
    }

    @Override
    public FileInfo getFileInfo()
            throws IOException {
        return FileInfos.toFileInfo(this);
    }

    @Override
    public InputStream openInputStream()
            throws IOException {
        return context.getContentResolver().openInputStream(uri);
    }

    @Override
    public List<DocumentFile> listParents()
            throws IOException {
        File parent = file.getParentFile();
        // At the filesystem root this returns null, not the empty list the remote implementations
        // return.
        if (parent == null)
            return null;
        List<DocumentFile> files = new ArrayList<>(1);
        files.add(new LocalFile(context, Uri.fromFile(parent)));
        return files;
    }

    @Override
    public void delete() {
        file.delete();
    }

    @Override
    public void copyFrom(File source)
            throws IOException {
        FileInputStream inputStream = new FileInputStream(source);
        OutputStream outputStream;
        try {
            outputStream = context.getContentResolver().openOutputStream(uri);
        } catch (IOException | RuntimeException e) {
            // Only the input is open at this point, so it is closed before rethrowing. Once both
            // streams are open, StreamBytes.copy is called with true and neither stream is closed
            // here.
            inputStream.close();
            throw e;
        }
        StreamBytes.copy(inputStream, outputStream, true);
    }

    @Override
    public boolean exists()
            throws IOException {
        return file.exists();
    }

    @Override
    public ParcelFileDescriptor openFileDescriptor()
            throws FileNotFoundException {
        return context
                .getContentResolver()
                .openFileDescriptor(uri, "r");
    }

    @Override
    public void writeFrom(InputStream inputStream)
            throws IOException {
        OutputStream outputStream =
                context.getContentResolver().openOutputStream(uri);
        try {
            StreamBytes.copy(inputStream, outputStream, false);
        } finally {
            outputStream.close();
        }
    }

    @Override
    public String getName() {
        // Taken from the File, so the name is the decoded final path component.
        return file.getName();
    }

    @Override
    public Uri rename(String newName)
            throws IOException {
        File newFile = new File(file.getParent(), newName);
        // The target stays in the same parent directory. A false result from renameTo, such as for
        // a missing source, becomes an IOException.
        if (!file.renameTo(newFile))
            throw new IOException("Rename failed.");
        return Uri.fromFile(newFile);
    }

    @Override
    public List<DocumentFile> listFiles()
            throws IOException {
        File[] fileList = file.listFiles();
        // File.listFiles returns null when the path is not a readable directory, and that null is
        // passed to the caller.
        if (fileList == null)
            return null;
        List<DocumentFile> result = new ArrayList<>();
        for (File file : fileList) {
            // Only subdirectories are kept; regular files are dropped.
            if (file.isDirectory())
                result.add(new LocalFile(context, Uri.fromFile(file)));
        }
        return result;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void setLastModified(long time) {
        file.setLastModified(time);
    }

    @Override
    public String getRootPath() {
        // Local files have no root string, so callers get null here.
        return null;
    }

    @Override
    public long length()
            throws IOException {
        // Returns 0 for a missing file, the same as for an empty one.
        return file.length();
    }

    @Override
    public String getMimeType()
            throws IOException {
        return MimeTypes.fromExtension(
                FileUriHelper.getExtension(uri.toString()));
    }

    @Override
    public void createDirectory(String name) {
        File newDir = new File(file, name);
        // mkdir creates only the last level and its result is ignored, so a missing parent or
        // existing name fails silently.
        newDir.mkdir();
    }
}
