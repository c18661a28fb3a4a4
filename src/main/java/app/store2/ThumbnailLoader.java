/*
 * Fetches a thumbnail bitmap for a cloud file from Dropbox, Google Drive or Microsoft Graph.
 * Dropbox and Drive pick a cached client by the URI authority, while Graph uses one shared client.
 * Dropbox and Graph treat the URI path as the file path, and Drive uses the last path segment as
 * the file id. Each method returns null when the request, the download or the decoding fails, so
 * callers must handle a missing bitmap.
 */
package app.store2;

import app.account.ClientCache;
import app.account.DriveServiceCache;
import onedrive.OneDriveAuth;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ThumbnailSize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.BaseEntityCollectionRequest;
import com.microsoft.graph.models.ThumbnailSet;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.ThumbnailSetCollectionPage;
import com.microsoft.graph.requests.ThumbnailSetCollectionRequest;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

public class ThumbnailLoader {

    public static Bitmap loadFromCloud(Uri uri, ThumbnailSize dboxContext) {
        Bitmap bitmap = null;
        com.dropbox.core.v2.files.GetThumbnailBuilder design = ClientCache.getClient(uri.getAuthority()).files().getThumbnailBuilder(uri.getPath());

        DbxDownloader<FileMetadata> rc;
        try {
            // A failed request returns null before any stream is opened.
            rc = design.withSize(dboxContext).start();
        } catch (DbxException e) {
            return bitmap;
        }

        InputStream stream = new BufferedInputStream(rc.getInputStream());
        // decodeStream gives null for data it cannot decode.
        bitmap = BitmapFactory.decodeStream(stream);
        try {
            // Close errors are ignored because the bitmap is already decoded.
            stream.close();
        } catch (IOException e) {
        }

        return bitmap;
    }

    public static Bitmap loadFromDrive(Context ctx, Uri uri) {
        Bitmap bitmap = null;
        try {
            Drive service = DriveServiceCache.getDriveService(ctx, uri.getAuthority());
            // Only the thumbnailLink field is requested.
            File file = service.files().get(uri.getLastPathSegment())
                    .setFields("thumbnailLink").execute();
            String thumbUrl = file.getThumbnailLink();

            InputStream stream;
            // A file without a thumbnail link leaves the result null.
            if (thumbUrl != null) {
                // The download goes through the service's request factory, so it uses the same
                // credentials as the metadata call.
                HttpResponse response = service.getRequestFactory()
                        .buildGetRequest(new GenericUrl(thumbUrl)).execute();
                stream = new BufferedInputStream(response.getContent());
                bitmap = BitmapFactory.decodeStream(stream);
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }

        } catch (UserRecoverableAuthIOException e) {
            // This catch must come before the IOException catch, because the exception extends
            // IOException. Its intent is shown as a notification so the user can grant access
            // again.
            DriveServiceCache.showNotification(ctx, e.getIntent());
        } catch (IOException e) {
            Log.d("ObjectPreviewHelper", e.getLocalizedMessage(), e);
        }

        return bitmap;
    }

    /**
     * size is sent as the size query option of the thumbnails request.
     */
    public static Bitmap loadFromGraph(Uri uri, String size) {

        GraphServiceClient client = OneDriveAuth.getClient();
        if (client == null) return null;

        List options = new LinkedList<QueryOption>();
        options.add(new QueryOption("size", size));
        BaseEntityCollectionRequest request = (ThumbnailSetCollectionRequest) client.drive().root()
                .itemWithPath(uri.getPath())
                .thumbnails()
                .buildRequest(options);

        ThumbnailSetCollectionPage asPage;

        try {
            // Request errors surface as ClientException and give null.
            asPage = (ThumbnailSetCollectionPage) request.get();
        } catch (ClientException e) {
            return null;
        }

        List thumbnailSets = asPage.getCurrentPage();
        if (thumbnailSets.isEmpty()) {
            return null;
        }

        // Only the first thumbnail set on the first page is used, preferring its large image URL.
        ThumbnailSet connection = (ThumbnailSet) thumbnailSets.get(0);
        if (connection == null) {
            return null;
        }
        String tnUrl;
        // Takes the first size present, from large to medium to small. A present size with no URL
        // still gives null.
        if (connection.large != null) {
            tnUrl = connection.large.url;
        } else if (connection.medium != null) {
            tnUrl = connection.medium.url;
        } else if (connection.small != null) {
            tnUrl = connection.small.url;
        } else {
            return null;
        }
        if (tnUrl == null) {
            return null;
        }

        Bitmap bitmap = null;
        InputStream stream;
        try {
            // The URL is opened directly, without the Graph client.
            stream = new BufferedInputStream(new URL(tnUrl).openStream());
        } catch (IOException e) {
            Log.d("ObjectPreviewHelper", e.getLocalizedMessage(), e);
            return null;
        }

        bitmap = BitmapFactory.decodeStream(stream);
        try {
            stream.close();
        } catch (IOException e) {
        }

        return bitmap;
    }

}
