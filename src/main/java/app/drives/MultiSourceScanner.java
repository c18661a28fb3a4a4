/*
 * Scans media sources for image and video files and reconciles them with the objects already
 * stored for one account. Document trees, local folders, FTP, Dropbox and SMB are chosen by URI
 * scheme, while Google Drive and OneDrive are listed through their own APIs. Each public sync
 * method first walks its source into a TransferQueue of records, coded 3 for images and 5 for
 * videos, then reads the account's stored objects through a MediaCursor and matches each stored
 * URI against the scan. Stale objects are deleted, matched records refreshed and unmatched ones
 * saved as new; local document and Google Drive syncs then write folder links. Every method that
 * opens ObjectStore with getInstance closes it with release.
 */
package app.drives;

import android.content.ContentProviderClient;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import drives.ScanListener;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.DriveItemCollectionPage;
import com.microsoft.graph.requests.DriveItemCollectionRequestBuilder;
import com.microsoft.graph.requests.DriveItemRequestBuilder;
import com.microsoft.graph.requests.GraphServiceClient;

import app.nodes.Account;

import common.lib.util.file.FileUtils;

import app.account.ClientCache;
import app.account.DriveServiceCache;

import cursor.MediaCursor;


import com.dropbox.core.v2.DbxClientV2;

import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;

import com.drew.metadata.Metadata;

import app.files.DocumentFile;
import app.files.DropboxFile;
import app.files.FileInfo;
import app.files.FileInfo2;
import app.files.FileTransfer;
import app.files.FtpNames;
import app.files.GoogleDriveFile;
import app.files.MimeTypes;
import app.files.OneDriveFile;
import app.files.SafDocumentFile;

import app.format.ImageMetadata;

import app.ftp.ServerConnections;

import geo.GeoPoint;

import app.util.ExifReader;
import app.util.FileUriHelper;
import app.smb.SmbCredentials;

import mime.FileMimeLookup;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import media.MediaObject;
import app.objects.ObjectRef;

import onedrive.OneDriveAuth;

import jcifs.smb.SmbFile;

import app.store2.ObjectStore;
import app.store2.PreviewDataSource;
import app.store2.SyncItem;

import java.time.OffsetDateTime;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TimeZone;

public class MultiSourceScanner
{
    /**
     * Used only for the debug message logged when a stored object has no data.
     */
    private static final String TAG = "MediaScanner";
    /**
     * Passed to ImageMetadata.extractDate in indexMedia as the time zone for dates read from EXIF
     * metadata.
     */
    private static final TimeZone UTC_ZONE = TimeZone.getTimeZone("UTC");

    /**
     * Serves the content resolver, the Drive service cache, server connections, SMB credentials
     * and every ObjectStore lookup.
     */
    private final Context context;
    /**
     * Account stamped on every SyncItem and used in each queryNodeObjects call, so a sync only
     * compares against and deletes objects of this account.
     */
    private final Account source;

    public MultiSourceScanner(Context context, Account source)
    {
        this.context = context;
        this.source = source;
    }

    private Set<String> collectParentFolders(Set<String> uris, ScanListener listener)
    {
        Set<String> parents = new HashSet<>();

        for (String uri : uris)
        {
            Uri fileUri = Uri.parse(uri);

            File dbFile;
            try
            {
                dbFile = DriveServiceCache.getDriveService(context, fileUri.getAuthority())
                        .files().get(fileUri.getLastPathSegment()).setFields("name,parents").execute();
            }
            catch (UserRecoverableAuthIOException e)
            {
                // An authorization problem the user can resolve posts the notification carrying
                // the recovery intent, then the item is skipped.
                DriveServiceCache.showNotification(context, e.getIntent());
                if (listener != null)
                    listener.onError(fileUri, "Authentication required.");
                continue;
            }
            catch (IOException e)
            {
                if (listener != null)
                    listener.onError(fileUri, "Problem getting folder details. " + e.getLocalizedMessage());
                continue;
            }

            List<String> dbParents = dbFile.getParents();
            // An item with no parents list ends the climb on that branch.
            if (dbParents == null)
                continue;

            Set<String> parentUris = new HashSet<>();
            for (String parentId : dbParents)
            {
                parentUris.add("gdrive://" + fileUri.getEncodedAuthority() + "/" + parentId);
            }

            parents.addAll(parentUris);
            // Parents found on this level are added before the recursion collects the levels above
            // them.
            parents.addAll(collectParentFolders(parentUris, listener));
        }

        return parents;
    }

    /**
     * Dispatches on the URI scheme and returns the image and video records found under rootUri,
     * recursing into subfolders. foldersToSkip is checked on entry to every call, recursive ones
     * included, so a skipped folder cuts off its whole subtree. Schemes not listed fall through
     * the switch and give an empty queue. Marking a folder removed means it could not be read; the
     * sync loops then keep stored objects whose URIs start with that folder instead of deleting
     * them.
     */
    private TransferQueue scanUri(String rootUri, Set<String> foldersToSkip, ScanListener listener, LinkIndex folderGraph)
    {
        final TransferQueue result = new TransferQueue();

        if (foldersToSkip.contains(rootUri))
            return result;

        Uri folderUri = Uri.parse(rootUri);
        switch (folderUri.getScheme())
        {
            case "content":
                // The tree root's URI and display name go into folderGraph, which syncScheme later
                // passes to saveFolderTree.
                androidx.documentfile.provider.DocumentFile file = androidx.documentfile.provider.DocumentFile.fromTreeUri(context, folderUri);
                folderGraph.put(file.getUri().toString(), file.getName());

                ContentProviderClient client;
                try
                {
                    // Acquiring the client can throw SecurityException; the folder is then
                    // reported and yields nothing.
                    client = context.getContentResolver().acquireContentProviderClient(folderUri);
                }
                catch (SecurityException e)
                {
                    if (listener != null)
                        listener.onError(folderUri, e.getLocalizedMessage());
                    return result;
                }

                if (client != null)
                {
                    try
                    {
                        // One provider client serves the whole recursive walk; modifiedSince is
                        // null, so every child is listed regardless of its date.
                        result.merge(scanProviderDocuments(client, file, listener, folderGraph, null));
                    }
                    finally
                    {
                        // ContentProviderClient.close exists only from API 24; older releases need
                        // release. The finally block frees the client even when the walk throws.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            client.close();
                        else
                            client.release();
                    }
                }

                break;

            case "file":
                java.io.File folder = new java.io.File(folderUri.getPath());

                // A folder that holds a .nomedia file, or is hidden itself, is skipped with
                // everything below it, because subfolders are reached only through this recursion.
                if (new java.io.File(folder, ".nomedia").exists() || folder.isHidden())
                    break;

                try
                {
                    // Symbolic-linked folders are never followed, so a link pointing back up the
                    // tree cannot make the walk loop.
                    if (FileUtils.isSymbolicLink(folder))
                        break; // skip, excluded
                }
                catch (Exception e)
                {
                    if (listener != null)
                        listener.onError(folderUri, e.getLocalizedMessage());
                    break;
                }

                java.io.File[] files;
                try
                {
                    // Listing a very large directory can exhaust memory; the error is reported and
                    // the folder yields nothing instead of ending the scan.
                    files = folder.listFiles();
                }
                catch (OutOfMemoryError e)
                {
                    if (listener != null)
                        listener.onError(folderUri, e.getLocalizedMessage());
                    break;
                }

                // listFiles gives null when the path is not a readable directory.
                if (files == null)
                    break;

                for (java.io.File file1 : files)
                {
                    if (file1.isDirectory())
                    {
                        try
                        {
                            if (FileUtils.isSymbolicLink(file1))
                                continue;
                        }
                        catch (Exception e)
                        {
                            if (listener != null)
                                listener.onError(folderUri, e.getLocalizedMessage());
                            continue;
                        }

                        // Each subdirectory re-enters scanUri, so the skip set, the .nomedia check
                        // and the hidden check apply again at every level.
                        Uri childUri = Uri.fromFile(file1);
                        result.merge(scanUri(childUri.toString(), foldersToSkip, listener, folderGraph));
                    }
                    else
                    {
                        // The type comes from the file name alone; a name with no known type gives
                        // null and the file is ignored. A type counts as image or video when it
                        // contains that word, e.g. image/jpeg gives code 3 and video/mp4 gives
                        // code 5.
                        String mimeType = MimeTypes.normalize(FileMimeLookup.lookup(file1.getName()));
                        if (mimeType != null)
                        {
                            boolean isImage = mimeType.contains("image");
                            boolean isVideo = mimeType.contains("video");

                            if ((isImage || isVideo) && !file1.isHidden())
                            {
                                try
                                {
                                    if (FileUtils.isSymbolicLink(file1))
                                        continue;
                                }
                                catch (Exception e)
                                {
                                    if (listener != null)
                                        listener.onError(folderUri, e.getLocalizedMessage());
                                    continue;
                                }

                                try
                                {
                                    // The canonical path makes the record URI match the canonical
                                    // roots and exclusions built in syncScheme and the URIs stored
                                    // by earlier scans, so the lookup by URI in the sync loop
                                    // finds them.
                                    file1 = file1.getCanonicalFile();
                                }
                                catch (Exception e)
                                {
                                    if (listener != null)
                                        listener.onError(folderUri, e.getLocalizedMessage());
                                    continue;
                                }

                                if (isImage)
                                    result.add(new TransferRecord((short) 3, Uri.fromFile(file1), file1.lastModified()));
                                else if (isVideo)
                                    result.add(new TransferRecord((short) 5, Uri.fromFile(file1), file1.lastModified()));

                                if (listener != null)
                                    listener.onItemFound();
                            }
                        }
                    }
                }

                break;

            case "ftp":
                FTPClient ftpClient;
                try
                {
                    // ServerConnections supplies a connection for this URI; if it cannot be opened
                    // the folder is marked removed, so stored files under it survive this sync.
                    ftpClient = ServerConnections.open(context, folderUri);
                }
                catch (Exception e)
                {
                    if (listener != null)
                        listener.onError(folderUri, e.getLocalizedMessage());
                    result.markRemoved(rootUri);
                    return result;
                }

                FTPFile[] entries = null;
                try
                {
                    // When the path cannot be entered, entries stays null and the folder adds
                    // nothing. The connection is released in finally before any recursion, so each
                    // subfolder opens its own.
                    if (ftpClient.changeWorkingDirectory(folderUri.getPath()))
                        entries = ftpClient.listFiles();
                }
                catch (Exception e)
                {
                    if (listener != null)
                        listener.onError(folderUri, e.getLocalizedMessage());
                    result.markRemoved(rootUri);
                    return result;
                }
                finally
                {
                    ServerConnections.release(folderUri);
                }

                if (entries != null)
                {
                    for (FTPFile entry : entries)
                    {
                        // Names go through FtpNames.encode before being appended, and the MIME
                        // type is then derived from the resulting URI string, not from the raw
                        // name.
                        String childUriString = rootUri + "/" + FtpNames.encode(entry.getName());

                        if (entry.isDirectory())
                        {
                            result.merge(scanUri(childUriString, foldersToSkip, listener, folderGraph));
                        }
                        else if (entry.isFile())
                        {
                            String mimeType = MimeTypes.normalize(FileUriHelper.getMimeType(childUriString));
                            if (mimeType != null)
                            {
                                boolean isImage = mimeType.contains("image");
                                boolean isVideo = mimeType.contains("video");

                                if ((isImage || isVideo))
                                {
                                    if (listener != null)
                                        listener.onItemFound();

                                    Uri childUri = Uri.parse(childUriString);
                                    if (isImage)
                                        result.add(new TransferRecord((short) 3, childUri, entry.getTimestamp().getTimeInMillis()));
                                    else if (isVideo)
                                        result.add(new TransferRecord((short) 5, childUri, entry.getTimestamp().getTimeInMillis()));
                                }
                            }
                        }
                    }
                }

                break;

            case "dbx":
                // The Dropbox client is looked up in ClientCache by the URI authority.
                DbxClientV2 dropboxClient = ClientCache.getClient(folderUri.getAuthority());
                ListFolderResult listing = null;

                // Pages through the folder: the first pass calls listFolder and later passes
                // continue from the cursor while hasMore is true. The Dropbox API names its root
                // with an empty path, so "/" is mapped to "". A failure on any page returns the
                // records gathered so far and marks the folder removed.
                while (listing == null || listing.getHasMore())
                {
                    try
                    {
                        if (listing == null)
                        {
                            String path = folderUri.getPath();
                            if (path.equals("/"))
                                listing = dropboxClient.files().listFolder("");
                            else
                                listing = dropboxClient.files().listFolder(path);
                        }
                        else
                            listing = dropboxClient.files().listFolderContinue(listing.getCursor());
                    }
                    catch (Exception e)
                    {
                        if (listener != null)
                            listener.onError(folderUri, e.getLocalizedMessage());
                        result.markRemoved(rootUri);
                        return result;
                    }

                    List<com.dropbox.core.v2.files.Metadata> entries1 = listing.getEntries();
                    for (com.dropbox.core.v2.files.Metadata entry : entries1)
                    {
                        if (entry instanceof FolderMetadata)
                        {
                            // Child URIs append the entry name after a slash, without the encoding
                            // the FTP branch applies.
                            result.merge(scanUri(rootUri + "/" + entry.getName(), foldersToSkip, listener, folderGraph));
                        }
                        else if (entry instanceof FileMetadata)
                        {
                            String mimeType = MimeTypes.normalize(FileMimeLookup.lookup(entry.getName()));
                            if (mimeType != null)
                            {
                                boolean isImage = mimeType.contains("image");
                                boolean isVideo = mimeType.contains("video");

                                if ((isImage || isVideo))
                                {
                                    if (listener != null)
                                        listener.onItemFound();

                                    String childUriString = rootUri + "/" + entry.getName();
                                    if (isImage)
                                        result.add(new TransferRecord((short) 3, Uri.parse(childUriString), ((FileMetadata) entry).getServerModified().getTime()));
                                    else if (isVideo)
                                        result.add(new TransferRecord((short) 5, Uri.parse(childUriString), ((FileMetadata) entry).getServerModified().getTime()));
                                }
                            }
                        }
                    }
                }

                break;

            case "smb":
                SmbFile smbFile;
                try
                {
                    // Credentials come from SmbCredentials for this URI. If even the SmbFile
                    // cannot be built the result is empty and the folder is not marked removed,
                    // whereas failures of the network calls below do mark it.
                    smbFile = new SmbFile(rootUri, SmbCredentials.getAuthentication(context, folderUri));
                }
                catch (Exception e)
                {
                    if (listener != null)
                        listener.onError(folderUri, e.getLocalizedMessage());
                    return result;
                }

                boolean isHidden;
                try
                {
                    isHidden = smbFile.isHidden();
                }
                catch (Exception e)
                {
                    if (listener != null)
                        listener.onError(folderUri, e.getLocalizedMessage());
                    result.markRemoved(rootUri);
                    return result;
                }

                // Hidden SMB folders are skipped with their whole subtree.
                if (isHidden)
                    break;

                SmbFile noMediaFile;
                try
                {
                    noMediaFile = new SmbFile(smbFile, ".nomedia");
                }
                catch (Exception e)
                {
                    if (listener != null)
                        listener.onError(folderUri, e.getLocalizedMessage());
                    return result;
                }

                boolean hasNoMedia;
                try
                {
                    hasNoMedia = noMediaFile.exists();
                }
                catch (Exception e)
                {
                    if (listener != null)
                        listener.onError(folderUri, e.getLocalizedMessage());
                    result.markRemoved(rootUri);
                    return result;
                }

                // As with local folders, a .nomedia file excludes this folder and everything below
                // it.
                if (hasNoMedia)
                    break;

                SmbFile[] smbFiles;
                try
                {
                    smbFiles = smbFile.listFiles();
                }
                catch (Exception e)
                {
                    if (listener != null)
                        listener.onError(folderUri, e.getLocalizedMessage());
                    result.markRemoved(rootUri);
                    return result;
                }

                if (smbFiles == null)
                    break;

                for (SmbFile file1 : smbFiles)
                {
                    boolean isDirectory;
                    try
                    {
                        isDirectory = file1.isDirectory();
                    }
                    catch (Exception e)
                    {
                        if (listener != null)
                            listener.onError(folderUri, e.getLocalizedMessage());
                        // When a child's type cannot be read, the parent folder is marked removed,
                        // which keeps stored objects under it, and that child is skipped.
                        result.markRemoved(rootUri);
                        continue;
                    }

                    String filePath = rootUri + file1.getName();
                    if (isDirectory)
                    {
                        result.merge(scanUri(filePath, foldersToSkip, listener, folderGraph));
                    }
                    else
                    {
                        String mimeType = MimeTypes.normalize(FileUriHelper.getMimeType(filePath));
                        if (mimeType != null)
                        {
                            boolean isImage = mimeType.contains("image");
                            boolean isVideo = mimeType.contains("video");
                            if (isImage || isVideo)
                            {
                                boolean fileHidden;
                                try
                                {
                                    fileHidden = file1.isHidden();
                                }
                                catch (Exception e)
                                {
                                    if (listener != null)
                                        listener.onError(folderUri, e.getLocalizedMessage());
                                    // When the hidden flag cannot be read the file is marked
                                    // added, which makes the sync loop keep any stored object for
                                    // it instead of deleting it.
                                    result.markAdded(filePath);
                                    continue;
                                }

                                if (!fileHidden)
                                {
                                    if (listener != null)
                                        listener.onItemFound();

                                    if (isImage)
                                        result.add(new TransferRecord((short) 3, Uri.parse(filePath), file1.getLastModified()));
                                    else if (isVideo)
                                        result.add(new TransferRecord((short) 5, Uri.parse(filePath), file1.getLastModified()));
                                }
                            }
                        }
                    }
                }

                break;
        }

        return result;
    }

    /**
     * Lists one document folder's children with a single SafDocumentFile query, limited to entries
     * modified since modifiedSince when that is not null, and recurses into each child whose MIME
     * type is the document directory type. Each subfolder is linked in folderGraph to its parent
     * under its name, and each image or video is tagged with its parent folder URI, giving
     * saveFolderTree the tree it writes later. Entries without a MIME type are skipped.
     */
    private TransferQueue scanProviderDocuments(ContentProviderClient client, androidx.documentfile.provider.DocumentFile folder, ScanListener listener, LinkIndex folderGraph, Long modifiedSince)
    {
        final TransferQueue result = new TransferQueue();
        List<FileInfo2> entries = SafDocumentFile.queryChildEntries(client, folder.getUri(), modifiedSince).getChildren();

        for (FileInfo2 entry : entries)
        {
            String type = entry.getMimeType();
            if (type == null)
                continue;

            if (type.equals("vnd.android.document/directory"))
            {
                // fromSingleUri wraps the child's document URI so the recursive call can query
                // that folder's children.
                androidx.documentfile.provider.DocumentFile subFolder = androidx.documentfile.provider.DocumentFile.fromSingleUri(context, entry.getUri());
                folderGraph.putLinked(subFolder.getUri().toString(), entry.getName(), folder.getUri().toString());
                result.merge(scanProviderDocuments(client, subFolder, listener, folderGraph, modifiedSince));
            }
            else if (type.contains("image"))
            {
                if (listener != null)
                    listener.onItemFound();

                result.add(new TransferRecord((short) 3, entry.getUri(), entry.getLastModified()));
                folderGraph.addTag(entry.getUri().toString(), folder.getUri().toString());
            }
            else if (type.contains("video"))
            {
                if (listener != null)
                    listener.onItemFound();

                result.add(new TransferRecord((short) 5, entry.getUri(), entry.getLastModified()));
                folderGraph.addTag(entry.getUri().toString(), folder.getUri().toString());
            }
        }

        return result;
    }

    /**
     * Starts from the folders that syncParents returns for the saved URIs, then walks folderTags
     * breadth first: each folder's group of linked ids is added to the set to store and queued
     * unless already visited, so every folder reachable from the saved items is written. Each
     * folder is then stored with its title from folderTags and its group, or an empty set when it
     * has none. savedFolders only marks visited ids, and null ids in a group are not queued.
     */
    private void saveFolderTree(Set<String> savedUris, LinkIndex folderTags, ScanListener listener)
    {
        final ObjectStore dataSource = ObjectStore.getInstance(context);
        final Set<String> savedParents = dataSource.syncParents(savedUris, folderTags);

        final Set<String> savedFolders = new HashSet<>();
        final Queue<String> queue = new ArrayDeque<>(savedParents);

        while (!queue.isEmpty())
        {
            final String item = queue.poll();
            final Set<String> group = folderTags.getGroup(item);
            savedFolders.add(item);

            if (group == null)
                continue;

            savedParents.addAll(group);

            for (String groupId : group)
            {
                if (groupId != null && !savedFolders.contains(groupId))
                    queue.offer(groupId);
            }
        }

        for (final String folder : savedParents)
        {
            Set<String> group = folderTags.getGroup(folder);
            String title = folderTags.get(folder);
            dataSource.storeChildren(folder, title, group == null ? Collections.<String>emptySet() : group);
        }

        ObjectStore.release();
    }

    /**
     * Refreshes Google Drive objects that already exist, using the listing metadata in fileSet
     * keyed by URI string. Images are converted by toDriveEntry and flushed through storePhotos in
     * batches of 40; videos are written one by one by insertDriveMedia. Example: 95 images give
     * two flushes of 40 inside the loop and a final flush of 15. Progress is reported with false,
     * where the save methods report true.
     */
    private void storeDriveItems(List<TransferRecord> entries, Map<String, File> fileSet, ScanListener listener)
    {
        List<SyncItem> onCacheList = new ArrayList<>(40);
        ObjectStore dataSource = ObjectStore.getInstance(context);

        for (TransferRecord entry : entries)
        {
            switch (entry.getId())
            {
                case 3:
                    File dbFile = fileSet.get(entry.getUri().toString());
                    onCacheList.add(toDriveEntry(entry.getUri(), dbFile));
                    break;

                case 5:
                    dbFile = fileSet.get(entry.getUri().toString());
                    insertDriveMedia(entry.getUri(), dbFile);
                    break;
            }

            if (listener != null)
                listener.onProgress(false);

            if (onCacheList.size() >= 40)
            {
                dataSource.storePhotos(onCacheList);
                onCacheList.clear();
            }
        }

        if (!onCacheList.isEmpty())
            dataSource.storePhotos(onCacheList);

        ObjectStore.release();
    }

    /**
     * Same batching as storeDriveItems for OneDrive: images go through toOneDriveEntry in batches
     * of 40 and videos through insertOneDriveMedia, each looked up by URI string in fileSet, which
     * scanOneDriveFolder filled.
     */
    private void storeOneDriveItems(List<TransferRecord> entries, Map<String, DriveItem> fileSet, ScanListener listener)
    {
        List<SyncItem> onCacheList = new ArrayList<>(40);
        ObjectStore dataSource = ObjectStore.getInstance(context);

        for (TransferRecord entry : entries)
        {
            switch (entry.getId())
            {
                case 3:
                    DriveItem item = fileSet.get(entry.getUri().toString());
                    onCacheList.add(toOneDriveEntry(entry.getUri(), item));
                    break;

                case 5:
                    item = fileSet.get(entry.getUri().toString());
                    insertOneDriveMedia(entry.getUri(), item);
                    break;
            }

            if (listener != null)
                listener.onProgress(false);

            if (onCacheList.size() >= 40)
            {
                dataSource.storePhotos(onCacheList);
                onCacheList.clear();
            }
        }

        if (!onCacheList.isEmpty())
            dataSource.storePhotos(onCacheList);

        ObjectStore.release();
    }

    /**
     * Rebuilds stored local or document items from the files themselves: images through
     * buildEntry, batched 40 at a time, and videos through indexMedia with isScan false, so no
     * Drive folder records are written. An IOException for one item is reported and that item
     * skipped without a progress call.
     */
    private void storeLocalItems(List<TransferRecord> entries, ScanListener listener)
    {
        List<SyncItem> onCacheList = new ArrayList<>(40);
        ObjectStore dataSource = ObjectStore.getInstance(context);

        for (TransferRecord entry : entries)
        {
            try
            {
                switch (entry.getId())
                {
                    case 3:
                        SyncItem entry1 = buildEntry(entry.getUri());
                        if (entry1 != null)
                            onCacheList.add(entry1);
                        break;

                    case 5:
                        indexMedia(entry.getUri(), false);
                        break;
                }
            }
            catch (IOException e)
            {
                if (listener != null)
                    listener.onError(entry.getUri(), e.getLocalizedMessage());
                continue;
            }

            if (listener != null)
                listener.onProgress(false);

            if (onCacheList.size() >= 40)
            {
                dataSource.storePhotos(onCacheList);
                onCacheList.clear();
            }
        }

        if (!onCacheList.isEmpty())
            dataSource.storePhotos(onCacheList);

        ObjectStore.release();
    }

    /**
     * For each folder URI, fetches its name and parents, stores the folder with its parent URIs,
     * then recurses on those parents until a folder has none. A fetch failure silently drops that
     * folder and every ancestor reached only through it.
     */
    private static void collectDriveFolders(PreviewDataSource dataSource, Drive drive, Set<String> parentFolders)
    {
        for (String rootUri : parentFolders)
        {
            Uri folderUri = Uri.parse(rootUri);

            File dbFile;
            try
            {
                dbFile = drive.files().get(folderUri.getLastPathSegment()).setFields("name,parents").execute();
            }
            catch (IOException e)
            {
                continue;
            }

            List<String> dbParents = dbFile.getParents();
            Set<String> dbParentsUriSet = new HashSet<>();
            if (dbParents != null)
            {
                for (String parentId : dbParents)
                {
                    dbParentsUriSet.add("gdrive://" + folderUri.getEncodedAuthority() + "/" + parentId);
                }
            }

            dataSource.storeChildren(rootUri, dbFile.getName(), dbParentsUriSet);
            collectDriveFolders(dataSource, drive, dbParentsUriSet);
        }
    }

    /**
     * Builds gdrive URIs for the item's parents, passes them with the item URI to removeChildren,
     * then writes the whole ancestor chain through collectDriveFolders using the Drive service for
     * the URI authority.
     */
    private void recordDriveRoot(PreviewDataSource dataSource, Uri newUri, GoogleDriveFile docFile) throws IOException
    {
        List<String> parents = docFile.getParents();
        Set<String> parentSet = new HashSet<>();
        if (parents != null)
        {
            for (String parentId : parents)
            {
                parentSet.add("gdrive://" + newUri.getEncodedAuthority() + "/" + parentId);
            }
        }
        dataSource.removeChildren(newUri.toString(), parentSet);

        Drive drive = DriveServiceCache.getDriveService(context, newUri.getAuthority());

        collectDriveFolders(dataSource, drive, parentSet);
    }

    /**
     * Uses the date that GoogleDriveFile.toFileInfo extracts and marks it exact; without one it
     * falls back to the modified time and flags the date ambiguous. A missing modified time leaves
     * new Date(0), also flagged ambiguous.
     */
    private SyncItem toDriveEntry(Uri uri, File dbFile)
    {
        FileInfo fi = GoogleDriveFile.toFileInfo(dbFile);
        boolean hasExact, ambiguous;

        if (fi.getDate() != null)
        {
            hasExact = true;
            ambiguous = false;
        }
        else
        {
            DateTime dateTime = dbFile.getModifiedTime();
            long date = 0;
            if (dateTime != null)
                date = dateTime.getValue();

            fi.setDate(new Date(date));
            hasExact = false;
            ambiguous = true;
        }

        return new SyncItem(source, uri, fi.getTitle(), fi.getDate(), hasExact, ambiguous, fi.getSource());
    }

    /**
     * For each saved Drive item, reads its listing from fileSet, derives its parent folder URIs,
     * collects them and passes them with the item to removeChildren. The direct parents plus all
     * their ancestors are then fetched one by one and stored with their names and their own
     * parents, writing the hierarchy above every saved item. A folder whose fetch fails is
     * reported and skipped.
     */
    private void updateDriveFolders(Set<String> savedUris, Map<String, File> fileSet, ScanListener listener)
    {
        ObjectStore dataSource = ObjectStore.getInstance(context);
        Set<String> filePathParentSet = new HashSet<>();

        for (String rootUri : savedUris)
        {
            File dbFile = fileSet.get(rootUri);
            List<String> parents = dbFile.getParents();
            Set<String> parentSet = new HashSet<>();

            if (parents != null)
            {
                Uri folderUri = Uri.parse(rootUri);
                for (String parent : parents)
                {
                    parentSet.add("gdrive://" + folderUri.getEncodedAuthority() + "/" + parent);
                }

                filePathParentSet.addAll(parentSet);
            }

            dataSource.removeChildren(rootUri, parentSet);
        }

        // collectParentFolders returns only levels above its inputs, so the direct parents already
        // gathered are kept alongside the grandparents and higher.
        filePathParentSet.addAll(collectParentFolders(filePathParentSet, listener));

        for (String rootUri : filePathParentSet)
        {
            Uri folderUri = Uri.parse(rootUri);

            File dbFile;
            try
            {
                dbFile = DriveServiceCache.getDriveService(context, folderUri.getAuthority())
                        .files().get(folderUri.getLastPathSegment()).setFields("name,parents").execute();
            }
            catch (UserRecoverableAuthIOException e)
            {
                DriveServiceCache.showNotification(context, e.getIntent());

                if (listener != null)
                    listener.onError(folderUri, "Authentication required.");
                continue;
            }
            catch (IOException e)
            {
                if (listener != null)
                    listener.onError(folderUri, "Problem scanning folder details. " + e.getLocalizedMessage());
                continue;
            }

            List<String> parents = dbFile.getParents();
            Set<String> parentSet = new HashSet<>();
            if (parents != null)
            {
                for (String parent : parents)
                {
                    parentSet.add("gdrive://" + folderUri.getEncodedAuthority() + "/" + parent);
                }
            }

            dataSource.storeChildren(rootUri, dbFile.getName(), parentSet);
        }

        ObjectStore.release();
    }

    /**
     * Prefers the creation time; without it, falls back to the modified time, or epoch 0 when that
     * is missing too, and flags the date ambiguous. hasExact is always false and no location is
     * stored; a missing name becomes an empty title.
     */
    private void insertDriveMedia(Uri uri, File dbFile)
    {
        DateTime fileDateTime = dbFile.getCreatedTime();
        Date date = fileDateTime != null ? new Date(fileDateTime.getValue()) : null;

        String title = dbFile.getName();
        if (title == null)
            title = "";

        boolean ambiguous = false;

        if (date == null)
        {
            DateTime dateTime = dbFile.getModifiedTime();
            long modifiedDate = 0;
            if (dateTime != null)
                modifiedDate = dateTime.getValue();

            date = new Date(modifiedDate);
            ambiguous = true;
        }

        ObjectStore dataSource = ObjectStore.getInstance(context);
        dataSource.storePhotoInfos(source, uri.toString(), title, date, false, ambiguous, null);

        ObjectStore.release();
    }

    /**
     * Lists one OneDrive folder page by page and recurses into subfolders. Every file listed goes
     * into references under its URI for later storing. The folder is marked removed when any of
     * its pages fails.
     */
    private TransferQueue scanOneDriveFolder(String rootUri, ScanListener listener, Map<String, DriveItem> references)
    {
        final TransferQueue result = new TransferQueue();
        Uri folderUri = Uri.parse(rootUri);

        final GraphServiceClient graphClient = OneDriveAuth.getClient();
        if (graphClient == null)
        {
            if (listener != null)
                listener.onError(folderUri, "No Microsoft OneDrive client.");
            return result;
        }

        List<QueryOption> options = new ArrayList<>();
        // The server-side filter returns only folders and files carrying an image or video facet,
        // and select limits each item to the fields this scan and later conversion read.
        options.add(new QueryOption("filter", "folder ne null or (file ne null and (image ne null or video ne null))"));
        options.add(new QueryOption("select", "name,folder,file,createdDateTime,lastModifiedDateTime,location,photo"));

        DriveItemRequestBuilder folderRequest = graphClient.drive().root();
        // An empty path lists the drive root; otherwise the URI path is resolved as a path below
        // the root.
        if (!folderUri.getPath().isEmpty())
            folderRequest = folderRequest.itemWithPath(folderUri.getPath());

        DriveItemCollectionPage folder;
        try
        {
            folder = folderRequest.children().buildRequest(options).get();
        }
        catch (Exception e)
        {
            if (listener != null)
                listener.onError(folderUri, "Problem listing files. " + e.getLocalizedMessage());

            result.markRemoved(rootUri);
            return result;
        }

        while (true)
        {
            for (DriveItem file : folder.getCurrentPage())
            {
                if (file.folder != null)
                {
                    // A child folder's URI is the parent URI plus a slash and the raw item name,
                    // and it is scanned with the same listener and map.
                    String childUriString = rootUri + "/" + file.name;
                    result.merge(scanOneDriveFolder(childUriString, listener, references));
                }
                else if (file.file != null)
                {
                    // Every listed file counts as found and is stored in references, but only a
                    // MIME type containing image or video produces a record.
                    if (listener != null)
                        listener.onItemFound();

                    String childUriString = rootUri + "/" + file.name;
                    String mimeType = file.file.mimeType;

                    if (mimeType.contains("image"))
                        result.add(new TransferRecord((short) 3, Uri.parse(childUriString), file.lastModifiedDateTime.toInstant().toEpochMilli()));
                    else if (mimeType.contains("video"))
                        result.add(new TransferRecord((short) 5, Uri.parse(childUriString), file.lastModifiedDateTime.toInstant().toEpochMilli()));

                    references.put(childUriString, file);
                }
            }

            // A null next-page builder means the last page has been processed.
            DriveItemCollectionRequestBuilder page = folder.getNextPage();
            if (page != null)
            {
                try
                {
                    folder = page.buildRequest().get();
                }
                catch (Exception e)
                {
                    if (listener != null)
                        listener.onError(folderUri, "Can't get next page. " + e.getLocalizedMessage());
                    // A failed next page ends this folder with the entries already gathered and
                    // marks it removed, which keeps stored objects under it.
                    result.markRemoved(rootUri);
                    return result;
                }
            }
            else
                break;
        }

        return result;
    }

    /**
     * Same date rule as toDriveEntry, but the fallback is the item's lastModifiedDateTime
     * converted to epoch milliseconds, with no zero default.
     */
    private SyncItem toOneDriveEntry(Uri uri, DriveItem file)
    {
        FileInfo fi = OneDriveFile.toFileInfo(file);
        boolean ambiguous, hasExact;

        if (fi.getDate() != null)
        {
            hasExact = true;
            ambiguous = false;
        }
        else
        {
            fi.setDate(new Date(file.lastModifiedDateTime.toInstant().toEpochMilli()));
            hasExact = false;
            ambiguous = true;
        }

        return new SyncItem(source, uri, fi.getTitle(), fi.getDate(), hasExact, ambiguous, fi.getSource());
    }

    /**
     * Prefers createdDateTime; otherwise uses lastModifiedDateTime and flags the date ambiguous.
     * hasExact is always false and no location is stored.
     */
    private void insertOneDriveMedia(Uri uri, DriveItem file)
    {
        String title = file.name;
        OffsetDateTime fileDateTime = file.createdDateTime;

        Date date = fileDateTime != null ? new Date(fileDateTime.toInstant().toEpochMilli()) : null;

        if (title == null)
            title = "";

        boolean ambiguous = false;

        if (date == null)
        {
            OffsetDateTime dateTime = file.lastModifiedDateTime;
            date = new Date(dateTime.toInstant().toEpochMilli());
            ambiguous = true;
        }

        ObjectStore dataSource = ObjectStore.getInstance(context);
        dataSource.storePhotoInfos(source, uri.toString(), title, date, false, ambiguous, null);

        ObjectStore.release();
    }

    /**
     * Saves Google Drive records that no stored object matched, with the same 40-item image
     * batching as storeDriveItems, reporting progress with true. Every processed URI is returned
     * so scanDrive can pass them to updateDriveFolders.
     */
    private List<String> saveDriveItems(Collection<TransferRecord> entries, Map<String, File> fileSet, ScanListener listener)
    {
        List<String> externalSavedUris = new ArrayList<>();
        List<SyncItem> onCacheList = new ArrayList<>(40);
        ObjectStore dataSource = ObjectStore.getInstance(context);

        for (TransferRecord entry : entries)
        {
            Uri uri = entry.getUri();
            switch (entry.getId())
            {
                case 3:
                    File dbFile = fileSet.get(uri.toString());
                    onCacheList.add(toDriveEntry(uri, dbFile));
                    break;

                case 5:
                    dbFile = fileSet.get(uri.toString());
                    insertDriveMedia(uri, dbFile);
                    break;
            }

            if (listener != null)
                listener.onProgress(true);

            externalSavedUris.add(uri.toString());

            if (onCacheList.size() >= 40)
            {
                dataSource.storePhotos(onCacheList);
                onCacheList.clear();
            }
        }

        if (!onCacheList.isEmpty())
            dataSource.storePhotos(onCacheList);

        ObjectStore.release();

        return externalSavedUris;
    }

    /**
     * Saves unmatched OneDrive records like saveDriveItems; scanOneDrive uses the returned list
     * only to decide whether to call onParentsResolved.
     */
    private List<String> saveOneDriveItems(Collection<TransferRecord> entries, Map<String, DriveItem> fileSet, ScanListener listener)
    {
        List<String> externalSavedUris = new ArrayList<>();
        List<SyncItem> onCacheList = new ArrayList<>(40);
        ObjectStore dataSource = ObjectStore.getInstance(context);

        for (TransferRecord entry : entries)
        {
            Uri uri = entry.getUri();
            switch (entry.getId())
            {
                case 3:
                    DriveItem item = fileSet.get(uri.toString());
                    onCacheList.add(toOneDriveEntry(uri, item));
                    break;

                case 5:
                    item = fileSet.get(uri.toString());
                    insertOneDriveMedia(uri, item);
                    break;
            }

            if (listener != null)
                listener.onProgress(true);

            externalSavedUris.add(uri.toString());

            if (onCacheList.size() >= 40)
            {
                dataSource.storePhotos(onCacheList);
                onCacheList.clear();
            }
        }

        if (!onCacheList.isEmpty())
            dataSource.storePhotos(onCacheList);

        ObjectStore.release();

        return externalSavedUris;
    }

    /**
     * Saves unmatched local or document records with buildEntry or indexMedia. Items failing with
     * IOException are reported, skipped and not returned.
     */
    private List<String> saveLocalItems(Collection<TransferRecord> entries, ScanListener listener)
    {
        List<String> externalSavedUris = new ArrayList<>();
        List<SyncItem> onCacheList = new ArrayList<>(40);
        ObjectStore dataSource = ObjectStore.getInstance(context);

        for (TransferRecord entry : entries)
        {
            Uri uri = entry.getUri();

            try
            {
                if (entry.getId() == 3)
                {
                    SyncItem entry1 = buildEntry(uri);
                    if (entry1 != null)
                        onCacheList.add(entry1);
                }
                else if (entry.getId() == 5)
                    indexMedia(uri, false);
            }
            catch (IOException e)
            {
                if (listener != null)
                    listener.onError(uri, e.getLocalizedMessage());
                continue;
            }

            if (listener != null)
                listener.onProgress(true);

            // Only document URIs are returned, since only document scans filled the folder graph
            // that saveFolderTree writes.
            if ("content".equals(uri.getScheme()))
                externalSavedUris.add(uri.toString());

            if (onCacheList.size() >= 40)
            {
                dataSource.storePhotos(onCacheList);
                onCacheList.clear();
            }
        }

        if (!onCacheList.isEmpty())
            dataSource.storePhotos(onCacheList);

        ObjectStore.release();

        return externalSavedUris;
    }

    /**
     * Writes one prepared item straight to the store, without batching.
     */
    public void insertEntry(SyncItem entry)
    {
        ObjectStore dataSource = ObjectStore.getInstance(context);
        dataSource.storeObject(entry);

        ObjectStore.release();
    }

    /**
     * Runs a full sync for one URI scheme: keeps only inputs and exclusions of that scheme, scans
     * each root, reconciles the scan with the account's stored objects, deletes stale ones, saves
     * new items, refreshes matched ones and finally writes the folder tree for document URIs. With
     * canFilterByDate set, date decides which matched items are skipped as unchanged.
     */
    public void syncScheme(Set<String> inputUrisTmp, Set<String> excludedUrisTmp, long date, boolean canFilterByDate, String scheme, ScanListener listener)
    {
        if (listener != null)
            listener.onStart();

        final Set<String> inputUris = new HashSet<>();

        for (String inputUri : inputUrisTmp)
        {
            Uri inputUri1 = Uri.parse(inputUri);
            if (!scheme.equals(inputUri1.getScheme()))
                continue;

            // File roots are canonicalized so they match the canonical URIs scanUri records; a
            // root that cannot be resolved is reported and dropped.
            if ("file".equals(scheme))
            {
                try
                {
                    inputUris.add(Uri.fromFile(new java.io.File(inputUri1.getPath()).getCanonicalFile()).toString());
                }
                catch (IOException e)
                {
                    if (listener != null)
                        listener.onError(inputUri1, e.getLocalizedMessage());
                }
            }
            else
                inputUris.add(inputUri);
        }

        final Set<String> excludedUris = new HashSet<>();

        for (String childUri : excludedUrisTmp)
        {
            Uri uri1 = Uri.parse(childUri);
            if (!scheme.equals(uri1.getScheme()))
                continue;

            if ("file".equals(scheme))
            {
                try
                {
                    // Exclusions are canonicalized the same way so the skip check in scanUri
                    // compares like with like.
                    excludedUris.add(Uri.fromFile(new java.io.File(uri1.getPath()).getCanonicalFile()).toString());
                }
                catch (IOException e)
                {
                    if (listener != null)
                        listener.onError(uri1, e.getLocalizedMessage());
                }
            }
            else
                excludedUris.add(childUri);
        }

        TransferQueue scanResult = new TransferQueue();
        LinkIndex folderTags = new LinkIndex();

        for (String inputUri : inputUris)
        {
            Set<String> rootExcludedUris;
            // Each root gets its own copy of the exclusions, because the loop below adds the other
            // roots to it.
            if (excludedUris.size() <= 0)
                rootExcludedUris = new HashSet<>();
            else
                rootExcludedUris = new HashSet<>(excludedUris);

            // Both loops walk the same set, so inputUri3 is the same String object as inputUri
            // only for the current root; every other root joins the skip set, so a root nested
            // inside another is scanned once, on its own turn.
            for (String inputUri3 : inputUris)
            {
                // Check reference equality. If equal then ignore it.
                if (inputUri3 != inputUri)
                    rootExcludedUris.add(inputUri3);
            }

            TransferQueue result1 = scanUri(inputUri, rootExcludedUris, listener, folderTags);
            scanResult.merge(result1);
        }


        final List<TransferRecord> onScanFoundList = new ArrayList<>();
        final List<ObjectRef> removeList = new ArrayList<>();
        final Set<String> externalSavedUris = new HashSet<>();

        final ObjectStore dataSource = ObjectStore.getInstance(context);
        // The cursor covers every stored object of the account, of every source; the scheme check
        // below narrows it.
        final MediaCursor cursor = dataSource.queryNodeObjects(source);

        while (cursor.moveToNext())
        {
            Short mediaType = cursor.getMediaType();
            if (mediaType == null)
                continue;

            // Only types 3 and 5 are reconciled; null and other types are left untouched.
            switch (mediaType)
            {
                case 3:
                case 5:
                    byte[] data = cursor.getData();
                    if (data == null)
                    {
                        // Shouldn't happen
                        Log.d(TAG, "Empty object data! Shouldn't happen. Deleting object.");
                        removeList.add(cursor.getRef());
                        continue;
                    }

                    // Object data holds the URI as bytes, decoded with the platform default
                    // charset, which is UTF-8 on Android.
                    String uriString = new String(data);

                    // Objects of other schemes are left alone, so syncing one source never deletes
                    // another's objects.
                    if (!scheme.equals(Uri.parse(uriString).getScheme()))
                        continue;

                    TransferRecord entry = scanResult.take(uriString);

                    if (entry != null)
                    {
                        // Matched document URIs join the folder-tree set whether or not the date
                        // filter skips them.
                        if ("content".equals(scheme))
                            externalSavedUris.add(uriString);

                        if (canFilterByDate)
                        {
                            long dateModified = cursor.getDateModified();

                            // An item is skipped only when its stored modification date is before
                            // date and after the scanned timestamp. Example: with date 1000 and
                            // stored 800, a scanned timestamp of 500 is skipped, 900 is refreshed,
                            // and a stored value of 1200 is always refreshed.
                            if (dateModified < date && dateModified > entry.getTimestamp())
                            {
                                if (listener != null)
                                    listener.onSkipped();
                                continue;
                            }
                        }

                        onScanFoundList.add(entry);
                    }
                    else
                    {
                        // Keep objects that were marked or that lie under a folder that could not be read
                        boolean shouldRemove;
                        if (scanResult.unmarkAdded(uriString))
                            shouldRemove = false;
                        else
                        {
                            shouldRemove = true;
                            for (String removedUri : scanResult.getRemovedKeys())
                            {
                                if (uriString.startsWith(removedUri))
                                {
                                    shouldRemove = false;
                                    break;
                                }
                            }
                        }

                        if (shouldRemove)
                            removeList.add(cursor.getRef());
                    }

                    break;
            }
        }
        cursor.close();

        // Remove entries that have no data or are no longer found
        for (ObjectRef item : removeList)
        {
            // Deletion runs after the cursor is closed, so the store is not changed while being
            // iterated.
            dataSource.removeObject(new MediaObject(source, item));

            if (listener != null)
                listener.onObjectRemoved();
        }
        removeList.clear();

        // The store is released before the save steps, each of which opens and releases it again.
        ObjectStore.release();

        // scanResult now holds only records that no stored object matched; these are saved as new.
        List<String> externalSavedUris1 = saveLocalItems(scanResult.getEntries(), listener);
        if (!externalSavedUris1.isEmpty())
        {
            externalSavedUris.addAll(externalSavedUris1);

            if (listener != null)
                listener.onParentsResolved();
        }

        if (!onScanFoundList.isEmpty())
        {
            // Matched records that passed the date filter are rewritten from the current files.
            storeLocalItems(onScanFoundList, listener);

            if (listener != null)
                listener.onBatchStored();

            onScanFoundList.clear();
        }

        if (!externalSavedUris.isEmpty())
        {
            // The tree is written last, after all items exist, using the folder graph gathered
            // during the scan.
            saveFolderTree(externalSavedUris, folderTags, listener);

            if (listener != null)
                listener.onFoldersSaved();
        }

        if (listener != null)
            listener.onFinish();
    }

    /**
     * Records the ancestor folders of one Drive item; the store stays open for the call and is
     * released even when building the file or a Drive request throws.
     */
    public void scanDriveRoot(Uri newUri) throws IOException
    {
        ObjectStore dataSource = ObjectStore.getInstance(context);

        try
        {
            GoogleDriveFile docFile = new GoogleDriveFile(context, newUri);
            recordDriveRoot(dataSource, newUri, docFile);
        }
        finally
        {
            ObjectStore.release();
        }
    }

    public void scanDrive(Set<String> selectedUris, long date, boolean canFilterByDate, ScanListener listener)
    {
        if (listener != null)
            listener.onStart();

        TransferQueue scanResult = new TransferQueue();
        Map<String, File> dbPairs = new HashMap<>();

        for (String selectedUri : selectedUris)
        {
            Uri folderUri = Uri.parse(selectedUri);

            String pageToken = null;
            // A null token requests the first page; the loop ends when the response carries no
            // next token.
            do
            {
                FileList fileList;
                try
                {
                    Drive service = DriveServiceCache.getDriveService(context, folderUri.getAuthority());

                    fileList = service.files().list()
                            .setFields("files(id,mimeType,modifiedTime,parents,createdTime,name," +
                                    "imageMediaMetadata/time,imageMediaMetadata(location(latitude,longitude))),nextPageToken")
                            .setPageToken(pageToken)
                            .setQ("trashed=false and (mimeType contains 'image/' or mimeType contains 'video/')")
                            .execute();
                }
                catch (UserRecoverableAuthIOException e)
                {
                    DriveServiceCache.showNotification(context, e.getIntent());

                    if (listener != null)
                        listener.onError(folderUri, "Authentication required.");

                    // A failed page marks the selected URI removed and abandons the rest of that
                    // URI's pages.
                    scanResult.markRemoved(selectedUri);
                    break;
                }
                catch (Exception e)
                {
                    if (listener != null)
                        listener.onError(folderUri, "Problem listing files. " + e.getLocalizedMessage());

                    scanResult.markRemoved(selectedUri);
                    break;
                }

                List<File> files = fileList.getFiles();
                if (files != null)
                {
                    for (File file : files)
                    {
                        if (listener != null)
                            listener.onItemFound();

                        String fullUri = "gdrive://" + folderUri.getEncodedAuthority() + "/" + file.getId();

                        String mimeType = file.getMimeType();

                        // The modified time, or 0 when absent, becomes the record timestamp for
                        // the date filter.
                        DateTime dateTime = file.getModifiedTime();
                        long date1 = 0;
                        if (dateTime != null)
                            date1 = dateTime.getValue();

                        if (mimeType.contains("image"))
                        {
                            scanResult.add(new TransferRecord((short) 3, Uri.parse(fullUri), date1));
                            dbPairs.put(fullUri, file);
                        }
                        else if (mimeType.contains("video"))
                        {
                            scanResult.add(new TransferRecord((short) 5, Uri.parse(fullUri), date1));
                            dbPairs.put(fullUri, file);
                        }
                    }
                }

                pageToken = fileList.getNextPageToken();
            }
            while (pageToken != null);
        }

        final List<TransferRecord> onScanFoundList = new ArrayList<>();
        final List<ObjectRef> removeList = new ArrayList<>();
        final Set<String> externalSavedUris = new HashSet<>();

        final ObjectStore dataSource = ObjectStore.getInstance(context);
        final MediaCursor cursor = dataSource.queryNodeObjects(source);

        while (cursor.moveToNext())
        {
            Short mediaType = cursor.getMediaType();
            if (mediaType == null)
                continue;

            switch (mediaType)
            {
                case 3:
                case 5:
                    byte[] data = cursor.getData();
                    if (data == null)
                    {
                        // Shouldn't happen
                        Log.d(TAG, "Empty object data! Shouldn't happen. Deleting object.");
                        removeList.add(cursor.getRef());
                        continue;
                    }

                    String uriString = new String(data);

                    if (!"gdrive".equals(Uri.parse(uriString).getScheme()))
                        continue;

                    TransferRecord entry = scanResult.take(uriString);

                    if (entry != null)
                    {
                        // Every matched Drive URI joins the folder set, even when the date filter
                        // then skips the item.
                        externalSavedUris.add(uriString);

                        if (canFilterByDate)
                        {
                            long dateModified = cursor.getDateModified();

                            if (dateModified < date && dateModified > entry.getTimestamp())
                            {
                                if (listener != null)
                                    listener.onSkipped();
                                continue;
                            }
                        }

                        onScanFoundList.add(entry);
                    }
                    else
                    {
                        // Keep objects that were marked or that lie under a folder that could not be read
                        boolean shouldRemove;
                        if (scanResult.unmarkAdded(uriString))
                            shouldRemove = false;
                        else
                        {
                            shouldRemove = true;
                            for (String removedUri : scanResult.getRemovedKeys())
                            {
                                if (uriString.startsWith(removedUri))
                                {
                                    shouldRemove = false;
                                    break;
                                }
                            }
                        }

                        if (shouldRemove)
                            removeList.add(cursor.getRef());
                    }

                    break;
            }
        }
        cursor.close();

        // Remove entries that have no data or are no longer found
        for (ObjectRef item : removeList)
        {
            dataSource.removeObject(new MediaObject(source, item));

            if (listener != null)
                listener.onObjectRemoved();
        }
        removeList.clear();

        ObjectStore.release();

        // Unmatched records are saved as new, and their URIs join the set of items whose parents
        // are written.
        List<String> externalSavedUris1 = saveDriveItems(scanResult.getEntries(), dbPairs, listener);
        if (!externalSavedUris1.isEmpty())
        {
            externalSavedUris.addAll(externalSavedUris1);

            if (listener != null)
                listener.onParentsResolved();
        }

        if (!onScanFoundList.isEmpty())
        {
            storeDriveItems(onScanFoundList, dbPairs, listener);

            if (listener != null)
                listener.onBatchStored();

            onScanFoundList.clear();
        }

        if (!externalSavedUris.isEmpty())
        {
            // Writes parent links and the ancestor folders of every saved or matched Drive item.
            updateDriveFolders(externalSavedUris, dbPairs, listener);

            if (listener != null)
                listener.onFoldersSaved();
        }

        if (listener != null)
            listener.onFinish();
    }

    /**
     * Scans each selected OneDrive folder recursively, then reconciles only onedrv objects,
     * deleting stale ones, saving new ones and refreshing matched ones. No folder tree is written
     * for OneDrive.
     */
    public void scanOneDrive(Set<String> selectedUris, long date, boolean canFilterByDate, ScanListener listener)
    {
        if (listener != null)
            listener.onStart();

        TransferQueue scanResult = new TransferQueue();
        HashMap<String, DriveItem> fileSet = new HashMap<>();

        for (String rootUri : selectedUris)
        {
            scanResult.merge(scanOneDriveFolder(rootUri, listener, fileSet));
        }

        final List<TransferRecord> onScanFoundList = new ArrayList<>();
        final List<ObjectRef> removeList = new ArrayList<>();

        final ObjectStore dataSource = ObjectStore.getInstance(context);
        final MediaCursor cursor = dataSource.queryNodeObjects(source);

        while (cursor.moveToNext())
        {
            Short mediaType = cursor.getMediaType();
            if (mediaType == null)
                continue;

            switch (mediaType)
            {
                case 3:
                case 5:
                    byte[] data = cursor.getData();
                    if (data == null)
                    {
                        // Shouldn't happen
                        Log.d(TAG, "Empty object data! Shouldn't happen. Deleting object.");
                        removeList.add(cursor.getRef());
                        continue;
                    }

                    String uriString = new String(data);

                    if (!"onedrv".equals(Uri.parse(uriString).getScheme()))
                        continue;

                    TransferRecord entry = scanResult.take(uriString);

                    if (entry != null)
                    {
                        if (canFilterByDate)
                        {
                            long dateModified = cursor.getDateModified();

                            if (dateModified < date && dateModified > entry.getTimestamp())
                            {
                                if (listener != null)
                                    listener.onSkipped();
                                continue;
                            }
                        }

                        onScanFoundList.add(entry);
                    }
                    else
                    {
                        // Keep objects that were marked or that lie under a folder that could not be read
                        boolean shouldRemove;
                        if (scanResult.unmarkAdded(uriString))
                            shouldRemove = false;
                        else
                        {
                            shouldRemove = true;
                            for (String removedUri : scanResult.getRemovedKeys())
                            {
                                if (uriString.startsWith(removedUri))
                                {
                                    shouldRemove = false;
                                    break;
                                }
                            }
                        }

                        if (shouldRemove)
                            removeList.add(cursor.getRef());
                    }

                    break;
            }
        }
        cursor.close();

        // Remove entries that have no data or are no longer found
        for (ObjectRef item : removeList)
        {
            dataSource.removeObject(new MediaObject(source, item));

            if (listener != null)
                listener.onObjectRemoved();
        }
        removeList.clear();

        ObjectStore.release();

        List<String> externalSavedUris1 = saveOneDriveItems(scanResult.getEntries(), fileSet, listener);
        // The saved URIs only decide whether onParentsResolved is reported.
        if (!externalSavedUris1.isEmpty() && listener != null)
            listener.onParentsResolved();

        if (!onScanFoundList.isEmpty())
        {
            storeOneDriveItems(onScanFoundList, fileSet, listener);

            if (listener != null)
                listener.onBatchStored();

            onScanFoundList.clear();
        }

        if (listener != null)
            listener.onFinish();
    }

    /**
     * Resolves the URI through FileTransfer and reads its FileInfo; any exception from that read
     * is wrapped in IOException so callers handle a single type. Without a metadata date it falls
     * back to the file's last-modified time and flags the date ambiguous.
     */
    public SyncItem buildEntry(Uri uri) throws IOException
    {
        DocumentFile file = FileTransfer.fromUri(context, uri);

        FileInfo fileInfo;
        try
        {
            fileInfo = file.getFileInfo();
        }
        catch (Exception e)
        {
            throw new IOException(e);
        }

        boolean ambiguous, hasExact;
        if (fileInfo.getDate() != null)
        {
            hasExact = true;
            ambiguous = false;
        }
        else
        {
            fileInfo.setDate(new Date(file.getLastModified()));
            hasExact = false;
            ambiguous = true;
        }

        return new SyncItem(source, uri, fileInfo.getTitle(), fileInfo.getDate(), hasExact, ambiguous, fileInfo.getSource());
    }

    /**
     * Hidden files are ignored; the canonical path makes the stored URI match the URIs that
     * directory scans produce.
     */
    public void scanFile(java.io.File file) throws IOException
    {
        if (file.isHidden())
            return;

        Uri fileUri = Uri.fromFile(file.getCanonicalFile());
        SyncItem entry = buildEntry(fileUri);
        if (entry != null)
            insertEntry(entry);
    }

    /**
     * Picks a date by source: Google Drive creation time, Dropbox modified date marked exact,
     * OneDrive creation time, or for other files the EXIF date and location. Any missing date
     * falls back to the file's last-modified time, flagged ambiguous. With isScan set, a Google
     * Drive file also has its ancestor folders recorded after it is stored.
     */
    public void indexMedia(Uri newUri, boolean isScan) throws IOException
    {
        DocumentFile file = FileTransfer.fromUri(context, newUri);

        Date date;
        boolean ambiguous = false;
        boolean hasExact = false;
        GeoPoint location = null;

        if (file instanceof GoogleDriveFile)
        {
            DateTime fileDateTime = ((GoogleDriveFile) file).getCreatedTime();
            date = fileDateTime != null ? new Date(fileDateTime.getValue()) : null;
        }
        else if (file instanceof DropboxFile)
        {
            date = ((DropboxFile) file).getModifiedDate();
            hasExact = true;
        }
        else if (file instanceof OneDriveFile)
        {
            // The OneDrive creation time is an OffsetDateTime, which needs java.time from API 26;
            // older releases use the fallback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                OffsetDateTime fileDateTime = ((OneDriveFile) file).getCreatedDateTime();
                date = fileDateTime != null ? new Date(fileDateTime.toInstant().toEpochMilli()) : null;
            }
            else
                date = null;
        }
        else
        {
            Metadata data = null;

            try
            {
                // A failed EXIF read is treated the same as a file without metadata.
                data = ExifReader.read(file);
            }
            catch (IOException e)
            {
            }

            if (data != null)
            {
                date = ImageMetadata.extractDate(data, UTC_ZONE);
                location = ImageMetadata.extractGeoLocation(data);
                // A location of exactly 0,0 is treated as missing.
                if (location != null && location.getLatitude() == 0 && location.getLongitude() == 0)
                    location = null;
            }
            else
                date = null;
        }

        String title = file.getName();
        if (title == null)
            title = "";

        // hasExact is reset here, so a Dropbox file without a modified date also ends up
        // ambiguous.
        if (date == null)
        {
            date = new Date(file.getLastModified());
            ambiguous = true;
            hasExact = false;
        }

        ObjectStore dataSource = ObjectStore.getInstance(context);
        try
        {
            dataSource.storePhotoInfos(source, newUri.toString(), title, date, hasExact, ambiguous, location);

            // The item is stored before its Drive folders are recorded, and both run inside the
            // same store session.
            if (isScan && file instanceof GoogleDriveFile)
                recordDriveRoot(dataSource, newUri, (GoogleDriveFile) file);
        }
        finally
        {
            ObjectStore.release();
        }
    }
}
