/*
 * Wraps a jcifs SMB file for an smb URI, using credentials that SmbCredentials looks up for that
 * URI. Reads, writes, renames, listings and metadata all go through that jcifs object. Directory
 * URIs end with '/', and listParents, getName and listFiles rely on that trailing slash to tell
 * directories from files and to build child and parent URIs.
 */
package app.files;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import app.io.StreamBytes;
import app.util.FileUriHelper;
import app.smb.SmbCredentials;
import jcifs.CIFSException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

public class SmbFile implements DocumentFile {
    private final jcifs.smb.SmbFile smbFile;
    private final Uri uri;
    private final String url;
    private final Context context;

    public SmbFile(Context context, Uri uri) throws MalformedURLException, CIFSException {
        this.context = context;
        this.uri = uri;
        url = uri.toString();
        // The jcifs object is built once here from the full URI text, so a malformed URL fails at
        // construction.
        smbFile = new jcifs.smb.SmbFile(url, SmbCredentials.getAuthentication(context, uri));
    }

    @Override
    public long getLastModified() throws IOException {
        return smbFile.lastModified();
    }

    @Override
    public FileInfo getFileInfo() throws IOException {
        return FileInfos.toFileInfo(this);
    }

    @Override
    public InputStream openInputStream() throws IOException {
        return new SmbFileInputStream(smbFile);
    }

    @Override
    public List<DocumentFile> listParents() throws IOException {
        List<DocumentFile> parent = new ArrayList<>();

        String path = uri.getEncodedPath(); // raw, as jcifs-ng reads the URL
        if (path.charAt(path.length() - 1) != '/')
            return parent; // no parents, it is a file

        path = path.substring(0, path.length() - 1);
        final int index = path.lastIndexOf('/');
        if (index == -1)
            return parent; // no parents, it is a host
        path = path.substring(0, index);
        // appendPath("") restores the trailing slash, so the parent is again read as a directory.
        // Query and fragment are not carried over.
        parent.add(new SmbFile(context, new Uri.Builder().scheme("smb").encodedAuthority(uri.getEncodedAuthority()).encodedPath(path).appendPath("").build()));
        return parent;
    }

    @Override
    public void copyFrom(java.io.File sourceFile) throws IOException {
        try (FileInputStream in = new FileInputStream(sourceFile)) {
            StreamBytes.copy(in, new SmbFileOutputStream(smbFile, false), true);
        }
    }

    @Override
    public boolean exists() throws IOException {
        return smbFile.exists();
    }

    @Override
    public ParcelFileDescriptor openFileDescriptor() throws IOException {
        throw new IOException("File descriptor not supported.");
    }

    @Override
    public void writeFrom(InputStream in) throws IOException {
        // Append is false, so any existing content at the target is replaced. The output stream is
        // closed here, while the input stream is left for the caller to close.
        try (OutputStream out = new SmbFileOutputStream(smbFile, false)) {
            StreamBytes.copy(in, out, false);
        }
    }

    @Override
    public String getName() {
        String dirName = smbFile.getName();
        // jcifs reports directory names with a trailing '/', which is stripped, so docs/ becomes
        // docs. An empty name is returned as is.
        return (!dirName.isEmpty() && dirName.charAt(dirName.length() - 1) == '/') ? dirName.substring(0, dirName.length() - 1) : dirName;
    }

    @Override
    public Uri rename(String newFileName) throws IOException {
        // The target is resolved against this file's parent with freshly looked-up credentials, so
        // the rename stays in the same directory.
        jcifs.smb.SmbFile to = new jcifs.smb.SmbFile(new jcifs.smb.SmbFile(smbFile.getParent(), SmbCredentials.getAuthentication(context, this.uri)), newFileName);
        smbFile.renameTo(to);
        // The returned URI keeps the scheme and authority and swaps the last name in the decoded
        // path, which path() encodes again.
        return new Uri.Builder().scheme(this.uri.getScheme()).encodedAuthority(this.uri.getEncodedAuthority()).path(FileUriHelper.replaceName(this.uri.getPath(), newFileName)).build();
    }

    @Override
    public List<DocumentFile> listFiles() throws IOException {
        List<DocumentFile> children = new ArrayList<>();

        jcifs.smb.SmbFile[] files = smbFile.listFiles();
        if (files != null)
            for (jcifs.smb.SmbFile smbFile : files)
                if (smbFile.isDirectory()) // directory
                    children.add(new SmbFile(context, Uri.parse(url + smbFile.getName()))); // keep the slash
        return children;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void setLastModified(long millis) throws IOException {
        smbFile.setLastModified(millis);
    }

    @Override
    public String getRootPath() {
        return SmbCredentials.getLocalPath(url);
    }

    @Override
    public long length() throws SmbException {
        return smbFile.length();
    }

    @Override
    public String getMimeType() {
        return MimeTypes.fromExtension(FileUriHelper.getExtension(url));
    }

    @Override
    public void createDirectory(String displayName) throws MalformedURLException, UnknownHostException, SmbException {
        new jcifs.smb.SmbFile(smbFile, displayName).mkdir();
    }

    @Override
    public void delete() throws SmbException {
        smbFile.delete();
    }
}
