/*
 * Copies or moves one file from a source URI into a destination directory URI and returns the new
 * file's URI. transfer builds the destination differently for each scheme, then streams the source
 * content into it. For a move it deletes the source only after a length check, and it then tries
 * to carry over the modification time. fromUri is the dispatch point that turns a URI into the
 * DocumentFile for its scheme, and rename goes through it too.
 */
package app.files;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.account.DriveServiceCache;

public class FileTransfer {
    /**
     * Both arguments are URI strings. For smb, dbx, onedrv and ftp destinations, the directory
     * string must end with '/', because the file name is appended to it as text.
     */
    @SuppressLint("NewApi")
    public static Uri transfer(Context context, String fromFileUri, String toDirectoryUri, boolean move) throws IOException {
        DocumentFile fromFile = fromUri(context, Uri.parse(fromFileUri));
        String fileName = fromFile.getName();
        Uri toDirectory = Uri.parse(toDirectoryUri);

        Uri toUri;
        DocumentFile toFile;
        switch (toDirectory.getScheme()) {
            case "content":
                // A tree URI, such as one from a directory picker, is turned into the document URI
                // of the tree's root, so that createDocument receives a parent document.
                if (!DocumentsContract.isDocumentUri(context, toDirectory))
                    toDirectory = DocumentsContract.buildDocumentUriUsingTree(toDirectory,
                            DocumentsContract.getTreeDocumentId(toDirectory));

                toUri = DocumentsContract.createDocument(context.getContentResolver(), toDirectory, fromFile.getMimeType(), fileName);
                if (toUri == null)
                    throw new IOException("Error creating document.");
                toFile = fromUri(context, toUri);
                break;
            case "gdrive":
                File fileMetadata = new File();
                fileMetadata.setName(fileName);
                fileMetadata.setMimeType(fromFile.getMimeType());
                java.util.List<String> parents = new ArrayList<>();
                // The Drive parent ID is the last path segment of the directory URI, and the URI
                // authority selects the Drive service.
                parents.add(toDirectory.getLastPathSegment());
                fileMetadata.setParents(parents);
                Drive service = DriveServiceCache.getDriveService(context, toDirectory.getAuthority());
                try {
                    // Only an empty file with a name, type and parent is created here.
                    // setFields("id") limits the response to the new ID, and the bytes are written
                    // later through writeFrom.
                    fileMetadata = service.files().create(fileMetadata)
                            .setFields("id")
                            .execute();
                } catch (UserRecoverableAuthIOException e) {
                    DriveServiceCache.showNotification(context, e.getIntent());
                    throw e;
                }
                toUri = Uri.parse("gdrive://" + toDirectory.getEncodedAuthority() + "/" + fileMetadata.getId());
                toFile = fromUri(context, toUri);
                break;
            case "file":
                toUri = Uri.fromFile(new java.io.File(new java.io.File(toDirectory.getPath()), fileName));
                toFile = fromUri(context, toUri);
                // Local, smb, dbx, onedrv and ftp destinations refuse to overwrite an existing
                // file, while content and gdrive always create a new one.
                if (toFile.exists())
                    throw new IOException("File does already exist.");
                break;
            case "smb":
            case "dbx":
            case "onedrv":
            case "ftp":
                toUri = Uri.parse(toDirectoryUri + fileName);
                toFile = fromUri(context, toUri);
                if (toFile.exists())
                    throw new IOException("File does already exist.");
                break;
            default:
                throw new IOException("Unknown destination scheme " + toDirectory.getScheme() + ".");
        }

        // The time is read before copying, because a move deletes the source before the time is
        // applied.
        long lastModified = fromFile.getLastModified();
        try (InputStream fromFileStream = new BufferedInputStream(fromFile.openInputStream())) {
            toFile.writeFrom(fromFileStream);
        }
        // Only a move checks lengths. On a mismatch, both files stay in place and the source is
        // not deleted.
        if (move) {
            if (toFile.length() != fromFile.length())
                throw new IOException("File lengths of source and destination files not equal.");
            fromFile.delete();
        }

        // Setting the time is best effort: an IOException here does not undo the finished copy or
        // move.
        try {
            toFile.setLastModified(lastModified);
        } catch (IOException e) {
            // disregard
        }

        return toUri;
    }

    public static DocumentFile fromUri(Context context, Uri uri) throws IOException {
        String scheme = uri.getScheme();

        // Scheme matching is exact and case-sensitive. http and https map to different wrappers,
        // and any other scheme is rejected with an IOException.
        if (scheme.equals("file")) {
            return new LocalFile(context, uri);
        } else if (scheme.equals("content")) {
            return new SafDocumentFile(context, uri);
        } else if (scheme.equals("ftp")) {
            return new FtpFile(context, uri);
        } else if (scheme.equals("smb")) {
            return new SmbFile(context, uri);
        } else if (scheme.equals("dbx")) {
            return new DropboxFile(uri);
        } else if (scheme.equals("gdrive")) {
            return new GoogleDriveFile(context, uri);
        } else if (scheme.equals("onedrv")) {
            return new OneDriveFile(uri);
        } else if (scheme.equals("http")) {
            return new UnsupportedUriFile(uri);
        } else if (scheme.equals("https")) {
            return new OpaqueUriFile(uri);
        } else if (scheme.equals("rtsp")) {
            return new RtspFile(uri);
        } else
            throw new IOException("Scheme " + scheme + " not supported.");
    }

    public static Uri rename(Context context, String uri, String newFileName) throws IOException {
        DocumentFile oldFile = fromUri(context, Uri.parse(uri));
        return oldFile.rename(newFileName);
    }
}
