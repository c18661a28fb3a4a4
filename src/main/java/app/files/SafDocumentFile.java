/*
 * Backs a content URI with the Storage Access Framework through three routes. androidx
 * DocumentFile handles existence, deletion, parents, timestamps and directory creation, direct
 * ContentResolver queries give name, size and MIME type, and DocumentsContract child queries list
 * directories. resolveDocument decides on each call whether the URI is a single document or a
 * tree. The static helpers read a provider's children cursor, keep directories (and, in
 * queryChildEntries, images and videos), and log and swallow query errors, so callers get whatever
 * was collected, possibly nothing. Name and size lookups that hit a permission or argument error
 * return null or 0 instead of throwing.
 */
package app.files;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import app.io.StreamBytes;

/**
 * Access files based on the Storage Access Framework (SAF).
 */
public class SafDocumentFile implements DocumentFile
{
    /**
     * Fixed path segments of a tree children URI. They are encoded once here and later appended
     * with appendEncodedPath, which adds no further encoding.
     */
    private static final String TREE_SEGMENT = FtpNames.encode("tree");
    private static final String DOCUMENT_SEGMENT = FtpNames.encode("document");
    private static final String CHILDREN_SEGMENT = FtpNames.encode("children");

    private final Context context;
    private final Uri uri;

    public SafDocumentFile(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    /**
     * Only checked exceptions from close are dropped. RuntimeExceptions still propagate, and a
     * null argument is ignored so it can be called from finally before a cursor was assigned.
     */
    private static void closeQuietly(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (RuntimeException rethrown) {
                throw rethrown;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Every method that goes through this branches on DocumentsContract.isDocumentUri: a document
     * URI outside a tree is a single document, any other URI (a tree or a document in it) a tree.
     */
    private androidx.documentfile.provider.DocumentFile resolveDocument() {
        if (DocumentsContract.isDocumentUri(context, uri) && !DocumentsContract.isTreeUri(uri)) {
            return androidx.documentfile.provider.DocumentFile.fromSingleUri(context, uri);
        } else {
            return androidx.documentfile.provider.DocumentFile.fromTreeUri(context, uri);
        }
    }

    public static DirectoryListing queryChildEntries(
            ContentProviderClient provider, Uri documentUri, Long since) {
        Uri treeUri = new Uri.Builder()
                .scheme("content")
                .authority(documentUri.getAuthority())
                .appendEncodedPath(TREE_SEGMENT)
                .appendEncodedPath(FtpNames.encode(
                        DocumentsContract.getTreeDocumentId(documentUri)))
                .appendEncodedPath(DOCUMENT_SEGMENT)
                .build();
        Uri children = treeUri.buildUpon()
                .appendEncodedPath(FtpNames.encode(
                        DocumentsContract.getDocumentId(documentUri)))
                .appendEncodedPath(CHILDREN_SEGMENT)
                .build();
        DirectoryListing files = new DirectoryListing(treeUri);
        Cursor cursor = null;
        try {
            String query = null;
            String[] queryArgs = null;
            // With since set, the filter is also sent as a selection. The loop below applies the
            // same test itself, so the result does not depend on the provider honoring the
            // selection.
            if (since != null) {
                query = "mime_type=? OR last_modified>=?";
                queryArgs = new String[]{
                        "vnd.android.document/directory", Long.toString(since)};
            }
            cursor = provider.query(children,
                    new String[]{
                            "document_id", "mime_type", "last_modified",
                            "_display_name"},
                    query, queryArgs, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Columns follow the projection: 0 id, 1 MIME type, 2 last modified, 3 display
                    // name. Rows with no MIME type are skipped entirely.
                    if (cursor.isNull(1))
                        continue;
                    String mimeType = cursor.getString(1);
                    // A missing timestamp counts as 0, so with since = 1000 an image with no
                    // timestamp is dropped, one at 900 is dropped, one at 1000 is kept, and
                    // directories are kept regardless.
                    long lastModifiedTime =
                            cursor.isNull(2) ? 0 : cursor.getLong(2);
                    // Keep directories, and images and videos modified since the given time.
                    if (mimeType.equals("vnd.android.document/directory") ||
                            ((mimeType.contains("image") ||
                                    mimeType.contains("video")) &&
                            (since == null ||
                                    lastModifiedTime >= since))) {
                        String displayName =
                                cursor.isNull(3) ? null : cursor.getString(3);
                        files.add(cursor.getString(0), mimeType,
                                lastModifiedTime, displayName);
                    }
                }
            }
        } catch (Exception ex) {
            // A failed query is only logged, and the listing is returned with whatever rows were
            // added before the failure.
            Log.w("UriFileContent", "Failed query: " + ex);
        } finally {
            closeQuietly(cursor);
        }
        return files;
    }

    public static List<Uri> listChildDocumentUris(Context context, Uri uri) {
        ContentResolver resolver =
                context.getContentResolver();
        // getDocumentId needs a document URI within a tree. listFiles passes
        // resolveDocument().getUri() rather than the raw URI for this reason.
        Uri childrenUri =
                DocumentsContract.buildChildDocumentsUriUsingTree(uri,
                        DocumentsContract.getDocumentId(uri));
        Cursor cursor = null;
        List<Uri> result = new ArrayList<>();
        try {
            cursor = resolver.query(childrenUri,
                    new String[]{"document_id", "mime_type"},
                    null,
                    null,
                    null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Uri documentUri =
                            DocumentsContract.buildDocumentUriUsingTree(uri,
                                    cursor.getString(0));
                    // Only directories become results; files and rows with a null MIME type are
                    // skipped.
                    if (!cursor.isNull(1) &&
                                    cursor.getString(1).equals("vnd.android.document/directory")) {
                        result.add(documentUri);
                    }
                }
            }
        } catch (Exception ex) {
            Log.w("UriFileContent", "Failed query: " + ex);
        } finally {
            closeQuietly(cursor);
        }
        return result;
    }

    @Override
    public long getLastModified() {
        // androidx reports 0 when the provider gives no timestamp, and it does not throw.
        return resolveDocument().lastModified();
    }

    @Override
    public FileInfo getFileInfo()
            throws IOException {
        return FileInfos.toFileInfo(this);
    }

    @Override
    public InputStream openInputStream()
            throws IOException {
        try {
            // Permission and bad-URI errors are wrapped so callers only handle IOException.
            // FileNotFoundException is already an IOException and passes through as is.
            return context.getContentResolver().openInputStream(uri);
        } catch (SecurityException | IllegalArgumentException ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public List<DocumentFile> listParents() {
        // Documents that androidx creates straight from a URI carry no parent reference, in which
        // case getParentFile returns null and the list stays empty.
        androidx.documentfile.provider.DocumentFile parent = resolveDocument().getParentFile();
        List<DocumentFile> parentFiles = new ArrayList<>(1);
        if (parent != null) {
            parentFiles.add(new SafDocumentFile(context, parent.getUri()));
        }
        return parentFiles;
    }

    @Override
    public void delete() {
        // The boolean result of delete is ignored, so a failed delete is not reported.
        resolveDocument().delete();
    }

    @Override
    public void copyFrom(File source)
            throws IOException {
        // Unlike writeFrom, once both streams are open neither is closed here; the true flag is
        // passed instead.
        FileInputStream input = new FileInputStream(source);
        OutputStream output;
        try {
            output = context.getContentResolver().openOutputStream(uri);
        } catch (IOException | RuntimeException ex) {
            closeQuietly(input);
            throw ex;
        }
        StreamBytes.copy(input,
                output,
                true);
    }

    @Override
    public boolean exists() {
        return resolveDocument().exists();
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
        // try-with-resources closes only the output. The input stream stays open and belongs to
        // the caller.
        try (OutputStream outputStream =
                     context.getContentResolver().openOutputStream(uri)) {
            StreamBytes.copy(inputStream, outputStream, false);
        }
    }

    @Override
    public String getName() {
        Cursor cursor;
        try {
            cursor = context.getContentResolver()
                            .query(uri,
                                    new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME},
                                    null,
                                    null,
                                    null);
            // A null cursor, a refused or invalid URI and an empty result all give a null name.
            if (cursor == null)
                return null;
        } catch (SecurityException | IllegalArgumentException ex) {
            return null;
        }
        String result = null;
        if (cursor.moveToFirst())
            result = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
        cursor.close();
        return result;
    }

    @Override
    public Uri rename(String newName)
            throws IOException {
        // The provider may give the renamed document a new URI, so callers must switch to the
        // returned one instead of keeping this object's URI.
        return DocumentsContract.renameDocument(context.getContentResolver(), uri, newName);
    }

    @Override
    public List<DocumentFile> listFiles() {
        List<Uri> uris =
                listChildDocumentUris(context, resolveDocument().getUri());
        List<DocumentFile> result = new ArrayList<>(uris.size());
        for (Uri uri : uris) {
            result.add(new SafDocumentFile(context, uri));
        }
        return result;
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
    public long length()  {
        Cursor cursor;
        try {
            cursor = context.getContentResolver()
                    .query(uri,
                            new String[]{DocumentsContract.Document.COLUMN_SIZE},
                            null,
                            null,
                            null);
            if (cursor == null)
                return 0;
        } catch (SecurityException | IllegalArgumentException ex) {
            return 0;
        }
        Long result = null;
        // If there is no row, or the query fails, the result is 0, which cannot be told apart from
        // an empty document.
        if (cursor.moveToFirst())
            result = cursor.getLong(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE));
        cursor.close();
        return result == null ? 0 : result;
    }

    @Override
    public String getMimeType() {
        // Asks the provider instead of reading the file extension as the other implementations do,
        // and may return null when the provider gives no type.
        return context.getContentResolver().getType(uri);
    }

    @Override
    public void createDirectory(String name)
            throws IOException {
        try {
            androidx.documentfile.provider.DocumentFile dir = resolveDocument();
            // A single-document URI makes androidx throw UnsupportedOperationException, which is
            // rethrown as IOException. The created directory, or null, is discarded.
            dir.createDirectory(name);
        } catch (UnsupportedOperationException ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public String getRootPath() {
        // SAF documents have no root string, so callers get null here.
        return null;
    }
}
