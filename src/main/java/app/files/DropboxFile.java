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
import z4.g0_2;
import z4.i0_2;
import z4.i1_2;
import z4.j0_2;
import z4.k0_2;
import z4.z_2;

public class DropboxFile implements DocumentFile
{
    private final Uri uri;

    public DropboxFile(Uri uri) {
        this.uri = uri;
    }

    @Override
    public long getLastModified()
            throws IOException {
        p4.b_2 client =
                ClientCache.getClient(getAuthority());
        k0_2 entry;
        try {
            entry = client.a().h(getPath());
        } catch (j4.j_2 ex) {
            throw new IOException(ex);
        }
        // Any entry that is not a z4.q_2 is reported as an IOException.
        if (!(entry instanceof z4.q_2))
            throw new IOException("No file metadata.");
        z4.q_2 fileEntry = (z4.q_2)entry;
        return fileEntry.d().getTime();
    }

    @Override
    public FileInfo getFileInfo()
            throws IOException {
        p4.b_2 client =
                ClientCache.getClient(getAuthority());
        k0_2 entry;
        try {
            entry = client.a()
                    .j(getPath())
                    .b(true)
                    .a();
        } catch (j4.j_2 ex) {
            throw new IOException(ex);
        }
        if (!(entry instanceof z4.q_2))
            throw new IOException("No file metadata.");
        // Location and date are read only when media info is present and c() is true; otherwise
        // only the name is filled. The name comes from the URI, not from the entry.
        z4.q_2 fileEntry = (z4.q_2)entry;
        i0_2 mediaInfo = fileEntry.c();
        if (mediaInfo != null &&
                mediaInfo.c()) {
            j0_2 metadata = mediaInfo.b();
            z_2 loc = metadata.a();
            GeoPoint location = null;
            if (loc != null)
                location = new GeoPoint(loc.a(), loc.b());
            Date modifiedDate = metadata.b();
            return new FileInfo(getName(), location, modifiedDate);
        }
        return new FileInfo(getName(), null, null);
    }

    @Override
    public InputStream openInputStream()
            throws IOException {
        p4.b_2 client =
                ClientCache.getClient(getAuthority());
        j4.i_2<z4.q_2> download;
        try {
            download = client.a().e(getPath());
        } catch (j4.j_2 ex) {
            throw new IOException(ex);
        }
        return download.l();
    }

    @Override
    public List<DocumentFile> listParents()
            throws IOException {
        // The parent is worked out from the URI text without any remote call. "/a/b/" is trimmed
        // to "/a/b" and gives "/a". "/a" gives "" (the root). "/" gives no parent.
        List<DocumentFile> parentFiles = new ArrayList<>();
        String path = uri.getPath();
        if (path.charAt(path.length() - 1) == '/')
            path = path.substring(0, path.length() - 1);
        int lastIndex = path.lastIndexOf('/');
        if (lastIndex != -1) {
            String parentPath = path.substring(0, lastIndex);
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
    public void delete() {
        p4.b_2 client =
                ClientCache.getClient(getAuthority());
        // Errors are ignored, so the caller gets no signal that the delete failed.
        try {
            client.a().c(getPath());
        } catch (j4.j_2 ex) {
        }
    }

    @Override
    public void copyFrom(File source)
            throws IOException {
        // The stream opened here is closed here. writeFrom itself never closes its argument.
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
        p4.b_2 client =
                ClientCache.getClient(getAuthority());
        try {
            // Any j4.j_2 from the lookup is reported as false.
            client.a().h(uri.getPath());
            return true;
        } catch (j4.j_2 ex) {
        }
        return false;
    }

    @Override
    public ParcelFileDescriptor openFileDescriptor()
            throws IOException {
        throw new IOException("File descriptor not supported.");
    }

    @Override
    public void writeFrom(InputStream inputStream)
            throws IOException {
        p4.b_2 client =
                ClientCache.getClient(getAuthority());
        p4.e_2 upload =
                client.a().t(uri.getPath())
                    .d(i1_2.d);
        try {
            upload.b(inputStream);
        } catch (j4.j_2 ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public String getName() {
        return uri.getLastPathSegment();
    }

    @Override
    public Uri rename(String newName)
            throws IOException {
        p4.b_2 client =
                ClientCache.getClient(getAuthority());
        // The path must contain a '/'. A trailing '/' is dropped before the name is replaced, for
        // example "/a/b/" becomes "/a/b". The new URI keeps the scheme and encoded authority.
        String oldPath = getPath();
        int lastIndex = oldPath.lastIndexOf('/');
        if (lastIndex == -1)
            throw new IOException("Invalid path.");
        if (lastIndex == oldPath.length() - 1)
            oldPath = oldPath.substring(0, oldPath.length() - 1);
        String newPath = FileUriHelper.replaceName(oldPath, newName);
        try {
            client.a().q(oldPath, newPath);
        } catch (j4.j_2 ex) {
            throw new IOException(ex);
        }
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
        p4.b_2 client =
                ClientCache.getClient(uri.getAuthority());
        g0_2 listing = null;
        // Fetches pages: the first with m(path), then with o(listing.a()) while c() is true. The
        // root "/" is sent as "".
        while (listing == null || listing.c()) {
            try {
                if (listing == null) {
                    String path = uri.getPath();
                    if (path.equals("/"))
                        path = "";
                    listing = client.a().m(path);
                } else {
                    listing = client.a().o(listing.a());
                }
            } catch (j4.j_2 ex) {
                throw new IOException(ex);
            }
            for (k0_2 entry : listing.b()) {
                if (entry instanceof z4.s_2) {
                    String uriStr = uri.toString();
                    if (uriStr.charAt(uriStr.length() - 1) != '/')
                        uriStr += '/';
                    uriStr += entry.a();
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
        p4.b_2 client =
                ClientCache.getClient(getAuthority());
        k0_2 entry;
        try {
            entry = client.a().h(getPath());
        } catch (j4.j_2 ex) {
            throw new IOException(ex);
        }
        if (!(entry instanceof z4.q_2))
            throw new IOException("No file metadata.");
        z4.q_2 fileEntry = (z4.q_2)entry;
        return fileEntry.e();
    }

    @Override
    public String getMimeType()
            throws IOException {
        return MimeTypes.fromExtension(
                FileUriHelper.getExtension(uri.toString()));
    }

    @Override
    public void createDirectory(String name)
            throws IOException {
        p4.b_2 client =
                ClientCache.getClient(getAuthority());
        String path = uri.getPath();
        // Ensures exactly one '/' between the path and the new name.
        if (path.charAt(path.length() - 1) != '/')
            path += '/';
        try {
            client.a().a(path + name);
        } catch (j4.j_2 ex) {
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
     * Returns null when there is no media info or its c() is false.
     */
    public Date getModifiedDate()
            throws IOException {
        p4.b_2 client =
                ClientCache.getClient(getAuthority());
        k0_2 entry;
        try {
            entry = client.a()
                    .j(getPath())
                    .b(true)
                    .a();
        } catch (j4.j_2 ex) {
            throw new IOException(ex);
        }
        if (!(entry instanceof z4.q_2))
            throw new IOException("No file metadata.");
        z4.q_2 fileEntry = (z4.q_2)entry;
        i0_2 mediaInfo = fileEntry.c();
        if (mediaInfo == null)
            return null;
        if (!mediaInfo.c())
            return null;
        j0_2 metadata = mediaInfo.b();
        return metadata.b();
    }

    public InputStream openInputStreamAt(long position)
            throws IOException {
        p4.b_2 client =
                ClientCache.getClient(getAuthority());
        j4.i_2<z4.q_2> download;
        try {
            download = client.a()
                    .g(getPath())
                    .b(position)
                    .c();
        } catch (j4.j_2 ex) {
            throw new IOException(ex);
        }
        return download.l();
    }
}
