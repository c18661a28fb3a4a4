/*
 * Keeps a SQLite database of media objects, keyed by node and object id blobs, with their
 * position, place and country names, encoded description and source URI, plus side tables for
 * countries, per-day time zones, the folder hierarchy and, optionally, groups. Objects come in
 * through storePhoto, storePhotoInfos and updateOrInsertObject. The build methods group them into
 * folder items by source folder, place, country, date period, user period or distance, and keep
 * the lists in a FolderListCache that notifyChanged and storeTimezone clear. Preview bitmaps are
 * made from each object's source URI, scaled and written as JPEG files in the app files directory;
 * per-object and per-file read/write locks and an in-memory bitmap map guard them, and a
 * PreviewLoader started in the constructor queues the asynchronous loads. The instance is a
 * reference-counted singleton: each getInstance must be paired with one release, and the last
 * release stops the loader and closes the database.
 */
package app.store2;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import app.bitmap.BitmapUtils;
import app.browser.StringPair;
import com.dropbox.core.v2.files.ThumbnailSize;
import app.crypto.Digests;
import app.cursors.FolderCursor;
import cursor.MediaCursor;
import dates.DateFormats;
import dates.DayFilter;
import app.storage.DatedFlaggedEntry;
import app.storage.DatedFlagEntry;
import app.documents.DocumentEntry;
import app.drives.LinkIndex;
import app.filelist.ObjectFolder;
import app.filenames.SuffixFilter;
import app.files.FileTransfer;
import app.files.DocumentFile;
import app.files.FtpNames;
import app.files.VideoThumbnails;
import app.filters.AreaFilter;
import app.filters.FolderPathFilter;
import app.filters.LinkedFolderFilter;
import app.filters.MarkerOverlay;
import app.filters.ObjectFilter;
import app.filters.RecentFilter;
import app.folders.FolderDateComparator;
import folder.FolderItem;
import app.filelist.ObjectFolderComparator;
import app.format.FormatUtils;
import app.format.ImageMetadata;
import app.filter.CenterFilter;
import app.geo.CoordinateKey;
import geo.GeoPoint;
import app.geo.MeasuredPosition;
import app.io.FileBytes;
import app.locks.ReadWriteLocks;
import app.nodes.Account;
import records.FileRecord;
import media.MediaObject;
import app.objects.ObjectData;
import app.objects.ObjectRef;
import app.filter.PhotoFilter;
import app.time.TimeRange;
import app.loader.BitmapLoader;
import app.loader.LoadCallback;
import app.preview.PreviewDefaults;
import app.preview.UserPeriod;
import app.res.StringIds;
import app.util.FileUriHelper;
import app.util.lang.StringCompare;
import app.util.misc.ByteArrayWrapper;
import app.util.misc.HexCodec;
import app.util.misc.LruCache;

import biz.pelterix.android.commons.video.CachingMediaDataSource;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

public class ObjectStore extends SQLiteOpenHelper implements BitmapLoader, PreviewDataSource {
    /**
     * Default projection for object cursors handed to callers: node and object ids, coordinates,
     * and the encoded description with its type code; data, place, country and the time columns
     * are not included.
     */
    private static final String[] OBJECT_COLUMNS = {"node_id", "object_id", "latitude", "longitude", "description_type", "description"};
    /**
     * Counts object changes made through notifyChanged; getUpdateCount reads it and
     * resetUpdateCount sets it back to zero, so a caller can tell whether objects changed since
     * its last reset.
     */
    private final AtomicInteger updateCounter;
    /**
     * Decides whether onCreate and the version 10 upgrade step create the folders table;
     * getInstance passes true.
     */
    private final boolean foldersEnabled;
    /**
     * Queue of preview loads, started in the constructor and stopped in releaseDatabase;
     * getPreview, loadPreview and loadPreviewAsync hand their requests to it.
     */
    private final PreviewLoader previewStore;
    /**
     * App files directory; per-object preview JPEGs named by photoFile and folder cover JPEGs
     * named by photoFileFor both live directly in it, and the backup methods read and write only
     * here.
     */
    private final File photoDir;
    /**
     * In-memory previews keyed by object, wrapped in Collections.synchronizedMap so callers on
     * different threads can share it; storePreview and loadCachedPhoto fill it, and an object's
     * entry goes away when its preview is deleted or fails to decode.
     */
    private final Map<MediaObject, Bitmap> bitmapCache;
    private final Context context;
    /**
     * Holds built folder lists keyed by folder kind and geotagged flag, plus time zone for
     * buildItemsFor; notifyChanged and storeTimezone clear it so the next build re-reads the
     * tables.
     */
    private final FolderListCache listeners;
    /**
     * Per-object locks around each object's preview file: storePreview replaces the file under the
     * write lock, while loadCachedPhoto and the freshness check in loadPreviewFromUri hold the
     * read lock.
     */
    private final ReadWriteLocks<MediaObject> readLocks;
    /**
     * Per-file locks for folder cover JPEGs: writePreview writes a cover under the write lock and
     * loadPhotoFromFile decodes one under the read lock.
     */
    private final ReadWriteLocks<File> writeLocks;
    /**
     * Asked through canTry before each remote access in loadPreviewFromUri, keyed by the
     * transfer's root path, and told the outcome through markSuccess or markFailure.
     */
    private final RetryThrottle throttle;
    /**
     * Decides whether onCreate creates the group and friends-of-friends tables; getInstance passes
     * false, so a database created through it gets neither table.
     */
    private final boolean groupsEnabled;
    /**
     * Compiled on the first insertObject call and reused for every later insert; all fifteen
     * parameters are bound again before each execution, so no value carries over from the previous
     * row.
     */
    private SQLiteStatement insertStatement;
    /**
     * Shared instance and the number of getInstance calls not yet matched by release; both change
     * only inside the static synchronized methods.
     */
    private static ObjectStore instance = null;
    private static int instanceCount = 0;

    /**
     * Reached only through getInstance. The name and schema version 17 go to SQLiteOpenHelper,
     * which opens the file lazily on the first get*Database call and then runs onCreate for a new
     * database or onUpgrade from an older version; nothing touches the database here. The preview
     * loader starts at once and runs until releaseDatabase.
     */
    private ObjectStore(Context context, boolean groupsEnabled, boolean foldersEnabled) {
        super(context, "ObjectStore", (SQLiteDatabase.CursorFactory)null, 17);
        this.updateCounter = new AtomicInteger(0);
        this.bitmapCache = Collections.synchronizedMap(new LruCache<>(20));
        this.listeners = new FolderListCache();
        this.readLocks = new ReadWriteLocks<>();
        this.writeLocks = new ReadWriteLocks<>();
        this.insertStatement = null;
        new PreviewDefaults();
        this.throttle = new RetryThrottle(60000000000L);
        this.context = context;
        this.groupsEnabled = groupsEnabled;
        this.foldersEnabled = foldersEnabled;
        this.photoDir = context.getFilesDir();
        this.previewStore = new PreviewLoader(context);
        this.previewStore.startLoader();
    }

    /**
     * Conflict code 5 is SQLiteDatabase.CONFLICT_REPLACE; because country names are unique,
     * storing an existing name replaces its row, so the last code stored for a name wins.
     */
    private void insertCountry(SQLiteDatabase db, String countryName, String countryCode) {
        ContentValues values = new ContentValues();
        values.put("country", countryName);
        values.put("country_code", countryCode);
        db.insertWithOnConflict("countries", (String)null, values, 5);
    }

    /**
     * Returns objects with type code 'co' that have no group_members row, sorted by longitude.
     * EXCEPT compares whole rows, which works because both sides select the same five columns in
     * the same order, and the trailing ORDER BY sorts the combined result. queryObjectsFor uses it
     * for type 9.
     */
    private MediaCursor queryUnsharedCoObjects() {
        return new MediaCursor(this.getReadableDatabase().rawQuery("SELECT _id,node_id,object_id,latitude,longitude FROM objects WHERE description_type='co' EXCEPT SELECT objects._id,objects.node_id,objects.object_id,objects.latitude,objects.longitude FROM objects INNER JOIN group_members ON objects.node_id=group_members.node_id AND objects.object_id=group_members.object_id ORDER BY longitude", (String[])null));
    }

    /**
     * Matches folder_uri against a hex blob literal, so the key must be the exact UTF-8 bytes the
     * row was stored with; other bytes for the same URI match nothing and the update changes no
     * row.
     */
    private void updateFolder(byte[] folderId, ContentValues values) {
        this.getWritableDatabase().update("folders", values, "folder_uri=X'" + HexCodec.toHex(folderId) + "'", (String[])null);
    }

    /**
     * Applies newer ObjectData to an existing row. Older data is rejected; data with an equal
     * modified time can only move refresh_time forward; newer data also rewrites lapv and
     * description, and the position columns when the position differs. It writes and notifies only
     * when some column changed, and returns whether it did. Example: row modified 100, refresh 50;
     * data modified 100 with now 80 writes just refresh_time 80 and returns true; data modified 90
     * returns false at once.
     */
    private boolean updateObject(MediaCursor objectCursor, ObjectData artifacts, long now) {
        if (artifacts.getModifiedTime() < objectCursor.getModifiedTime()) {
            return false;
        } else {
            ContentValues values = new ContentValues();
            // Refresh time only moves forward; a now at or below the stored value adds nothing.
            if (now > objectCursor.getRefreshTime()) {
                values.put("refresh_time", now);
            }

            if (artifacts.getModifiedTime() > objectCursor.getModifiedTime()) {
                values.put("modified_time", artifacts.getModifiedTime());
                values.put("lapv", artifacts.getLapv());
                values.put("description", artifacts.getDescription().encode());
                MeasuredPosition position = artifacts.getPosition();
                MeasuredPosition oldPosition = objectCursor.getMeasuredPosition();
                // A position counts as changed when one appears, disappears, or is not equal to
                // the stored one.
                if (position == null && oldPosition != null || position != null && !position.equals(oldPosition)) {
                    if (position == null) {
                        values.putNull("latitude");
                        values.putNull("longitude");
                    } else {
                        values.put("latitude", position.getCoordinates().getLatitude());
                        values.put("longitude", position.getCoordinates().getLongitude());
                    }

                    if (position != null && position.getAccuracy() != null) {
                        values.put("accuracy", position.getAccuracy());
                    } else {
                        values.putNull("accuracy");
                    }

                    if (position != null && position.getTime() != null) {
                        values.put("position_time", position.getTime());
                    } else {
                        values.putNull("position_time");
                    }

                    // Place and country were derived from the old coordinates, so they are
                    // cleared; queryObjectsMissingPlace then returns the row again for a new
                    // lookup.
                    values.putNull("country");
                    values.putNull("place");
                }
            }

            // No changed column means no write and no notification.
            if (values.size() <= 0) {
                return false;
            } else {
                // Updates by the row id from the cursor, which therefore must include _id;
                // updateOrInsertObject queries all columns.
                this.getWritableDatabase().update("objects", values, "_id=" + objectCursor.getLong(objectCursor.getColumnIndex("_id")), (String[])null);
                this.notifyChanged();
                return true;
            }
        }
    }

    /**
     * Returns the preview file of one object in photoDir. With up to 64 account bytes the name is
     * the account hex followed by the object ref hex; a longer account has the two byte arrays
     * digested together and the digest hex used as the name instead. Example: a 64-byte account
     * gets the plain name, a 65-byte one the digest name. The result is null only when
     * Digests.digest throws NoSuchAlgorithmException.
     */
    private File photoFile(Account account, ObjectRef objectId) {
        File photoFile;
        if (account.getBytes().length <= 64) {
            photoFile = new File(this.photoDir, account.toHex() + objectId.toHex() + ".jpg");
        } else {
            // The buffer holds the account bytes followed by the object ref bytes; this order is
            // part of every long-account file name.
            byte[] hash = new byte[account.getBytes().length + objectId.getBytes().length];
            System.arraycopy(account.getBytes(), 0, hash, 0, account.getBytes().length);
            System.arraycopy(objectId.getBytes(), 0, hash, account.getBytes().length, objectId.getBytes().length);

            try {
                photoFile = new File(this.photoDir, HexCodec.toHex(Digests.digest(hash)) + ".jpg");
            } catch (NoSuchAlgorithmException e) {
                photoFile = null;
            }
        }

        return photoFile;
    }

    /**
     * Finds matching objects in two passes: it scans every row with a narrow projection picked by
     * filter class and asks the filter about each, then re-queries only the matches with
     * OBJECT_COLUMNS through an id condition. The first cursor is closed before the second query
     * runs.
     */
    private MediaCursor queryObjectsByFilter(ObjectFilter ou) {
        String[] columns;
        // Marker and recent filters get the description columns, area filters the coordinates,
        // folder filters the data column, and any other filter OBJECT_COLUMNS.
        if (!(ou instanceof MarkerOverlay) && !(ou instanceof RecentFilter)) {
            if (ou instanceof AreaFilter) {
                columns = new String[]{"node_id", "object_id", "latitude", "longitude"};
            } else if (!(ou instanceof FolderPathFilter) && !(ou instanceof LinkedFolderFilter)) {
                columns = OBJECT_COLUMNS;
            } else {
                columns = new String[]{"node_id", "object_id", "data"};
            }
        } else {
            columns = new String[]{"node_id", "object_id", "description_type", "description"};
        }

        MediaCursor objectCursor = new MediaCursor(this.getReadableDatabase().query("objects", columns, (String)null, (String[])null, (String)null, (String)null, (String)null));
        Account account = null;

        String select = "";
        Account accountFound;
        // Builds one group per run of matches sharing an account. Example: matches A/1, A/2, B/3
        // give node_id=X'A' AND object_id IN (X'1',X'2') OR node_id=X'B' AND object_id IN (X'3');
        // AND binds tighter than OR, so each group stays self-contained, and an account that shows
        // up again later simply opens another group.
        while (objectCursor.moveToNext()) {
            if (ou.matches(objectCursor)) {
                accountFound = objectCursor.getAccount();
                if (account == null) {
                    select = select + "node_id=X'" + accountFound.toHex() + "' AND object_id IN (";
                    account = accountFound;
                } else if (!account.equals(accountFound)) {
                    select = select + ") OR node_id=X'" + accountFound.toHex() + "' AND object_id IN (";
                    account = accountFound;
                } else {
                    select = select + ",";
                }

                ObjectRef objectId = objectCursor.getObjectRef();
                select = select + "X'" + objectId.toHex() + "'";
            }
        }

        objectCursor.close();
        // An empty selection would leave the query unfiltered and return every row, so the
        // no-match case becomes an empty IN list, which SQLite accepts and which matches nothing.
        if (select.isEmpty()) {
            select = "object_id IN ()";
        } else {
            // Closes the last open IN list.
            select = select + ")";
        }

        objectCursor = new MediaCursor(this.getReadableDatabase().query("objects", OBJECT_COLUMNS, select, (String[])null, (String)null, (String)null, (String)null));
        return objectCursor;
    }

    private void collectUris(String scheme, Uri parentUri, String parentPath, Set<Uri> uris) {
        FolderCursor childCursor = this.queryByName(scheme + parentPath);
        List<String> childrenUris;
        if (childCursor.moveToFirst()) {
            // The recursion ends only at folders without recorded parents, so parent links must
            // not form a cycle.
            childrenUris = childCursor.getParentFolders();
        } else {
            childrenUris = null;
        }

        // The cursor is closed before recursing, so no folder cursor stays open across levels.
        childCursor.close();
        if (childrenUris != null && !childrenUris.isEmpty()) {
            Iterator<String> uriIterator = childrenUris.iterator();

            while(uriIterator.hasNext()) {
                String uri = uriIterator.next();
                parentPath = Uri.parse(uri).getEncodedPath();
                StringBuilder path = new StringBuilder(scheme + "/" + FtpNames.encode(parentPath.substring(1)));
                Iterator<String> segmentIterator = parentUri.getPathSegments().iterator();

                while(segmentIterator.hasNext()) {
                    String segment = segmentIterator.next();
                    path.append("/");
                    path.append(FtpNames.encode(segment));
                }

                Uri childUri = Uri.parse(path.toString());
                this.collectUris(scheme, childUri, parentPath, uris);
            }
        } else {
            uris.add(parentUri);
        }

    }

    /**
     * Same grouping as queryObjectsByFilter, but over the given objects in iteration order and
     * with the caller's projection. Consecutive objects of one account share an IN list, so a
     * collection ordered by account gives the shortest SQL; an empty collection gives the empty IN
     * list and no rows.
     */
    private MediaCursor queryObjectsByIds(Collection<MediaObject> objectIds, String[] columns) {
        String select = "";
        Account account = null;

        MediaObject object;
        Account thisAccount;
        // The loop's update clause appends the current object's ref after the body has written the
        // right separator or group header.
        for(Iterator<MediaObject> i = objectIds.iterator(); i.hasNext(); select = select + "X'" + object.getObjectRef().toHex() + "'") {
            object = i.next();
            thisAccount = object.getAccount();
            if (account == null) {
                select = select + "node_id=X'" + thisAccount.toHex() + "' AND object_id IN (";
                account = thisAccount;
            } else if (!account.equals(object.getAccount())) {
                select = select + ") OR node_id=X'" + object.getAccount().toHex() + "' AND object_id IN (";
                account = object.getAccount();
            } else {
                select = select + ",";
            }
        }

        if (select.isEmpty()) {
            select = "object_id IN ()";
        } else {
            select = select + ")";
        }

        MediaCursor objectCursor = new MediaCursor(this.getReadableDatabase().query("objects", columns, select, (String[])null, (String)null, (String)null, (String)null));
        return objectCursor;
    }

    /**
     * Sorts by longitude only on request; otherwise rows come in whatever order SQLite returns
     * them.
     */
    private MediaCursor queryObjects(String[] columns, String condition, boolean orderByLongitude) {
        return new MediaCursor(this.getReadableDatabase().query("objects", columns, condition, (String[])null, (String)null, (String)null, orderByLongitude ? "longitude" : null));
    }

    /**
     * Variant of queryObjectsByFilter limited to objects with both coordinates: the first pass
     * reads only located rows and the final condition repeats the coordinate test; the result can
     * be sorted by longitude.
     */
    private MediaCursor queryLocatedObjects(ObjectFilter ou, boolean orderByLongitude) {
        String[] columns;
        if (!(ou instanceof MarkerOverlay) && !(ou instanceof RecentFilter)) {
            if (ou instanceof AreaFilter) {
                columns = new String[]{"node_id", "object_id", "latitude", "longitude"};
            } else if (!(ou instanceof FolderPathFilter) && !(ou instanceof LinkedFolderFilter)) {
                columns = OBJECT_COLUMNS;
            } else {
                columns = new String[]{"node_id", "object_id", "data"};
            }
        } else {
            columns = new String[]{"node_id", "object_id", "description_type", "description"};
        }

        MediaCursor objectCursor = new MediaCursor(this.getReadableDatabase().query("objects", columns, "latitude IS NOT NULL AND longitude IS NOT NULL", (String[])null, (String)null, (String)null, (String)null));
        Account account = null;

        String select = "";
        Account accountFound;
        while (objectCursor.moveToNext()) {
            if (ou.matches(objectCursor)) {
                accountFound = objectCursor.getAccount();
                ObjectRef objectId = objectCursor.getObjectRef();
                if (account == null) {
                    select = select + "node_id=X'" + accountFound.toHex() + "' AND object_id IN (";
                    account = accountFound;
                } else if (!account.equals(accountFound)) {
                    select = select + ") OR node_id=X'" + accountFound.toHex() + "' AND object_id IN (";
                    account = accountFound;
                } else {
                    select = select + ",";
                }

                select = select + "X'" + objectId.toHex() + "'";
            }
        }

        objectCursor.close();
        if (select.isEmpty()) {
            select = "object_id IN ()";
        } else {
            select = select + ") AND latitude IS NOT NULL AND longitude IS NOT NULL";
        }

        objectCursor = queryObjects(OBJECT_COLUMNS, select, orderByLongitude);
        return objectCursor;
    }

    /**
     * Inserts or refreshes the photo rows for one source URI of an account, without opening a
     * transaction itself; storePhotoInfo and storePhotos provide one. With no matching data blob
     * it takes a ref from nextObjectRef and inserts a photo description with the URI bytes as
     * data. Otherwise each matching row of type 3 is compared: changed rows get the new values
     * plus refresh and modified time, a notification, and are counted; unchanged rows get only a
     * new refresh_time. Returns true when it inserted or changed a row; SQL errors are logged.
     */
    private boolean storePhoto(Account account, String uriString, String description, Date time, boolean isPublic, boolean publicSpecified, GeoPoint position) {
        SQLiteDatabase db = this.getWritableDatabase();
        MediaCursor objectCursor = null;
        List<ObjectRef> objectsAdded = null;
        ObjectData objectData = null;

        try {
            // Rows are found by exact data bytes and account, so the same file under another
            // account becomes a separate object.
            objectCursor = new MediaCursor(db.query("objects", null, "data=X'" + HexCodec.toHex(uriString.getBytes()) + "' AND node_id=X'" + account.toHex() + "'", null, null, null, null));
            if (!objectCursor.moveToFirst()) {
                long now = System.currentTimeMillis();
                ObjectRef objectId = this.nextObjectRef();
                MeasuredPosition nodePosition;
                if (position == null) {
                    nodePosition = null;
                } else {
                    nodePosition = new MeasuredPosition(position);
                }

                // The comparison further down reads isPublic back through isPinned and
                // publicSpecified through isArchived.
                FileRecord objectDescription = new DatedFlaggedEntry(description, time, isPublic, publicSpecified);
                objectData = new ObjectData(objectId, nodePosition, objectDescription, 0, now);
                // lopv starts at 0, so the first storePreview with any positive minimum version
                // writes a preview file.
                this.insertObject(account, objectData, now, uriString.getBytes(), 0);
            } else {
                // Rows of other description types are left untouched and not counted.
                objectsAdded = new ArrayList<>(1);

                while (!objectCursor.isAfterLast()) {
                    ObjectData artifacts = objectCursor.getObjectData();
                    FileRecord objectDescription = artifacts.getDescription();
                    if (objectDescription.getType() == 3) {
                        ContentValues values = new ContentValues();
                        DatedFlaggedEntry photoDescription = (DatedFlaggedEntry)objectDescription;
                        boolean contentModified = false;
                        // Title, then timestamp and flags, are checked separately; either change
                        // re-encodes the whole description.
                        if (!photoDescription.getTitle().equals(description)) {
                            photoDescription.setLabel(description);
                            contentModified = true;
                        }

                        if (!photoDescription.getTimestamp().equals(time) || photoDescription.isPinned() != isPublic || photoDescription.isArchived() != publicSpecified) {
                            photoDescription.update(time, isPublic, publicSpecified);
                            contentModified = true;
                        }

                        if (contentModified) {
                            values.put("description", photoDescription.encode());
                        }

                        MeasuredPosition nodePosition = artifacts.getPosition();
                        // Only the coordinates are compared with the incoming point; stored
                        // accuracy and position time play no part. The incoming point carries
                        // neither, so on a change both are cleared, together with place and
                        // country for a new lookup.
                        if (nodePosition == null && position != null || nodePosition != null && !nodePosition.getCoordinates().equals(position)) {
                            if (position == null) {
                                values.putNull("latitude");
                                values.putNull("longitude");
                            } else {
                                values.put("latitude", position.getLatitude());
                                values.put("longitude", position.getLongitude());
                            }

                            values.putNull("position_time");
                            values.putNull("accuracy");
                            values.putNull("country");
                            values.putNull("place");
                        }

                        long now = System.currentTimeMillis();
                        // refresh_time records every call that matched the row, changed or not;
                        // modified_time moves only when content changed, and it is what
                        // updateObject later compares.
                        if (values.size() == 0) {
                            values.put("refresh_time", now);
                            db.update("objects", values, "_id=" + objectCursor.getLong(objectCursor.getColumnIndex("_id")), (String[])null);
                        } else if (values.size() > 0) {
                            values.put("refresh_time", now);
                            values.put("modified_time", now);
                            db.update("objects", values, "_id=" + objectCursor.getLong(objectCursor.getColumnIndex("_id")), (String[])null);
                            this.notifyChanged();
                            objectsAdded.add(artifacts.getObjectRef());
                        }
                    }

                    // The cursor was placed by moveToFirst, so the loop advances with moveToNext
                    // until isAfterLast.
                    objectCursor.moveToNext();
                }
            }
        } catch (SQLException e) {
            Log.d("PhotoStoreSQLite", "Error adding/updating photo.", e);
        } finally {
            if (objectCursor != null) {
                objectCursor.close();
            }

        }

        return objectData != null || objectsAdded != null && !objectsAdded.isEmpty();
    }

    /**
     * Inserts one object row through the cached statement; parameter indices follow the column
     * list, so 12 is position_time, 13 accuracy, 14 lopv and 15 lapv. data holds the source URI
     * bytes for file-backed objects and null for objects from updateOrInsertObject. notifyChanged
     * runs only when executeInsert reports a row id other than -1.
     */
    private void insertObject(Account objectAccount, ObjectData artifacts, long refreshTime, byte[] data, int lopv) {
        if (this.insertStatement == null) {
            this.insertStatement = this.getWritableDatabase().compileStatement("INSERT INTO objects (node_id,object_id,latitude,longitude,place,country,description_type,description,refresh_time,data, modified_time, position_time, accuracy, lopv, lapv) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        }

        this.insertStatement.bindBlob(1, objectAccount.getBytes());
        this.insertStatement.bindBlob(2, artifacts.getObjectRef().getBytes());
        MeasuredPosition mp = artifacts.getPosition();
        if (mp != null) {
            this.insertStatement.bindDouble(3, mp.getCoordinates().getLatitude());
            this.insertStatement.bindDouble(4, mp.getCoordinates().getLongitude());
            // Accuracy and time are optional parts of a position; each binds NULL when absent.
            if (mp.getAccuracy() == null) {
                this.insertStatement.bindNull(13);
            } else {
                this.insertStatement.bindDouble(13, mp.getAccuracy().floatValue());
            }

            if (mp.getTime() == null) {
                this.insertStatement.bindNull(12);
            } else {
                this.insertStatement.bindDouble(12, mp.getTime().longValue());
            }
        } else {
            this.insertStatement.bindNull(3);
            this.insertStatement.bindNull(4);
            this.insertStatement.bindNull(12);
            this.insertStatement.bindNull(13);
        }

        // Place and country always start NULL, leaving them to a later name lookup.
        this.insertStatement.bindNull(5);
        this.insertStatement.bindNull(6);
        // Types without a code store NULL in description_type, so such rows match none of the
        // type-code queries.
        String type = descriptionTypeCode(artifacts.getDescription().getType());
        if (type != null) {
            this.insertStatement.bindString(7, type);
        } else {
            this.insertStatement.bindNull(7);
        }

        // The description blob is stored even when its type has no code.
        this.insertStatement.bindBlob(8, artifacts.getDescription().encode());
        this.insertStatement.bindLong(9, refreshTime);
        if (data == null) {
            this.insertStatement.bindNull(10);
        } else {
            this.insertStatement.bindBlob(10, data);
        }

        this.insertStatement.bindLong(11, artifacts.getModifiedTime());
        this.insertStatement.bindLong(14, (long)lopv);
        this.insertStatement.bindLong(15, (long)artifacts.getLapv());
        long result = this.insertStatement.executeInsert();
        if (result != -1L) {
            this.notifyChanged();
        }

    }

    /**
     * Orders folder items by period end, latest first; both filters must be PhotoFilter. Example:
     * ends 200 and 100 give Long.compare(100, 200) = -1, so the item ending at 200 sorts first.
     * buildUserFolders relies on this order to stop its scan early.
     */
    private static int compareFilterDates(FolderItem first, FolderItem second) {
        return Long.compare(((PhotoFilter)second.getFilter()).getRange().getEnd(), ((PhotoFilter)first.getFilter()).getRange().getEnd());
    }

    /**
     * Ends one getInstance use; when the count reaches zero the loader is stopped, the database
     * closed and the instance dropped, so the next getInstance builds a new one. Each getInstance
     * must be matched by exactly one release.
     */
    public static synchronized void release() {
        --instanceCount;
        if (instanceCount == 0) {
            instance.releaseDatabase();
            instance = null;
        }
    }

    /**
     * Called after object writes; bumping the counter and clearing the folder list cache make the
     * next build call re-read the tables.
     */
    private void notifyChanged() {
        this.updateCounter.incrementAndGet();
        this.listeners.clear();
    }

    /**
     * The UNIQUE name is what lets insertCountry replace a country's code.
     */
    private void createCountriesTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE countries (_id INTEGER PRIMARY KEY AUTOINCREMENT, country TEXT NOT NULL, country_code TEXT NOT NULL, UNIQUE (country) );");
    }

    /**
     * Returns the shared instance, creating it on first use with groups off and folders on, and
     * counts every call so release can tell when the last user is gone. The application context is
     * kept because the instance outlives any single caller.
     */
    public static synchronized ObjectStore getInstance(Context context) {
        ++instanceCount;
        if (instance == null) {
            instance = new ObjectStore(context.getApplicationContext(), false, true);
        }

        return instance;
    }

    /**
     * folder_uri holds the folder URI bytes and is unique; the three list columns hold URI lists
     * encoded by BinaryLists.
     */
    private void createFoldersTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE folders (_id INTEGER PRIMARY KEY AUTOINCREMENT, folder_uri BLOB NOT NULL, folder_name TEXT, parent_folders BLOB, sub_folders BLOB, files BLOB, UNIQUE (folder_uri) );");
    }

    /**
     * One row per object and friend node; the UNIQUE triple stops duplicate links.
     */
    private void createFriendsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE friends_of_friends (_id INTEGER PRIMARY KEY AUTOINCREMENT, node_id BLOB NOT NULL, object_id BLOB NOT NULL, node_id_friend BLOB NOT NULL, UNIQUE (node_id,object_id,node_id_friend) );");
    }

    /**
     * Takes one file out of the given folders in a single transaction. For each folder row found,
     * the file URI is removed from its files list; a folder still holding files or subfolders is
     * rewritten, while one left with neither is deleted and unlinked from its parents through
     * removeSubFolder, which can cascade further up. Folder URIs with no row are skipped, and an
     * SQL error rolls the whole batch back and is logged.
     */
    private void removeFromFolders(String fileUri, List<String> folderUris) {
        byte[] fileUriData = fileUri.getBytes(FormatUtils.UTF8);
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        try {
            Iterator<String> folderIterator = folderUris.iterator();

            while(folderIterator.hasNext()) {
                String folderUri = folderIterator.next();
                byte[] folderUriData = folderUri.getBytes(FormatUtils.UTF8);
                // queryByBlob and updateFolder go through the helper's one database object, so
                // they run inside this transaction.
                FolderCursor queryCursor = this.queryByBlob(folderUriData);
                if (queryCursor.moveToFirst()) {
                    List<ByteArrayWrapper> files = queryCursor.getFiles();
                    if (files != null) {
                        files.remove(new ByteArrayWrapper(fileUriData));
                    }

                    // Example: a folder listing only this file and no subfolders ends with an
                    // empty list and no children, so its row is deleted; one also listing a second
                    // file is rewritten with just that file.
                    if (files != null && !files.isEmpty() || queryCursor.hasSubFolders()) {
                        // With no files list but subfolders present there is nothing to rewrite.
                        if (files != null) {
                            ContentValues values = new ContentValues();
                            if (files.isEmpty()) {
                                // An emptied list is stored as NULL, not as an encoded empty list.
                                values.putNull("files");
                            } else {
                                values.put("files", BinaryLists.encodeBlobs(files));
                            }

                            this.updateFolder(folderUriData, values);
                        }
                    } else {
                        // The parents are read from the row already loaded in the cursor, after
                        // the row itself is gone from the table.
                        db.delete("folders", "folder_uri=X'" + HexCodec.toHex(folderUriData) + "'", (String[])null);
                        List<ByteArrayWrapper> parents = queryCursor.getParentBlobs();
                        if (parents != null) {
                            Iterator<ByteArrayWrapper> parentIterator = parents.iterator();

                            while(parentIterator.hasNext()) {
                                ByteArrayWrapper uri = parentIterator.next();
                                this.removeSubFolder(uri.getBytes(), folderUriData);
                            }
                        }
                    }
                }

                queryCursor.close();
            }

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.d("PhotoStoreSQLite", "Problem removing object from folders.", e);
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Takes one subfolder out of a folder's sub_folders, mirroring the file removal. A folder left
     * with neither subfolders nor files is deleted and removed from each of its own parents in
     * turn, so emptiness moves upward. Example: R lists S and S lists only T; removing T deletes
     * S, then removes S from R, which stays only if it keeps other children or files. Parent links
     * must not loop, since the recursion stops only at folders that keep content, have no row, or
     * have no parents.
     */
    private void removeSubFolder(byte[] folderUri, byte[] uriToRemove) {
        FolderCursor queryCursor = this.queryByBlob(folderUri);
        if (queryCursor.moveToFirst()) {
            List<ByteArrayWrapper> subFolders = queryCursor.getSubFolders();
            if (subFolders != null) {
                subFolders.remove(new ByteArrayWrapper(uriToRemove));
            }

            if (subFolders != null && !subFolders.isEmpty() || queryCursor.hasFiles()) {
                if (subFolders != null) {
                    ContentValues values = new ContentValues();
                    if (subFolders.isEmpty()) {
                        values.putNull("sub_folders");
                    } else {
                        values.put("sub_folders", BinaryLists.encodeBlobs(subFolders));
                    }

                    this.updateFolder(folderUri, values);
                }
            } else {
                this.getReadableDatabase().delete("folders", "folder_uri=X'" + HexCodec.toHex(folderUri) + "'", (String[])null);
                List<ByteArrayWrapper> parents = queryCursor.getParentBlobs();
                if (parents != null) {
                    Iterator<ByteArrayWrapper> parentIterator = parents.iterator();

                    while(parentIterator.hasNext()) {
                        ByteArrayWrapper uri = parentIterator.next();
                        this.removeSubFolder(uri.getBytes(), folderUri);
                    }
                }
            }
        }

        queryCursor.close();
    }

    /**
     * Creates the membership and group name tables and seeds group 1 named Friends and group 0
     * named Self. Conflict code 4 is CONFLICT_IGNORE, so seeding over existing ids keeps the rows
     * already there. Queries in this class join on group_id 1.
     */
    private void createGroupsTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE group_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, node_id BLOB NOT NULL, object_id BLOB NOT NULL, group_id INTEGER, UNIQUE (node_id,object_id,group_id) );");
        db.execSQL("CREATE TABLE groups (group_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT );");
        ContentValues values = new ContentValues();
        values.put("group_id", 1);
        values.put("name", "Friends");
        db.insertWithOnConflict("groups", (String)null, values, 4);
        ContentValues values2 = new ContentValues();
        values2.put("group_id", 0);
        values2.put("name", "Self");
        db.insertWithOnConflict("groups", (String)null, values2, 4);
    }

    /**
     * One zone per day string; storeTimezone relies on the unique day to replace an existing
     * entry.
     */
    private void createTimezonesTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE timezones (_id INTEGER PRIMARY KEY AUTOINCREMENT, day TEXT NOT NULL, timezone TEXT NOT NULL, UNIQUE (day) );");
    }

    /**
     * Fills countries with one row per ISO country code. Names come from
     * Locale.getDisplayCountry(), which renders in the default locale current when this runs, so
     * the seeded names are in that language.
     */
    private void populateCountries(SQLiteDatabase db) {
        String language = Locale.getDefault().getISO3Language();
        String[] countryCodes = Locale.getISOCountries();
        int count = countryCodes.length;

        for(int i = 0; i < count; ++i) {
            String code = countryCodes[i];
            Locale countryLocale = new Locale(language, code);
            String name = countryLocale.getDisplayCountry();
            this.insertCountry(db, name, code);
        }

        // An extra row maps USA to the lower-case code us, while getISOCountries returns
        // upper-case codes.
        this.insertCountry(db, "USA", "us");
    }

    /**
     * Reads the cover photo section after its tag: a version char that must be 1, then records of
     * a UTF file name, an int size and that many bytes. The section ends at a clean EOF where a
     * name would start; EOF inside a record comes out as an EOFException from readInt or
     * readFully. Files already written stay in place when a later record throws.
     */
    private void readCoverPhotos(DataInputStream input) throws IOException {
        char backupVersion = input.readChar();
        if (backupVersion != 1) {
            throw new IOException("Unsupported file format version. Please update the app.");
        } else {
            while(true) {
                String fileName;
                try {
                    fileName = input.readUTF();
                } catch (EOFException e) {
                    return;
                }

                // Names must end in .jpg, the only kind writePhotoBackup exports.
                if (!fileName.endsWith(".jpg")) {
                    throw new IOException("Unsupported cover photo file format.");
                }

                int fileSize = input.readInt();
                // Sizes above 8388608 bytes, 8 MiB, are rejected before the buffer is allocated.
                if (fileSize > 8388608) {
                    throw new IOException("Cover photo has a weird file size. File seems to be corrupt.");
                }

                byte[] image = new byte[fileSize];
                input.readFully(image);
                // Only the bare file name is used so that a backup cannot write outside the photo directory.
                File file = new File(this.photoDir, new File(fileName).getName());
                FileBytes.write(file, image);
            }
        }
    }

    /**
     * Reads count pairs of point and country/place names, indexes them by CoordinateKey, then
     * walks every located object and writes the names wherever its coordinates give an equal key.
     * Objects with no entry keep their current names; the updates run one by one, outside any
     * transaction.
     */
    private void readPlaceNames(DataInputStream input) throws IOException {
        char backupVersion = input.readChar();
        if (backupVersion != 1) {
            throw new IOException("Unsupported file format version. Please update the app.");
        } else {
            int count = input.readInt();
            Map<CoordinateKey, StringPair> placeNames = new HashMap<>(count);

            for(int i = 0; i < count; ++i) {
                // GeoPoint reads itself from the stream in the layout GeoPoint.write produces in
                // writeCoordinatesBackup.
                GeoPoint position = new GeoPoint(input);
                String country = input.readUTF();
                String place = input.readUTF();
                StringPair object = new StringPair(country, place);
                placeNames.put(new CoordinateKey(position), object);
            }

            SQLiteDatabase db = this.getWritableDatabase();
            MediaCursor objectCursor = new MediaCursor(db.query("objects", new String[]{"_id", "latitude", "longitude"}, "latitude IS NOT NULL AND longitude IS NOT NULL", (String[])null, (String)null, (String)null, (String)null));
            int idColumn = objectCursor.getColumnIndex("_id");

            // Each located object is checked against the map, so the work grows with the number of
            // objects, not the number of names.
            while(objectCursor.moveToNext()) {
                CoordinateKey coord = new CoordinateKey(objectCursor.getCoordinates());
                StringPair countryAndPlace = placeNames.get(coord);
                if (countryAndPlace != null) {
                    String country = (String)countryAndPlace.getFirst();
                    String place = (String)countryAndPlace.getSecond();
                    ContentValues values = new ContentValues();
                    values.put("country", country);
                    values.put("place", place);
                    db.update("objects", values, "_id=" + objectCursor.getInt(idColumn), (String[])null);
                }
            }

            objectCursor.close();
        }
    }

    /**
     * Reads version char 1, an int count and that many day/zone UTF pairs; each pair goes through
     * storeTimezone, so an existing day is replaced and the folder list cache cleared for every
     * pair.
     */
    private void readTimezones(DataInputStream input) throws IOException {
        char backupVersion = input.readChar();
        if (backupVersion != 1) {
            throw new IOException("Unsupported file format version. Please update the app.");
        } else {
            int count = input.readInt();

            for(int i = 0; i < count; ++i) {
                String day = input.readUTF();
                String timezone = input.readUTF();
                this.storeTimezone(day, timezone);
            }

        }
    }

    /**
     * Names the cover JPEG of a folder item from its type and filter; types without a cover give
     * null, which writePreview and loadPhotoFromFile treat as nothing to do. Place and country
     * items hash their filter string, the SQL condition built by buildPlaceItems or
     * buildCountryItems; date items use the period start in milliseconds as hex, and type 20
     * appends the end. Example: a type 16 item whose Date is 1000 ms gives mon3e8.jpg. The
     * prefixes are the ones writePhotoBackup selects.
     */
    private File photoFileFor(FolderItem item) {
        File result;
        switch(item.getType()) {
        case 2:
            String query = (String)item.getFilter();

            try {
                result = new File(this.photoDir, "pla" + HexCodec.toHex(Digests.digest(query.getBytes())) + ".jpg");
            } catch (NoSuchAlgorithmException e) {
                result = null;
            }
            break;
        case 3:
            String countryCode = (String)item.getFilter();

            try {
                result = new File(this.photoDir, "cou" + HexCodec.toHex(Digests.digest(countryCode.getBytes())) + ".jpg");
            } catch (NoSuchAlgorithmException e) {
                result = null;
            }
            break;
        case 14:
            Date day = DateFormats.toDate((DayFilter)item.getFilter());
            // A day filter that DateFormats cannot convert has no cover file.
            if (day == null) {
                result = null;
            } else {
                result = new File(this.photoDir, "day" + Long.toHexString(day.getTime()) + ".jpg");
            }
            break;
        case 15:
            result = new File(this.photoDir, "wee" + Long.toHexString(((Date)item.getFilter()).getTime()) + ".jpg");
            break;
        case 16:
            result = new File(this.photoDir, "mon" + Long.toHexString(((Date)item.getFilter()).getTime()) + ".jpg");
            break;
        case 17:
            result = new File(this.photoDir, "yea" + Long.toHexString(((Date)item.getFilter()).getTime()) + ".jpg");
            break;
        case 20:
            TimeRange range = ((PhotoFilter)item.getFilter()).getRange();
            result = new File(this.photoDir, "per" + Long.toHexString(range.getStart()) + Long.toHexString(range.getEnd()) + ".jpg");
            break;
        default:
            result = null;
        }

        return result;
    }

    /**
     * Replaces the recorded parent folders of the object whose data equals fileUri and keeps the
     * folders table in step; callers supply the transaction. Parents dropped from the set lose the
     * file from their files list, with emptied folders deleted and unlinked upward; new parents
     * gain the file, getting a folder row if they had none. Example: old {A, B}, new {B, C}: A
     * loses the file, C gains it, B is untouched and the row stores {B, C}. No matching object
     * means no change.
     */
    private void setFolderParents(SQLiteDatabase db, String fileUri, Set<String> parents) {
        MediaCursor objectCursor = new MediaCursor(db.query("objects", new String[]{"parent_folders"}, "data=X'" + HexCodec.toHex(fileUri.getBytes()) + "'", (String[])null, (String)null, (String)null, (String)null));
        if (objectCursor.moveToFirst()) {
            byte[] fileUriData = fileUri.getBytes(FormatUtils.UTF8);
            boolean parentsChanged = false;
            // The new set is turned into UTF-8 byte wrappers so it compares with the stored blobs.
            Set<ByteArrayWrapper> parentFiles = new HashSet<>();
            for (String uriString : parents) {
                parentFiles.add(new ByteArrayWrapper(uriString.getBytes(FormatUtils.UTF8)));
            }

            List<ByteArrayWrapper> oldParents = objectCursor.getParentFolderBlobs();
            if (oldParents != null && !oldParents.isEmpty()) {
                for (ByteArrayWrapper folderUri : oldParents) {
                    // Parents kept in both sets are skipped.
                    if (parentFiles.contains(folderUri)) {
                        continue;
                    }

                    FolderCursor folderCursor = this.queryByBlob(folderUri.getBytes());
                    if (folderCursor.moveToFirst()) {
                        List<ByteArrayWrapper> files = folderCursor.getFiles();
                        if (files != null) {
                            files.remove(new ByteArrayWrapper(fileUriData));
                        }

                        if (files != null && !files.isEmpty() || folderCursor.hasSubFolders()) {
                            if (files != null) {
                                ContentValues values = new ContentValues();
                                if (files.isEmpty()) {
                                    values.putNull("files");
                                } else {
                                    values.put("files", BinaryLists.encodeBlobs(files));
                                }

                                this.updateFolder(folderUri.getBytes(), values);
                            }
                        } else {
                            db.delete("folders", "folder_uri=X'" + HexCodec.toHex(folderUri.getBytes()) + "'", (String[])null);
                            List<ByteArrayWrapper> parentUris = folderCursor.getParentBlobs();
                            if (parentUris != null) {
                                for (ByteArrayWrapper uri : parentUris) {
                                    this.removeSubFolder(uri.getBytes(), folderUri.getBytes());
                                }
                            }
                        }
                    }

                    folderCursor.close();
                    parentsChanged = true;
                }
            }

            for (ByteArrayWrapper parentFile : parentFiles) {
                // Only parents missing from the old list are added, so a kept parent's files list
                // is not appended to again.
                if (oldParents != null && oldParents.contains(parentFile)) {
                    continue;
                }

                FolderCursor parentFileCursor = this.queryByBlob(parentFile.getBytes());
                ContentValues values = new ContentValues();
                if (!parentFileCursor.moveToFirst()) {
                    // A folder row first created through one of its files starts with just that
                    // file and no name.
                    values.put("folder_uri", parentFile.getBytes());
                    List<ByteArrayWrapper> files = new ArrayList<>(1);
                    files.add(new ByteArrayWrapper(fileUriData));
                    values.put("files", BinaryLists.encodeBlobs(files));
                    db.insert("folders", (String)null, values);
                } else {
                    List<ByteArrayWrapper> files = parentFileCursor.getFiles();
                    if (files == null) {
                        files = new ArrayList<>(1);
                    }

                    files.add(new ByteArrayWrapper(fileUriData));
                    values.put("files", BinaryLists.encodeBlobs(files));
                    this.updateFolder(parentFile.getBytes(), values);
                }

                parentFileCursor.close();
                parentsChanged = true;
            }

            // The stored list is the full new set, not the difference.
            if (parentsChanged) {
                ContentValues values = new ContentValues();
                values.put("parent_folders", BinaryLists.encodeBlobs(parentFiles));
                db.update("objects", values, "data=X'" + HexCodec.toHex(fileUri.getBytes()) + "'", (String[])null);
            }
        }

        objectCursor.close();
    }

    /**
     * Objects with a membership in group 1, sorted by longitude, returning ids and coordinates
     * only; queryObjectsFor uses it for type 8.
     */
    private MediaCursor querySelfGroupObjects() {
        return new MediaCursor(this.getReadableDatabase().rawQuery("SELECT objects._id,objects.node_id,objects.object_id,objects.latitude,objects.longitude FROM objects INNER JOIN group_members ON objects.node_id=group_members.node_id AND objects.object_id=group_members.object_id AND group_members.group_id=1 ORDER BY longitude", (String[])null));
    }

    /**
     * Applies setFolderParents to every entry in one transaction; an SQL error rolls back the
     * whole batch and is logged.
     */
    private void setParentsForMap(Map<String, Set<String>> parentsForFile) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        try {
            Iterator<Entry<String, Set<String>>> entryIterator = parentsForFile.entrySet().iterator();

            while(entryIterator.hasNext()) {
                Entry<String, Set<String>> entry = entryIterator.next();
                this.setFolderParents(db, entry.getKey(), entry.getValue());
            }

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.d("PhotoStoreSQLite", "Problem setting parents of object.", e);
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Inner join on the node/object pair, so an object linked to several friend nodes appears once
     * per link.
     */
    public MediaCursor queryFriendsOfFriends() {
        return new MediaCursor(this.getReadableDatabase().rawQuery("SELECT objects.* FROM objects INNER JOIN friends_of_friends ON objects.node_id=friends_of_friends.node_id AND objects.object_id=friends_of_friends.object_id", (String[])null));
    }

    /**
     * A null zone removes the day's entry; otherwise the day's zone is inserted or replaced with
     * conflict code 5. The folder list cache is cleared because day folders are built with these
     * zones, but the update counter is left alone.
     */
    public void storeTimezone(String day, String timezone) {
        if (timezone == null) {
            this.getWritableDatabase().delete("timezones", "day=?", new String[]{day});
        } else {
            ContentValues values = new ContentValues();
            values.put("day", day);
            values.put("timezone", timezone);
            this.getWritableDatabase().insertWithOnConflict("timezones", (String)null, values, 5);
        }

        this.listeners.clear();
    }

    /**
     * Returns null when the day has no stored zone.
     */
    @Override
    public String getTimezone(String day) {
        String timezone = null;
        Cursor cursor = this.getReadableDatabase().query("timezones", (String[])null, "day=?", new String[]{day}, (String)null, (String)null, (String)null);
        if (cursor.moveToFirst()) {
            timezone = cursor.getString(cursor.getColumnIndex("timezone"));
        }

        cursor.close();
        return timezone;
    }

    /**
     * All columns of objects in the given group; groupId goes into the SQL as a number.
     */
    public MediaCursor queryGroupObjects(int groupId) {
        return new MediaCursor(this.getReadableDatabase().rawQuery("SELECT objects.* FROM objects INNER JOIN group_members ON objects.node_id=group_members.node_id AND objects.object_id=group_members.object_id AND group_members.group_id=" + groupId, (String[])null));
    }

    /**
     * Stops the preview loader, then closes the helper's database; release calls it when the count
     * reaches zero.
     */
    public void releaseDatabase() {
        this.previewStore.stop();
        this.close();
    }

    /**
     * Records which folders contain folderUri and its display name, updating both sides of each
     * link in one transaction. Only a folder that already has a row is changed: parents no longer
     * listed drop it from their sub_folders, cascading through removeSubFolder; new parents add it
     * once, getting a row when absent; and the row's name and full parent list are written only if
     * either changed. Example: stored {P, Q}, new {Q, R}: P loses the subfolder, R gains it, Q is
     * untouched.
     */
    @Override
    public void storeChildren(String folderUri, String folderName, Set<String> parents) {
        byte[] folderUriData = folderUri.getBytes(FormatUtils.UTF8);
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        try {
            FolderCursor queryCursor = this.queryByBlob(folderUriData);
            if (queryCursor.moveToFirst()) {
                boolean updatingParents = false;
                List<String> oldParents = queryCursor.getParentFolders();
                if (oldParents != null) {
                    Set<String> toRemove = new HashSet<>(oldParents);
                    toRemove.removeAll(parents);
                    for (String parentUri : toRemove) {
                        this.removeSubFolder(parentUri.getBytes(FormatUtils.UTF8), folderUriData);
                        updatingParents = true;
                    }
                }

                Set<String> newParents = new HashSet<>(parents);
                if (oldParents != null) {
                    newParents.removeAll(oldParents);
                }

                for (String parentUri : newParents) {
                    byte[] parentUriData = parentUri.getBytes(FormatUtils.UTF8);
                    FolderCursor parentCursor = this.queryByBlob(parentUriData);
                    if (!parentCursor.moveToFirst()) {
                        ContentValues values = new ContentValues();
                        values.put("folder_uri", parentUriData);
                        List<ByteArrayWrapper> subFolders = new ArrayList<>(1);
                        subFolders.add(new ByteArrayWrapper(folderUriData));
                        values.put("sub_folders", BinaryLists.encodeBlobs(subFolders));
                        db.insert("folders", (String)null, values);
                    } else {
                        ContentValues values = new ContentValues();
                        List<ByteArrayWrapper> subFolders = parentCursor.getSubFolders();
                        if (subFolders == null) {
                            subFolders = new ArrayList<>(1);
                        }

                        // A parent may already list this folder, so it is added only when absent.
                        if (!subFolders.contains(new ByteArrayWrapper(folderUriData))) {
                            subFolders.add(new ByteArrayWrapper(folderUriData));
                        }

                        values.put("sub_folders", BinaryLists.encodeBlobs(subFolders));
                        this.updateFolder(parentUriData, values);
                    }

                    parentCursor.close();
                    updatingParents = true;
                }

                // The name is compared through StringCompare.equal before any write.
                boolean updatingName = !StringCompare.equal(folderName, queryCursor.getName());
                if (updatingName || updatingParents) {
                    ContentValues values = new ContentValues();
                    if (updatingName) {
                        values.put("folder_name", folderName);
                    }

                    if (updatingParents) {
                        // The parent list is written as the full new set.
                        values.put("parent_folders", BinaryLists.encodeStrings(parents));
                    }

                    this.updateFolder(folderUriData, values);
                }
            }

            queryCursor.close();
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.d("PhotoStoreSQLite", "Problem updating folder info.", e);
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Groups file-backed objects into folders by where their source lives and caches the list per
     * geotagged flag, returning a copy on a cache hit so callers cannot alter the cached list.
     * content and gdrive objects take their folders from the stored parent list, so one object can
     * sit in several folders; for the other listed schemes the folder is the URI up to its last
     * slash. Objects of other schemes, or whose scheme FileUriHelper cannot read, are skipped.
     */
    @TargetApi(21)
    public List<FolderItem> buildFolderList(boolean geotaggedOnly, TimeZone timeZone) {
        List<FolderItem> cachedFolders = this.listeners.get(1, geotaggedOnly);
        if (cachedFolders != null) {
            return new ArrayList<>(cachedFolders);
        } else {
            Map<Object, ObjectFolder> folders = new HashMap<>();
            Map<Object, List<DayQueueEntry>> folderEntries = new HashMap<>();
            // Only objects stored from a file URI have data; rows inserted by updateOrInsertObject
            // have none and are left out.
            String selection = "data IS NOT NULL";
            String[] columns;
            // The geotagged case filters in SQL; otherwise latitude is read so each entry can
            // record whether it has a location.
            if (geotaggedOnly) {
                selection = selection + " AND latitude IS NOT NULL AND longitude IS NOT NULL";
                columns = new String[]{"node_id", "object_id", "data", "parent_folders", "description_type", "description"};
            } else {
                columns = new String[]{"node_id", "object_id", "data", "parent_folders", "description_type", "description", "latitude"};
            }

            MediaCursor objectCursor = new MediaCursor(this.getReadableDatabase().query("objects", columns, selection, (String[])null, (String)null, (String)null, (String)null));

            boolean hasLocation;
            while(objectCursor.moveToNext()) {
                byte[] data = objectCursor.getData();
                if (data != null) {
                    String uriString = new String(data);
                    String scheme = FileUriHelper.getScheme(uriString);
                    if (scheme != null) {
                        // The location flag is true whenever geotaggedOnly, since the query
                        // already kept only located rows.
                        hasLocation = geotaggedOnly || objectCursor.getLatitude() != null;
                        switch(scheme) {
                        case "gdrive":
                        case "content": {
                            List<ByteArrayWrapper> folderUris = objectCursor.getParentFolderBlobs();
                            if (folderUris != null && !folderUris.isEmpty()) {
                                MediaObject object = objectCursor.getObject();
                                Date time = objectCursor.getTime(timeZone);
                                Iterator<ByteArrayWrapper> folderIterator = folderUris.iterator();

                                while(folderIterator.hasNext()) {
                                    ByteArrayWrapper folderUri = folderIterator.next();
                                    // Entries are keyed by the parent blob wrapper here and by the
                                    // folder URI string in the other branch, so each folder is
                                    // looked up and named only once.
                                    List<DayQueueEntry> indexEntries = folderEntries.get(folderUri);
                                    if (indexEntries == null) {
                                        FolderCursor folderCursor = this.queryByBlob(folderUri.getBytes());
                                        String folderName;
                                        if (folderCursor.moveToFirst()) {
                                            folderName = folderCursor.getName();
                                            // Folders without a row or without a name are shown as
                                            // "-".
                                            if (folderName == null) {
                                                folderName = "-";
                                            }
                                        } else {
                                            folderName = "-";
                                        }

                                        folderCursor.close();
                                        String folderPath = new String(folderUri.getBytes(), FormatUtils.UTF8);
                                        // The folder filter is the parent URI decoded as UTF-8
                                        // text; queryFor type 1 reads it back.
                                        ObjectFolder folder = new ObjectFolder(1, folderPath, folderName, 0, 0, (MediaObject)null);
                                        folders.put(folderUri, folder);
                                        indexEntries = new ArrayList<>();
                                        folderEntries.put(folderUri, indexEntries);
                                    }

                                    indexEntries.add(new DayQueueEntry(object, time, hasLocation));
                                }
                            }
                            break;
                        }
                        case "onedrv":
                        case "dbx":
                        case "ftp":
                        case "smb":
                        case "file": {
                            String folderUri = uriString.substring(0, uriString.lastIndexOf(47) + 1);
                            List<DayQueueEntry> indexEntries = folderEntries.get(folderUri);
                            if (indexEntries == null) {
                                // Starting at index 4 skips past the scheme; a URI without "//"
                                // after it gets the empty name.
                                int authorityIndex = folderUri.indexOf("//", 4);
                                String folderName;
                                if (authorityIndex != -1) {
                                    int index = folderUri.indexOf(47, authorityIndex + 2);
                                    if (index != -1) {
                                        folderName = folderUri.substring(index, folderUri.length() - 1);
                                        index = folderName.lastIndexOf(47);
                                        folderName = Uri.decode(folderName.substring(index + 1));
                                    } else {
                                        folderName = "";
                                    }
                                } else {
                                    folderName = "";
                                }

                                ObjectFolder folder = new ObjectFolder(1, folderUri, folderName, 0, 0, (MediaObject)null);
                                folders.put(folderUri, folder);
                                indexEntries = new ArrayList<>();
                                folderEntries.put(folderUri, indexEntries);
                            }

                            // Each entry keeps the object, its time in timeZone and its location
                            // flag for the sort below.
                            DayQueueEntry entry = new DayQueueEntry(objectCursor.getObject(), objectCursor.getTime(timeZone), hasLocation);
                            indexEntries.add(entry);
                            break;
                        }
                        default:
                            break;
                        }
                    }
                }
            }

            objectCursor.close();
            Iterator<Entry<Object, List<DayQueueEntry>>> entryIterator = folderEntries.entrySet().iterator();

            while(entryIterator.hasNext()) {
                Entry<Object, List<DayQueueEntry>> folderEntry = entryIterator.next();
                // Entries are sorted with WeekFolderCreator.ORDER before they are added, so each
                // folder receives its objects in that order.
                Collections.sort(folderEntry.getValue(), WeekFolderCreator.ORDER);
                ObjectFolder folder = folders.get(folderEntry.getKey());
                Iterator<DayQueueEntry> queueIterator = folderEntry.getValue().iterator();

                while(queueIterator.hasNext()) {
                    DayQueueEntry entry = queueIterator.next();
                    folder.add(entry.file);
                    folder.addLocated(entry.flagged);
                }
            }

            // Folder order comes from ObjectFolderComparator(false); the map's own order is not
            // kept.
            ArrayList<FolderItem> results = new ArrayList<>(folders.values());
            Collections.sort(results, new ObjectFolderComparator(false));
            // Stored in the cache before returning; notifyChanged clears it.
            this.listeners.put(1, geotaggedOnly, results);
            return results;
        }
    }

    /**
     * Objects of type code 'co' minus those with any group membership; unlike
     * queryUnsharedCoObjects it returns all columns, unsorted.
     */
    public MediaCursor queryCoObjects() {
        return new MediaCursor(this.getReadableDatabase().rawQuery("SELECT objects.* FROM objects WHERE description_type='co' EXCEPT SELECT objects.* FROM objects INNER JOIN group_members ON objects.node_id=group_members.node_id AND objects.object_id=group_members.object_id", (String[])null));
    }

    /**
     * Goes through insertCountry, so a known name gets its code replaced.
     */
    public void storeCountry(String countryName, String countryCode) {
        this.insertCountry(this.getWritableDatabase(), countryName, countryCode);
    }

    /**
     * Builds date folders for an overlay type and caches them per type, geotagged flag and time
     * zone. Type 14 builds day folders, 17 years, 16 months and any other type weeks. Each builder
     * is started, fed every object, then finished before its folders are read.
     */
    @Override
    public List<FolderItem> buildItemsFor(int overlay, boolean geotaggedOnly, TimeZone timeZone) {
        List<FolderItem> cachedFolders = this.listeners.getForZone(overlay, geotaggedOnly, timeZone);
        if (cachedFolders != null) {
            return new ArrayList<>(cachedFolders);
        } else {
            String[] columns;
            String selection;
            if (geotaggedOnly) {
                columns = new String[]{"node_id", "object_id", "description_type", "description"};
                selection = "latitude IS NOT NULL AND longitude IS NOT NULL";
            } else {
                columns = new String[]{"node_id", "object_id", "description_type", "description", "latitude"};
                selection = null;
            }

            MediaCursor objectCursor = new MediaCursor(this.getReadableDatabase().query("objects", columns, selection, (String[])null, (String)null, (String)null, (String)null));
            List<FolderItem> items;
            if (overlay == 14) {
                // The day builder also gets the stored per-day zones from getTimezones.
                DayFolderCreator dayOverlayBuilder = new DayFolderCreator(this.context, this.getTimezones(), timeZone);
                dayOverlayBuilder.start();

                while(objectCursor.moveToNext()) {
                    boolean isPublic;
                    Date time;
                    FileRecord description = objectCursor.getDescription();
                    // Only photo and video descriptions carry the timestamp and pinned flag the
                    // day builder needs; any other description is skipped.
                    if (description instanceof DatedFlaggedEntry) {
                        DatedFlaggedEntry photoDescription = (DatedFlaggedEntry)description;
                        isPublic = photoDescription.isPinned();
                        time = photoDescription.getTimestamp();
                    } else {
                        if (!(description instanceof DatedFlagEntry)) {
                            continue;
                        }

                        DatedFlagEntry videoDescription = (DatedFlagEntry)description;
                        isPublic = videoDescription.isPinned();
                        time = videoDescription.getTimestamp();
                    }

                    MediaObject object = objectCursor.getObject();
                    // The year, month and week branches instead use the cursor's time in timeZone
                    // and skip objects without one.
                    dayOverlayBuilder.enqueue(object, time, isPublic, geotaggedOnly || objectCursor.getLatitude() != null);
                }

                objectCursor.close();
                dayOverlayBuilder.stop();
                items = dayOverlayBuilder.buildFolders();
            } else if (overlay == 17) {
                YearFolderCreator yearOverlayBuilder = new YearFolderCreator(timeZone);
                yearOverlayBuilder.start();

                while(objectCursor.moveToNext()) {
                    Date time = objectCursor.getTime(timeZone);
                    if (time == null) {
                        continue;
                    }

                    MediaObject object = objectCursor.getObject();
                    yearOverlayBuilder.enqueue(object, time, geotaggedOnly || objectCursor.getLatitude() != null);
                }

                objectCursor.close();
                yearOverlayBuilder.finish();
                items = yearOverlayBuilder.getFolders();
            } else if (overlay == 16) {
                MonthFolderCreator monthOverlayBuilder = new MonthFolderCreator(timeZone);
                monthOverlayBuilder.start();

                while(objectCursor.moveToNext()) {
                    Date time = objectCursor.getTime(timeZone);
                    if (time == null) {
                        continue;
                    }

                    MediaObject object = objectCursor.getObject();
                    monthOverlayBuilder.enqueue(object, time, geotaggedOnly || objectCursor.getLatitude() != null);
                }

                objectCursor.close();
                monthOverlayBuilder.stop();
                items = monthOverlayBuilder.collectFolders();
            } else {
                WeekFolderCreator weekOverlayBuilder = new WeekFolderCreator(this.context, timeZone);
                weekOverlayBuilder.start();

                while(objectCursor.moveToNext()) {
                    Date time = objectCursor.getTime(timeZone);
                    if (time == null) {
                        continue;
                    }

                    MediaObject object = objectCursor.getObject();
                    weekOverlayBuilder.enqueue(object, time, geotaggedOnly || objectCursor.getLatitude() != null);
                }

                objectCursor.close();
                weekOverlayBuilder.finish();
                items = weekOverlayBuilder.getFolders();
            }

            this.listeners.putForZone(overlay, geotaggedOnly, timeZone, items);
            return items;
        }
    }

    /**
     * Stores all pairs in one transaction; storeCountry writes through the same database object,
     * so an SQL error rolls back every pair.
     */
    public void storeCountryNames(Map<String, String> countryNamesAndCodes) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        try {
            Iterator<Entry<String, String>> entryIterator = countryNamesAndCodes.entrySet().iterator();

            while(entryIterator.hasNext()) {
                Entry<String, String> entry = entryIterator.next();
                this.storeCountry(entry.getKey(), entry.getValue());
            }

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.d("PhotoStoreSQLite", "Problem storing country name and country code.", e);
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Row count of objects, narrowed to int.
     */
    public int countObjects() {
        return (int)DatabaseUtils.queryNumEntries(this.getReadableDatabase(), "objects");
    }

    /**
     * Renders an object's preview into a folder item's cover file. The preview comes through
     * loadPreviewAsync, and each onLoaded writes a JPEG at quality 80 under the file's write lock,
     * writing nothing if the lock is refused. loadPreviewAsync calls back at once with a
     * memory-cached bitmap and also queues a further load, so the file can be written twice. Items
     * without a cover file are ignored.
     */
    public void writePreview(FolderItem overlayItem, final MediaObject object) {
        final File photoFile = this.photoFileFor(overlayItem);
        if (photoFile != null) {
            this.loadPreviewAsync(object, new LoadCallback() {
                @Override
                public void onLoaded(Object loadedObject, Object data, boolean preview) {
                    if (ObjectStore.this.writeLocks.lockWrite(photoFile)) {
                        try {
                            OutputStream out = new BufferedOutputStream(new FileOutputStream(photoFile));

                            // data is cast to Bitmap; IO errors while writing are dropped and the
                            // write lock is still released.
                            try {
                                ((Bitmap)data).compress(CompressFormat.JPEG, 80, out);
                            } finally {
                                out.close();
                            }
                        } catch (IOException e) {
                        } finally {
                            ObjectStore.this.writeLocks.unlockWrite(photoFile);
                        }

                    }
                }

                @Override
                public boolean isWanted(Object loadedObject) {
                    // Every result is wanted.
                    return true;
                }
            });
        }

    }

    /**
     * Replaces the parent folder set of the object whose data equals folderUri with childFileIds,
     * in its own transaction; setFolderParents does the bookkeeping.
     */
    @Override
    public void removeChildren(String folderUri, Set<String> childFileIds) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        try {
            this.setFolderParents(db, folderUri, childFileIds);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.d("PhotoStoreSQLite", "Problem setting parents of object.", e);
        } finally {
            db.endTransaction();
        }

    }

    /**
     * All columns of one object; the node/object pair is unique, so at most one row.
     */
    public MediaCursor queryObject(Account account, ObjectRef objectId) {
        return new MediaCursor(this.getReadableDatabase().query("objects", null, "node_id=X'" + account.toHex() + "' AND object_id=X'" + objectId.toHex() + "'", (String[])null, (String)null, (String)null, (String)null));
    }

    /**
     * Saves a preview for one object only when its stored lopv is below minLopv; a missing object
     * or a lopv already at or above it makes the call return quietly. The object's write lock is
     * taken during the check, held until the file is written or deleted, and its refusal throws
     * IOException. Non-Bitmap data deletes the file and cache entry and leaves lopv unchanged.
     * Example: lopv 2 with minLopv 3 writes and stores 3; a repeat with 3 returns early.
     */
    public void storePreview(Account account, ObjectRef objectId, Object data, int minLopv) throws IOException {
        MediaObject object = new MediaObject(account, objectId);
        SQLiteDatabase db = this.getReadableDatabase();
        MediaCursor objectCursor = null;
        db.beginTransaction();

        long objectRowId;
        try {
            objectCursor = this.queryObjectById(object);
            if (!objectCursor.moveToFirst()) {
                // Early returns end the transaction without marking it successful, which loses
                // nothing since nothing was written in it.
                return;
            }

            if (objectCursor.getLopv() >= minLopv) {
                return;
            }

            if (!this.readLocks.lockWrite(object)) {
                throw new IOException("Write lock request failed.");
            }

            // The row id is kept so the lopv update after the file write targets the same row.
            objectRowId = objectCursor.getLong(objectCursor.getColumnIndex("_id"));
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            throw new IOException("Preview not stored.", e);
        } finally {
            if (objectCursor != null) {
                objectCursor.close();
            }

            db.endTransaction();
        }

        Bitmap bitmap;
        if (data instanceof Bitmap) {
            // Bitmaps are scaled to fit 640 by 640 before caching and writing.
            bitmap = BitmapUtils.scaleBitmapToFit((Bitmap)data, 640, 640);
        } else {
            bitmap = null;
        }

        File photoFile = this.photoFile(account, objectId);
        if (bitmap == null) {
            photoFile.delete();
            this.bitmapCache.remove(object);
            this.readLocks.unlockWrite(object);
        } else {
            this.bitmapCache.put(object, bitmap);

            try {
                OutputStream out = new BufferedOutputStream(new FileOutputStream(photoFile));

                try {
                    bitmap.compress(CompressFormat.JPEG, 80, out);
                } finally {
                    out.close();
                }
            } finally {
                // The lock is released even when compress or close throws; the exception then
                // skips the lopv update, so lopv advances only after a written file.
                this.readLocks.unlockWrite(object);
            }

            ContentValues values = new ContentValues();
            values.put("lopv", minLopv);
            this.getWritableDatabase().update("objects", values, "_id=" + objectRowId, (String[])null);
        }

    }

    /**
     * Looks the object up by its account and ref.
     */
    @Override
    public MediaCursor queryObjectById(MediaObject object) {
        return this.queryObject(object.getAccount(), object.getObjectRef());
    }

    /**
     * Writes both names for one object and notifies, so cached place and country folders are
     * rebuilt on the next request.
     */
    public void updatePlaceAndCountry(Account objectAccount, ObjectRef objectId, String place, String country) {
        ContentValues values = new ContentValues();
        values.put("place", place);
        values.put("country", country);
        this.getWritableDatabase().update("objects", values, "node_id=X'" + objectAccount.toHex() + "' AND object_id=X'" + objectId.toHex() + "'", (String[])null);
        this.notifyChanged();
    }

    /**
     * Every stored day with its zone; day is unique, so no key is overwritten.
     */
    @Override
    public Map<String, String> getTimezones() {
        Map<String, String> timezones = new HashMap<>();
        Cursor cursor = this.getReadableDatabase().query("timezones", (String[])null, (String)null, (String[])null, (String)null, (String)null, (String)null);

        while(cursor.moveToNext()) {
            String day = cursor.getString(cursor.getColumnIndex("day"));
            String timezone = cursor.getString(cursor.getColumnIndex("timezone"));
            timezones.put(day, timezone);
        }

        cursor.close();
        return timezones;
    }

    /**
     * Counter value since the last resetUpdateCount.
     */
    public int getUpdateCount() {
        return this.updateCounter.get();
    }

    /**
     * One transaction for all names; an SQL error rolls back every item and is logged.
     */
    public void updatePlacesAndCountries(List<NamedObjectRef> objectNames) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        try {
            Iterator<NamedObjectRef> refIterator = objectNames.iterator();

            while(refIterator.hasNext()) {
                NamedObjectRef item = refIterator.next();
                // Each item's name is stored as the place and its label as the country.
                this.updatePlaceAndCountry(item.item.getAccount(), item.item.getObjectRef(), item.name, item.label);
            }

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.d("PhotoStoreSQLite", "Problem storing place and country.", e);
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Matches folder_uri as a hex blob literal, so only exact byte equality finds the row.
     */
    @Override
    public FolderCursor queryByBlob(byte[] name) {
        return new FolderCursor(this.getReadableDatabase().query("folders", (String[])null, "folder_uri=X'" + HexCodec.toHex(name) + "'", (String[])null, (String)null, (String)null, (String)null));
    }

    /**
     * Only the data column, holding the object's source URI bytes.
     */
    public MediaCursor queryObjectData(MediaObject object) {
        MediaCursor objectCursor = new MediaCursor(this.getReadableDatabase().query("objects", new String[]{"data"}, "node_id=X'" + object.getAccount().toHex() + "' AND object_id=X'" + object.getObjectRef().toHex() + "'", (String[])null, (String)null, (String)null, (String)null));
        return objectCursor;
    }

    /**
     * Queues a cover load for a folder item; results reach the callback through the loader.
     */
    @Override
    public void loadPreview(FolderItem overlayItem, LoadCallback callback) {
        this.previewStore.enqueue(overlayItem, callback);
    }

    /**
     * Coordinates of every located object.
     */
    public MediaCursor queryCoordinates() {
        return new MediaCursor(this.getReadableDatabase().query("objects", new String[]{"latitude", "longitude"}, "latitude IS NOT NULL AND longitude IS NOT NULL", (String[])null, (String)null, (String)null, (String)null));
    }

    /**
     * Coordinates of the given objects through the grouped id condition; objects without a
     * position come back with NULL columns.
     */
    public MediaCursor queryCoordinatesOf(Collection<MediaObject> objectIds) {
        MediaCursor objectCursor = this.queryObjectsByIds(objectIds, new String[]{"latitude", "longitude"});
        return objectCursor;
    }

    /**
     * Reads the object's source URI from data and hands it to loadPreviewFromUri; returns null
     * when the object is gone or has no data, as for objects inserted through
     * updateOrInsertObject.
     */
    Bitmap loadPreviewFromData(MediaObject object) {
        MediaCursor objectCursor = this.queryObjectData(object);
        if (!objectCursor.moveToFirst()) {
            objectCursor.close();
            return null;
        }

        byte[] dataUri = objectCursor.getData();
        objectCursor.close();
        if (dataUri == null) {
            return null;
        } else {
            return this.loadPreviewFromUri(object, new String(dataUri));
        }
    }

    /**
     * Rebuilds an object's preview from its source only when the stored preview is not newer than
     * the source. Under the object's read lock it opens an accessor by scheme and compares
     * modification times, with remote checks going through the throttle. It then decodes a bitmap
     * or video frame by description type, stores it through storePreview and raises lapv in the
     * object row. Returns the new bitmap, or null when the lock is refused, the preview is
     * current, the source cannot be reached or the type is neither photo nor video.
     */
    Bitmap loadPreviewFromUri(MediaObject object, String dataUri) {
        if (!this.readLocks.lockRead(object)) {
            return null;
        }

        File photoFile = this.photoFile(object.getAccount(), object.getObjectRef());
        Uri uri = Uri.parse(dataUri);
        String scheme = uri.getScheme();
        DocumentEntry document;
        DocumentFile ft;
        // Remote schemes go through FileTransfer, local files and content URIs through
        // DocumentEntry; a failed open leaves both null, which means no rebuild.
        switch(scheme) {
        case "gdrive":
        case "onedrv":
        case "dbx":
        case "ftp":
        case "smb":
            try {
                ft = FileTransfer.fromUri(this.context, uri);
                document = null;
            } catch (IOException e) {
                document = null;
                ft = null;
            }
            break;
        case "file":
            document = DocumentEntry.ofFile(new File(uri.getPath()));
            ft = null;
            break;
        case "content":
            document = DocumentEntry.ofUri(this.context, uri);
            ft = null;
            break;
        default:
            document = null;
            ft = null;
            break;
        }

        boolean needFullRef;
        if (document != null) {
            // File.lastModified returns 0 for a missing file, so an absent preview counts as stale
            // for any source time of zero or later. Example: a preview written at 500 against a
            // source modified at 400 is current and null is returned; a source modified at 600
            // triggers a rebuild.
            needFullRef = photoFile.lastModified() <= document.getLastModified();
        } else if (ft != null) {
            String fileId = ft.getRootPath();
            // A root path the throttle refuses counts as needing no rebuild this time.
            if (this.throttle.canTry(fileId)) {
                try {
                    needFullRef = photoFile.lastModified() <= ft.getLastModified();
                    if (fileId != null) {
                        this.throttle.markSuccess(fileId);
                    }
                } catch (IOException | IllegalArgumentException e) {
                    // Failures are recorded against the root path and also mean no rebuild.
                    if (fileId != null) {
                        this.throttle.markFailure(fileId);
                    }

                    needFullRef = false;
                }
            } else {
                needFullRef = false;
            }
        } else {
            needFullRef = false;
        }

        // The read lock covers only the freshness check; decoding runs without it, and
        // storePreview later takes the write lock itself.
        this.readLocks.unlockRead(object);
        if (!needFullRef) {
            return null;
        }

        MediaCursor objectCursor = this.queryObjectById(object);
        if (!objectCursor.moveToFirst()) {
            objectCursor.close();
            return null;
        }

        // The object row supplies the description type and the lapv the new preview is tied to.
        ObjectData artifacts = objectCursor.getObjectData();
        objectCursor.close();
        if (artifacts == null) {
            return null;
        }

        short type = artifacts.getDescription().getType();
        Bitmap bitmap = null;
        if (type == 3) {
            String photoScheme = uri.getScheme();
            Integer orientation;
            // gdrive, onedrv and dbx skip orientation reading and use 1.
            if (!photoScheme.equals("dbx") && !photoScheme.equals("gdrive") && !photoScheme.equals("onedrv")) {
                InputStream in;
                // smb and ftp read through the transfer object under the throttle; every other
                // scheme opens through the ContentResolver, and a failed open returns null.
                if (!photoScheme.equals("smb") && !photoScheme.equals("ftp")) {
                    try {
                        in = new BufferedInputStream(this.context.getContentResolver().openInputStream(uri));
                    } catch (FileNotFoundException | IllegalArgumentException | IllegalStateException | SecurityException e) {
                        return null;
                    }
                } else {
                    String fileId = ft.getRootPath();
                    if (!this.throttle.canTry(fileId)) {
                        return null;
                    }

                    try {
                        in = new BufferedInputStream(ft.openInputStream());
                    } catch (IOException e) {
                        if (fileId != null) {
                            this.throttle.markFailure(fileId);
                        }

                        return null;
                    }

                    if (fileId != null) {
                        this.throttle.markSuccess(fileId);
                    }
                }

                try {
                    orientation = ImageMetadata.readOrientation(in);
                    // Orientation tags run from 1 to 8 in EXIF; a missing or out-of-range value
                    // falls back to 1, the unrotated value, as does a read error.
                    if (orientation == null || orientation.intValue() < 1 || orientation.intValue() > 8) {
                        orientation = 1;
                    }
                } catch (IOException e) {
                    orientation = 1;
                }

                // The stream served only to read the orientation; decoding opens the source again.
                try {
                    in.close();
                } catch (IOException e) {
                }
            } else {
                orientation = 1;
            }

            // gdrive, onedrv and dbx thumbnails come from ThumbnailLoader; ftp and smb decode from
            // the transfer; every other scheme decodes from a file descriptor opened through the
            // ContentResolver, and a failed open leaves the bitmap null.
            switch(photoScheme) {
            case "gdrive":
                bitmap = ThumbnailLoader.loadFromDrive(this.context, uri);
                break;
            case "onedrv":
                bitmap = ThumbnailLoader.loadFromGraph(uri, "large");
                break;
            case "dbx":
                bitmap = ThumbnailLoader.loadFromCloud(uri, ThumbnailSize.W640H480);
                break;
            case "ftp":
            case "smb":
                bitmap = orientation.intValue() >= 5 ? BitmapUtils.decodeFromStream(ft, 640, 640) : BitmapUtils.decodeFromStream(ft, 640, 640);
                break;
            default: {
                ParcelFileDescriptor pfd;
                try {
                    pfd = this.context.getContentResolver().openFileDescriptor(uri, "r");
                } catch (FileNotFoundException | SecurityException e) {
                    break;
                }

                try {
                    // An OutOfMemoryError while decoding leaves the bitmap null instead of ending
                    // the load, and the descriptor is still closed.
                    bitmap = orientation.intValue() >= 5
                            ? BitmapUtils.decodeFileDescriptor(pfd.getFileDescriptor(), 640, 640)
                            : BitmapUtils.decodeFileDescriptor(pfd.getFileDescriptor(), 640, 640);
                } catch (OutOfMemoryError e) {
                }

                try {
                    pfd.close();
                } catch (IOException e) {
                }
                break;
            }
            }

            // Rotation by the orientation read above is applied after decoding.
            if (bitmap != null) {
                bitmap = BitmapUtils.rotateBitmap(bitmap, orientation);
            }
        } else if (type == 5) {
            // Videos yield one frame: gdrive, onedrv and dbx through ThumbnailLoader, ftp and smb
            // through a caching data source, local files through VideoThumbnails and content URIs
            // through MediaMetadataRetriever; failures leave the bitmap null.
            String videoScheme = uri.getScheme();
            switch(videoScheme) {
            case "gdrive":
                bitmap = ThumbnailLoader.loadFromDrive(this.context, uri);
                break;
            case "onedrv":
                bitmap = ThumbnailLoader.loadFromGraph(uri, "large");
                break;
            case "dbx":
                bitmap = ThumbnailLoader.loadFromCloud(uri, ThumbnailSize.W640H480);
                break;
            case "ftp":
            case "smb": {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();

                try {
                    retriever.setDataSource(new CachingMediaDataSource(this.context, uri, 1048576, null));
                    bitmap = retriever.getFrameAtTime();
                } catch (IOException | RuntimeException e) {
                    Log.d("PhotoStoreSQLite", e.getLocalizedMessage());
                } finally {
                    try { retriever.release(); } catch (IOException e) { }
                }
                break;
            }
            case "file": {
                File file = new File(uri.getPath());
                bitmap = VideoThumbnails.fromFile(this.context, file, 640, 640);
                break;
            }
            case "content": {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();

                try {
                    retriever.setDataSource(this.context, uri);
                    bitmap = retriever.getFrameAtTime();
                } catch (RuntimeException e) {
                } finally {
                    try { retriever.release(); } catch (IOException e) { }
                }
                break;
            }
            default:
                break;
            }
        }

        if (bitmap != null) {
            try {
                // A minimum of lapv + 1 makes storePreview write only when the stored preview
                // version is older than the one about to be recorded. Example: lapv 4 stores the
                // preview with lopv 5 unless lopv is already 5 or more.
                this.storePreview(object.getAccount(), object.getObjectRef(), bitmap, artifacts.getLapv() + 1);
            } catch (IOException e) {
                Log.d("PhotoStoreSQLite", "Error storing object preview.", e);
            }

            // lapv goes up and modified time becomes now, so updateObject sees newer data and
            // writes the new lapv; a failed preview store is logged and these steps still run.
            artifacts.setLapv(artifacts.getLapv() + 1);
            artifacts.setModifiedTime(System.currentTimeMillis());
            this.updateOrInsertObject(object.getAccount(), artifacts, System.currentTimeMillis());
        }

        return bitmap;
    }

    /**
     * Checks the memory cache first, then the preview file on disk, which also refills the memory
     * cache.
     */
    public Bitmap getPreview(MediaObject object) {
        Bitmap bitmap = this.bitmapCache.get(object);
        if (bitmap == null) {
            bitmap = this.loadCachedPhoto(object);
        }

        if (bitmap == null) {
            // When both miss, a background load without callback is queued and null is returned.
            this.previewStore.enqueue(object, (LoadCallback)null);
        }

        return bitmap;
    }

    /**
     * All objects with the default projection.
     */
    public MediaCursor queryAllObjects() {
        MediaCursor objectCursor = new MediaCursor(this.getReadableDatabase().query("objects", OBJECT_COLUMNS, (String)null, (String[])null, (String)null, (String)null, (String)null));
        return objectCursor;
    }

    /**
     * Maps a folder item's type and filter to a cursor over its objects. Type 1 is a source
     * folder: content and gdrive URIs match through stored parent links, other schemes by path.
     * Types 2 and 3 use the filter as the SQL condition, 5 and 6 list objects explicitly, 7 is a
     * recent span, 8 to 13 are group, type and friends queries, 14 to 17 and 20 are time ranges
     * and 18 an area. Unknown types fall back to all objects.
     */
    @Override
    public MediaCursor queryFor(FolderItem overlayItem, TimeZone timeZone) {
        MediaCursor objectCursor;
        switch(overlayItem.getType()) {
        case 1: {
            String fileId = (String)overlayItem.getFilter();
            String scheme = Uri.parse(fileId).getScheme();
            switch(scheme) {
            case "content":
            case "gdrive":
                objectCursor = this.queryObjectsByFilter(new LinkedFolderFilter(this, fileId));
                break;
            default:
                objectCursor = this.queryObjectsByFilter(new FolderPathFilter(fileId));
            }
            break;
        }
        case 2:
        case 3:
            // The filter is the SQL condition built by buildPlaceItems or buildCountryItems and is
            // used unchanged.
            objectCursor = new MediaCursor(this.getReadableDatabase().query("objects", OBJECT_COLUMNS, (String)overlayItem.getFilter(), (String[])null, (String)null, (String)null, (String)null));
            break;
        case 5:
            objectCursor = this.queryObjectsByIds(overlayItem.getObjects(), OBJECT_COLUMNS);
            break;
        case 6: {
            // Example: account A with refs 1 and 2 gives node_id=X'A' AND object_id IN
            // (X'1',X'2'); with no refs the list closes empty and matches nothing.
            String select = "node_id=X'" + overlayItem.getAccount().toHex() + "' AND object_id IN (";
            boolean first = true;
            for (ObjectRef objectId : overlayItem.getObjectRefs()) {
                if (!first) {
                    select = select + ",";
                }

                select = select + "X'" + objectId.toHex() + "'";
                first = false;
            }

            String where;
            if (select.isEmpty()) {
                where = "object_id IN ()";
            } else {
                where = select + ")";
            }

            objectCursor = new MediaCursor(this.getReadableDatabase().query("objects", OBJECT_COLUMNS, where, (String[])null, (String)null, (String)null, (String)null));
            break;
        }
        case 7:
            // The filter is a decimal string parsed with Long.valueOf and passed along with the
            // current time.
            objectCursor = this.queryObjectsByFilter(new RecentFilter(Long.valueOf((String)overlayItem.getFilter()), System.currentTimeMillis(), timeZone));
            break;
        case 8:
            objectCursor = this.queryGroupObjects(1);
            break;
        case 9:
            objectCursor = this.queryCoObjects();
            break;
        case 10:
            objectCursor = this.queryGroupObjectsWithType(1, (short)3);
            break;
        case 11:
            // The filter text is the numeric type, turned into its code by descriptionTypeCode.
            objectCursor = this.queryObjectsByType(Short.parseShort((String)overlayItem.getFilter()));
            break;
        case 12:
            objectCursor = this.queryFriendsOfFriends();
            break;
        case 13:
            // The filter text is an account; only its photos, type 3, are returned.
            objectCursor = this.queryObjectsOfType(new Account((String)overlayItem.getFilter()), (short)3);
            break;
        case 14: {
            DayFilter dayFilter = (DayFilter)overlayItem.getFilter();
            TimeRange dayRange = DateFormats.toRange(dayFilter);
            // The end passed is one past the range end.
            objectCursor = this.queryObjectsByFilter(new MarkerOverlay(dayRange.getStart(), dayRange.getEnd() + 1L, dayFilter.getTimeZone()));
            break;
        }
        case 15:
        case 16:
        case 17: {
            // Calendar arithmetic happens in timeZone, so a period keeps its calendar length
            // across DST and leap days. Example: a month starting 1 February ends on 1 March
            // whatever February's length.
            GregorianCalendar cal = new GregorianCalendar(timeZone);
            cal.setTime((Date)overlayItem.getFilter());
            switch(overlayItem.getType()) {
            case 15:
                // The end is one week, month or year after the start, worked out in timeZone.
                cal.add(Calendar.WEEK_OF_YEAR, 1);
                break;
            case 16:
                cal.add(Calendar.MONTH, 1);
                break;
            case 17:
                cal.add(Calendar.YEAR, 1);
                break;
            default:
                break;
            }

            objectCursor = this.queryObjectsByFilter(new MarkerOverlay(((Date)overlayItem.getFilter()).getTime(), cal.getTimeInMillis(), timeZone));
            break;
        }
        case 18:
            // Area items carry a CenterFilter holding a position and radius.
            objectCursor = this.queryObjectsByFilter(new AreaFilter((CenterFilter)overlayItem.getFilter()));
            break;
        case 20: {
            PhotoFilter photoFilter = (PhotoFilter)overlayItem.getFilter();
            TimeRange photoFilterRange = photoFilter.getRange();
            objectCursor = this.queryObjectsByFilter(new MarkerOverlay(photoFilterRange.getStart(), photoFilterRange.getEnd() + 1L, photoFilter.getTimeZone()));
            break;
        }
        default:
            objectCursor = this.queryAllObjects();
            break;
        }

        return objectCursor;
    }

    /**
     * Geotagged requests use the located variant without longitude sorting; the others use
     * queryFor.
     */
    public MediaCursor queryFiltered(FolderItem overlayItem, boolean geotaggedOnly, TimeZone timeZone) {
        MediaCursor objectCursor;
        if (geotaggedOnly) {
            objectCursor = this.queryObjectsFor(overlayItem, false, timeZone);
        } else {
            objectCursor = this.queryFor(overlayItem, timeZone);
        }

        return objectCursor;
    }

    /**
     * Objects of one account and type; a type without a code puts the text null in quotes, which
     * no row written by insertObject holds.
     */
    public MediaCursor queryObjectsOfType(Account objectAccount, short descriptionType) {
        return new MediaCursor(this.getReadableDatabase().query("objects", (String[])null, "node_id=X'" + objectAccount.toHex() + "' AND description_type='" + descriptionTypeCode(descriptionType) + "'", (String[])null, (String)null, (String)null, (String)null));
    }

    /**
     * Same type lookup across all accounts.
     */
    public MediaCursor queryObjectsByType(short descriptionType) {
        return new MediaCursor(this.getReadableDatabase().query("objects", (String[])null, "description_type='" + descriptionTypeCode(descriptionType) + "'", (String[])null, (String)null, (String)null, (String)null));
    }

    /**
     * Upsert for one object in a transaction: an existing row goes through updateObject, which may
     * reject older data; a new one is inserted with no data blob and lopv 0. SQL errors are logged
     * and rolled back.
     */
    public void updateOrInsertObject(Account objectAccount, ObjectData artifacts, long refreshTime) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        MediaCursor objectCursor = null;

        try {
            objectCursor = new MediaCursor(db.query("objects", (String[])null, "node_id=X'" + objectAccount.toHex() + "' AND object_id=X'" + artifacts.getObjectRef().toHex() + "'", (String[])null, (String)null, (String)null, (String)null));
            if (objectCursor.moveToFirst()) {
                this.updateObject(objectCursor, artifacts, refreshTime);
            } else {
                this.insertObject(objectAccount, artifacts, refreshTime, (byte[])null, 0);
            }

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.d("PhotoStoreSQLite", "Problem adding/updating object.", e);
        } finally {
            if (objectCursor != null) {
                objectCursor.close();
            }

            db.endTransaction();
        }

    }

    /**
     * Only ids are returned, not coordinates or descriptions.
     */
    public MediaCursor queryGroupObjectsWithType(int groupId, short descriptionType) {
        return new MediaCursor(this.getReadableDatabase().rawQuery("SELECT objects._id,objects.node_id,objects.object_id FROM objects INNER JOIN group_members ON objects.node_id=group_members.node_id AND objects.object_id=group_members.object_id AND group_members.group_id=" + groupId + " WHERE objects.description_type='" + descriptionTypeCode(descriptionType) + "'", (String[])null));
    }

    /**
     * Objects of one account with type code, data and refresh_time.
     */
    public MediaCursor queryNodeObjects(Account nodeAccount) {
        return new MediaCursor(this.getReadableDatabase().query("objects", new String[]{"node_id", "object_id", "description_type", "data", "refresh_time"}, "node_id=X'" + nodeAccount.toHex() + "'", (String[])null, (String)null, (String)null, (String)null));
    }

    /**
     * Always stored as a photo through storePhotoInfo; isPinned and isHidden become the isPublic
     * and publicSpecified flags and source the position.
     */
    public void storeObject(SyncItem item) {
        this.storePhotoInfo(item.account, item.uri.toString(), item.title, item.date, item.isPinned, item.isHidden, item.source);
    }

    /**
     * Default columns plus data.
     */
    public MediaCursor queryObjectsData(Collection<MediaObject> objectIds) {
        return this.queryObjectsByIds(objectIds, new String[]{"node_id", "object_id", "latitude", "longitude", "description_type", "description", "data"});
    }

    /**
     * Transaction wrapper around storePhoto; returns its result, or false if an SQL error reaches
     * this level.
     */
    public boolean storePhotoInfo(Account account, String uriString, String description, Date time, boolean isPublic, boolean publicSpecified, GeoPoint position) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        boolean result = false;
        try {
            result = this.storePhoto(account, uriString, description, time, isPublic, publicSpecified, position);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.d("PhotoStoreSQLite", "Error adding/updating photo.", e);
        } finally {
            db.endTransaction();
        }

        return result;
    }

    /**
     * Up to number located objects missing place or country, the candidates for a name lookup; the
     * limit goes into SQL as text.
     */
    public MediaCursor queryObjectsMissingPlace(int number) {
        return new MediaCursor(this.getReadableDatabase().query("objects", new String[]{"node_id", "object_id", "latitude", "longitude"}, "(place IS NULL OR country IS NULL) AND latitude IS NOT NULL AND longitude IS NOT NULL", (String[])null, (String)null, (String)null, (String)null, Integer.toString(number)));
    }

    /**
     * Located-only counterpart of queryFor: every case adds a coordinate test and most honour
     * orderByLongitude. Types 8 and 9 use helper queries that always sort by longitude and return
     * only ids and coordinates, while 10 and 12 append the sort themselves.
     */
    public MediaCursor queryObjectsFor(FolderItem overlayItem, boolean orderByLongitude, TimeZone timeZone) {
        MediaCursor objectCursor;
        switch(overlayItem.getType()) {
        case 1: {
            String fileId = (String)overlayItem.getFilter();
            String scheme = Uri.parse(fileId).getScheme();
            switch(scheme) {
            case "content":
            case "gdrive":
                objectCursor = this.queryLocatedObjects(new LinkedFolderFilter(this, fileId), orderByLongitude);
                break;
            default:
                objectCursor = this.queryLocatedObjects(new FolderPathFilter(fileId), orderByLongitude);
            }
            break;
        }
        case 2:
            // The stored condition is appended after the coordinate test; a geotagged prefix
            // inside it repeats the same test.
            objectCursor = this.queryObjects(OBJECT_COLUMNS, "latitude IS NOT NULL AND longitude IS NOT NULL AND " + overlayItem.getFilter(), orderByLongitude);
            break;
        case 3:
            objectCursor = this.queryObjects(OBJECT_COLUMNS, "latitude IS NOT NULL AND longitude IS NOT NULL AND " + overlayItem.getFilter(), orderByLongitude);
            break;
        case 5: {
            String select = "";
            Account account = null;

            MediaObject object;
            Account thisAccount;
            // Unlike queryObjectsByIds the groups start with " AND (" and end with "))", so every
            // OR group sits inside one bracket after the coordinate test. Example: A/1 and B/2
            // give ... AND (node_id=X'A' AND object_id IN (X'1') OR node_id=X'B' AND object_id IN
            // (X'2')).
            for(Iterator<MediaObject> objectIterator = overlayItem.getObjects().iterator(); objectIterator.hasNext(); select = select + "X'" + object.getObjectRef().toHex() + "'") {
                object = objectIterator.next();
                thisAccount = object.getAccount();
                if (account == null) {
                    select = " AND (node_id=X'" + thisAccount.toHex() + "' AND object_id IN (";
                    account = thisAccount;
                } else if (!account.equals(object.getAccount())) {
                    select = select + ") OR node_id=X'" + object.getAccount().toHex() + "' AND object_id IN (";
                    account = object.getAccount();
                } else {
                    select = select + ",";
                }
            }

            // No objects gives an empty IN list, which matches nothing.
            if (select.isEmpty()) {
                select = " AND object_id IN ()";
            } else {
                select = select + "))";
            }

            objectCursor = this.queryObjects(OBJECT_COLUMNS, "latitude IS NOT NULL AND longitude IS NOT NULL" + select, orderByLongitude);
            break;
        }
        case 6: {
            String where = "latitude IS NOT NULL AND longitude IS NOT NULL AND node_id=X'" + overlayItem.getAccount().toHex() + "' AND object_id IN (";
            boolean first = true;
            String select = "";

            for (ObjectRef objectId : overlayItem.getObjectRefs()) {
                if (!first) {
                    select = select + ",";
                }

                select = select + "X'" + objectId.toHex() + "'";
                first = false;
            }

            // Both branches close the list; with no refs it is empty and matches nothing.
            if (select.isEmpty()) {
                select = ")";
            } else {
                select = select + ")";
            }

            objectCursor = this.queryObjects(OBJECT_COLUMNS, where + select, orderByLongitude);
            break;
        }
        case 7:
            objectCursor = this.queryLocatedObjects(new RecentFilter(Long.valueOf((String)overlayItem.getFilter()), System.currentTimeMillis(), timeZone), orderByLongitude);
            break;
        case 8:
            objectCursor = this.querySelfGroupObjects();
            break;
        case 9:
            objectCursor = this.queryUnsharedCoObjects();
            break;
        case 14: {
            DayFilter dayFilter = (DayFilter)overlayItem.getFilter();
            TimeRange dayRange = DateFormats.toRange(dayFilter);
            // Same one-past-the-end bound as in queryFor.
            objectCursor = this.queryLocatedObjects(new MarkerOverlay(dayRange.getStart(), 1L + dayRange.getEnd(), dayFilter.getTimeZone()), orderByLongitude);
            break;
        }
        case 15: {
            GregorianCalendar cal = new GregorianCalendar(timeZone);
            cal.setTime((Date)overlayItem.getFilter());
            // Adding a WEEK_OF_MONTH advances seven days, the same span that queryFor gets from
            // WEEK_OF_YEAR.
            cal.add(Calendar.WEEK_OF_MONTH, 1);
            objectCursor = this.queryLocatedObjects(new MarkerOverlay(((Date)overlayItem.getFilter()).getTime(), cal.getTimeInMillis(), timeZone), orderByLongitude);
            break;
        }
        case 16: {
            GregorianCalendar cal = new GregorianCalendar(timeZone);
            cal.setTime((Date)overlayItem.getFilter());
            cal.add(Calendar.MONTH, 1);
            objectCursor = this.queryLocatedObjects(new MarkerOverlay(((Date)overlayItem.getFilter()).getTime(), cal.getTimeInMillis(), timeZone), orderByLongitude);
            break;
        }
        case 17: {
            GregorianCalendar cal = new GregorianCalendar(timeZone);
            cal.setTime((Date)overlayItem.getFilter());
            cal.add(Calendar.YEAR, 1);
            objectCursor = this.queryLocatedObjects(new MarkerOverlay(((Date)overlayItem.getFilter()).getTime(), cal.getTimeInMillis(), timeZone), orderByLongitude);
            break;
        }
        case 18:
            objectCursor = this.queryLocatedObjects(new AreaFilter((CenterFilter)overlayItem.getFilter()), orderByLongitude);
            break;
        case 20: {
            PhotoFilter photoFilter = (PhotoFilter)overlayItem.getFilter();
            TimeRange photoFilterRange = photoFilter.getRange();
            objectCursor = this.queryLocatedObjects(new MarkerOverlay(photoFilterRange.getStart(), 1L + photoFilterRange.getEnd(), photoFilter.getTimeZone()), orderByLongitude);
            break;
        }
        case 10:
            // Photos of group 1 members that have coordinates, with all columns.
            objectCursor = new MediaCursor(this.getReadableDatabase().rawQuery("SELECT objects.* FROM objects INNER JOIN group_members ON objects.node_id=group_members.node_id AND objects.object_id=group_members.object_id AND group_members.group_id=1 WHERE objects.description_type='" + descriptionTypeCode((short)3) + "' AND objects.latitude IS NOT NULL AND objects.longitude IS NOT NULL" + (orderByLongitude ? " ORDER BY objects.longitude" : ""), (String[])null));
            break;
        case 11:
            objectCursor = this.queryObjects(OBJECT_COLUMNS, "latitude IS NOT NULL AND longitude IS NOT NULL AND description_type='" + descriptionTypeCode(Short.parseShort((String)overlayItem.getFilter())) + "'", orderByLongitude);
            break;
        case 12:
            objectCursor = new MediaCursor(this.getReadableDatabase().rawQuery("SELECT objects.* FROM objects INNER JOIN friends_of_friends ON objects.node_id=friends_of_friends.node_id AND objects.object_id=friends_of_friends.object_id WHERE objects.latitude IS NOT NULL AND objects.longitude IS NOT NULL" + (orderByLongitude ? " ORDER BY objects.longitude" : ""), (String[])null));
            break;
        case 13:
            // The filter text is an account; only its located photos are returned.
            objectCursor = this.queryObjects(OBJECT_COLUMNS, "latitude IS NOT NULL AND longitude IS NOT NULL AND node_id=X'" + new Account((String)overlayItem.getFilter()).toHex() + "' AND description_type='" + descriptionTypeCode((short)3) + "'", orderByLongitude);
            break;
        default:
            // Unknown types return all located objects.
            objectCursor = this.queryObjects(OBJECT_COLUMNS, "latitude IS NOT NULL AND longitude IS NOT NULL", orderByLongitude);
            break;
        }

        return objectCursor;
    }

    /**
     * Located objects of one account with the default columns.
     */
    public MediaCursor queryNodeLocated(Account nodeAccount) {
        return new MediaCursor(this.getReadableDatabase().query("objects", OBJECT_COLUMNS, "node_id=X'" + nodeAccount.toHex() + "' AND latitude IS NOT NULL AND longitude IS NOT NULL", (String[])null, (String)null, (String)null, (String)null));
    }

    /**
     * Groups objects by country and place and caches the result per geotagged flag. Each named
     * folder's filter is an SQL condition on its exact pair, with single quotes doubled and NULL
     * tested with IS NULL, prefixed by the coordinate test when geotaggedOnly; queryFor and
     * queryObjectsFor use it for type 2. Example: country US and place O'Hare give the name US,
     * O'Hare and place='O''Hare' AND country='US'.
     */
    public List<FolderItem> buildPlaceItems(boolean geotaggedOnly, TimeZone timeZone) {
        List<FolderItem> cachedFolders = this.listeners.get(2, geotaggedOnly);
        if (cachedFolders != null) {
            return new ArrayList<>(cachedFolders);
        } else {
            String[] columns;
            String selection;
            if (geotaggedOnly) {
                columns = new String[]{"node_id", "object_id", "place", "country", "description_type", "description"};
                selection = "latitude IS NOT NULL AND longitude IS NOT NULL";
            } else {
                columns = new String[]{"node_id", "object_id", "place", "country", "latitude", "description_type", "description"};
                selection = null;
            }

            MediaCursor objectCursor = new MediaCursor(this.getReadableDatabase().query("objects", columns, selection, (String[])null, (String)null, (String)null, (String)null));
            String selectStart = geotaggedOnly ? "latitude IS NOT NULL AND longitude IS NOT NULL AND " : "";
            Map<String, ObjectFolder> folders = new HashMap<>();
            Map<String, List<DayQueueEntry>> folderEntries = new HashMap<>();
            ObjectFolder unnamedFolder = null;
            List<DayQueueEntry> unnamedEntries = null;

            while(objectCursor.moveToNext()) {
                String objectCountry = objectCursor.getCountry();
                String objectPlace = objectCursor.getPlace();
                boolean flagged = geotaggedOnly || objectCursor.getLatitude() != null;
                String folderPath;
                // An object goes to the unknown-location folder only when both names are missing;
                // a single missing or empty name shows as "-".
                if (objectPlace == null && objectCountry == null) {
                    if (unnamedFolder == null) {
                        folderPath = this.context.getResources().getString(StringIds.unknownLocation);
                        unnamedFolder = new ObjectFolder(2, selectStart + "place IS NULL AND country IS NULL", folderPath, 0, 0, (MediaObject)null);
                        unnamedEntries = new ArrayList<>();
                    }

                    // Location counts are added as rows are read; the objects themselves are added
                    // later in sorted order.
                    unnamedFolder.addLocated(flagged);
                    unnamedEntries.add(new DayQueueEntry(objectCursor.getObject(), objectCursor.getTime(timeZone), flagged));
                } else {
                    String countryName;
                    if (objectCountry != null && !objectCountry.isEmpty()) {
                        countryName = objectCountry;
                    } else {
                        countryName = "-";
                    }

                    if (objectPlace != null && !objectPlace.isEmpty()) {
                        folderPath = countryName + ", " + objectPlace;
                    } else {
                        folderPath = countryName + ", -";
                    }

                    ObjectFolder folder = folders.get(folderPath);
                    if (folder == null) {
                        String where;
                        // A missing place is matched with IS NULL, a present one, even empty, by
                        // equality.
                        if (objectPlace == null) {
                            where = selectStart + "place IS NULL";
                        } else {
                            where = selectStart + "place='" + new String(objectPlace).replaceAll("'", "''") + "'";
                        }

                        if (objectCountry == null) {
                            where = where + " AND country IS NULL";
                        } else {
                            where = where + " AND country='" + new String(objectCountry).replaceAll("'", "''") + "'";
                        }

                        folder = new ObjectFolder(2, where, folderPath, 0, 0, (MediaObject)null);
                        folders.put(folderPath, folder);
                        folderEntries.put(folderPath, new ArrayList<>());
                    }

                    folder.addLocated(flagged);
                    folderEntries.get(folderPath).add(new DayQueueEntry(objectCursor.getObject(), objectCursor.getTime(timeZone), flagged));
                }
            }

            objectCursor.close();
            Iterator<Entry<String, List<DayQueueEntry>>> entryIterator = folderEntries.entrySet().iterator();

            while(entryIterator.hasNext()) {
                Entry<String, List<DayQueueEntry>> folderEntry = entryIterator.next();
                Collections.sort(folderEntry.getValue(), WeekFolderCreator.ORDER);
                ObjectFolder folder = folders.get(folderEntry.getKey());
                Iterator<DayQueueEntry> queueIterator = folderEntry.getValue().iterator();

                while(queueIterator.hasNext()) {
                    DayQueueEntry entry = queueIterator.next();
                    folder.add(entry.file);
                }
            }

            List<FolderItem> items = new ArrayList<>(folders.values());
            Collections.sort(items, new ObjectFolderComparator(false));
            // The unknown folder is inserted after sorting so it always leads the list, and its
            // entries are sorted and added the same way.
            if (unnamedFolder != null) {
                items.add(0, unnamedFolder);
                Collections.sort(unnamedEntries, WeekFolderCreator.ORDER);
                Iterator<DayQueueEntry> unnamedIterator = unnamedEntries.iterator();

                while(unnamedIterator.hasNext()) {
                    DayQueueEntry entry = unnamedIterator.next();
                    unnamedFolder.add(entry.file);
                }
            }

            this.listeners.put(2, geotaggedOnly, items);
            return items;
        }
    }

    /**
     * Builds one folder per user-defined period and puts in each photo or video whose time in the
     * period's zone lies between start and end inclusive. Folders are sorted by
     * FolderDateComparator at the end and, unlike the other builders, not cached. An empty period
     * list returns an immutable empty list.
     */
    public List<FolderItem> buildUserFolders(List<UserPeriod> folders, boolean geotaggedOnly) {
        if (folders.isEmpty()) {
            return Collections.emptyList();
        } else {
            List<FolderItem> items = new ArrayList<>(folders.size());
            Map<TimeRange, List<DayQueueEntry>> folderEntries = new HashMap<>();
            Iterator<UserPeriod> periodIterator = folders.iterator();

            while(periodIterator.hasNext()) {
                UserPeriod folderSpec = periodIterator.next();
                ObjectFolder item = ObjectFolder.forPeriod(new PhotoFilter(folderSpec.getTimeZone(), folderSpec.getRange()), folderSpec.getName(), 0, 0, (MediaObject)null);
                items.add(item);
                folderEntries.put(folderSpec.getRange(), new ArrayList<>());
            }

            // Sorted by period end, latest first, before scanning, which the early exits in the
            // loop below depend on.
            Collections.sort(items, (first, second) -> compareFilterDates(first, second));
            String[] columns;
            String selection;
            if (geotaggedOnly) {
                columns = new String[]{"node_id", "object_id", "description_type", "description"};
                selection = "latitude IS NOT NULL AND longitude IS NOT NULL";
            } else {
                columns = new String[]{"node_id", "object_id", "description_type", "description", "latitude"};
                selection = null;
            }

            MediaCursor objectCursor = new MediaCursor(this.getReadableDatabase().query("objects", columns, selection, (String[])null, (String)null, (String)null, (String)null));
            // Zoned times of the current object keyed by zone ID, so periods sharing a zone
            // convert once; cleared after each object.
            Map<String, Date> timeAtZone = new HashMap<>();

            while(objectCursor.moveToNext()) {
                FileRecord description = objectCursor.getDescription();
                Date time = null;
                switch(description.getType()) {
                case 3:
                    time = ((DatedFlaggedEntry)description).getTimestamp();
                    break;
                case 5:
                    time = ((DatedFlagEntry)description).getTimestamp();
                }

                if (time != null) {
                    long t = time.getTime();
                    Iterator<FolderItem> itemIterator = items.iterator();

                    while(itemIterator.hasNext()) {
                        FolderItem item = itemIterator.next();
                        PhotoFilter filter = (PhotoFilter)item.getFilter();
                        TimeRange timeRange = filter.getRange();
                        // The raw time is first tested with one day, 86400000 ms, of slack on both
                        // sides, a cheap filter before the zoned time is computed for the exact
                        // test.
                        if (t < timeRange.getStart() - 86400000L) {
                            continue;
                        }

                        // Later periods end earlier, so an object more than a day past this end is
                        // past all of them.
                        if (t > timeRange.getEnd() + 86400000L) {
                            break;
                        }

                        TimeZone timeZone = filter.getTimeZone();
                        Date timeAt = timeAtZone.get(timeZone.getID());
                        if (timeAt == null) {
                            switch(description.getType()) {
                            case 3:
                                timeAt = ((DatedFlaggedEntry)description).getTimestampIn(timeZone);
                                break;
                            case 5:
                                timeAt = ((DatedFlagEntry)description).getTimestampIn(timeZone);
                            }

                            // A description that cannot give a time in this zone skips the period.
                            if (timeAt == null) {
                                continue;
                            }

                            timeAtZone.put(timeZone.getID(), timeAt);
                        }

                        long zonedTime = timeAt.getTime();
                        // Exact test on the zoned time, start and end inclusive. Example: a period
                        // 1000 to 5000 takes a zoned time of 5000 but stops the scan at 5001.
                        if (zonedTime > timeRange.getEnd()) {
                            break;
                        }

                        if (zonedTime >= timeRange.getStart()) {
                            folderEntries.get(timeRange).add(new DayQueueEntry(objectCursor.getObject(), timeAt, geotaggedOnly || objectCursor.getLatitude() != null));
                        }
                    }

                    timeAtZone.clear();
                }
            }

            objectCursor.close();
            Iterator<FolderItem> itemIterator = items.iterator();

            while(itemIterator.hasNext()) {
                FolderItem item = itemIterator.next();
                PhotoFilter photoFilter = (PhotoFilter)item.getFilter();
                List<DayQueueEntry> filterFiles = folderEntries.get(photoFilter.getRange());
                if (filterFiles != null) {
                    ObjectFolder folder = (ObjectFolder)item;
                    // Each period's entries are sorted, then added with their location flags.
                    Collections.sort(filterFiles, WeekFolderCreator.ORDER);
                    Iterator<DayQueueEntry> fileIterator = filterFiles.iterator();

                    while(fileIterator.hasNext()) {
                        DayQueueEntry file = fileIterator.next();
                        folder.add(file.file);
                        folder.addLocated(file.flagged);
                    }
                }
            }

            Collections.sort(items, new FolderDateComparator());
            return items;
        }
    }

    /**
     * Builds nested distance folders around a point, one per entry of distances, each counting the
     * located objects within that distance; an object counts in every ring that contains it. A
     * folder is created by the first object inside it and labelled with the distance and " m", so
     * 100.0 gives "100.0 m". The output keeps the order of distances and leaves out empty rings. A
     * null position gives an empty list.
     */
    public List<FolderItem> buildNearbyItems(GeoPoint position, double[] distances) {
        if (position == null) {
            return new ArrayList<>();
        } else {
            int length = distances.length;
            ObjectFolder[] folders = new ObjectFolder[length];
            FolderItem previous = null;
            Arrays.fill(folders, (Object)null);
            MediaCursor objectCursor = new MediaCursor(this.getReadableDatabase().query("objects", new String[]{"node_id", "object_id", "latitude", "longitude"}, "latitude IS NOT NULL AND longitude IS NOT NULL", (String[])null, (String)null, (String)null, (String)null));
            double[] distancesFromCenter = new double[distances.length];
            Arrays.fill(distancesFromCenter, 0.0D);

            while(objectCursor.moveToNext()) {
                double distance = GeoPoint.distance(position, objectCursor.getCoordinates());

                // Each threshold is tested on its own, so the loop direction only changes the
                // order folders are touched.
                for(int i = distances.length - 1; i >= 0; --i) {
                    if (!(distance > distances[i])) {
                        if (folders[i] == null) {
                            folders[i] = new ObjectFolder(18, new CenterFilter(position, (float)distances[i]), distances[i] + " m", 0, 0, objectCursor.getObject());
                        } else if (distance > distancesFromCenter[i]) {
                            distancesFromCenter[i] = distance;
                            folders[i].setCover(objectCursor.getObject());
                        }

                        // Only addLocated is called here; no object is added to the folder's list.
                        folders[i].addLocated(true);
                    }
                }
            }

            objectCursor.close();
            List<FolderItem> items = new ArrayList<>();

            for(int i = 0; i < length; ++i) {
                ObjectFolder folder = folders[i];
                if (folder != null) {
                    items.add(folder);
                }
            }

            // Drop folders that contain as many objects as the preceding smaller one.
            Iterator<FolderItem> itemIterator = items.iterator();

            // Example: distances 100, 500 and 1000 with counts 3, 3 and 7 keep 100 and 1000; each
            // count is compared with the last folder kept.
            while(itemIterator.hasNext()) {
                FolderItem item = itemIterator.next();
                if (previous == null || item.getCount() != previous.getCount()) {
                    previous = item;
                    continue;
                }

                itemIterator.remove();
            }

            return items;
        }
    }

    /**
     * All items run in one transaction; storePhoto catches its own SQL errors, so a failing item
     * is logged and the rest still run.
     */
    public void storePhotos(List<SyncItem> items) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        try {
            Iterator<SyncItem> itemIterator = items.iterator();

            while(itemIterator.hasNext()) {
                SyncItem item = itemIterator.next();
                this.storePhoto(item.account, item.uri.toString(), item.title, item.date, item.isPinned, item.isHidden, item.source);
            }

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.d("PhotoStoreSQLite", "Error adding/updating photo.", e);
        } finally {
            db.endTransaction();
        }

    }

    /**
     * One folder per center, each filled with the located objects within radiusMeters of it. A
     * folder is named after the first object it receives as "place, country", with "-" for a
     * missing name.
     */
    public Map<GeoPoint, ObjectFolder> buildNearbyMap(List<GeoPoint> nearbyList, double radiusMeters) {
        Map<GeoPoint, ObjectFolder> nearby = new HashMap<>();
        Iterator<GeoPoint> positionIterator = nearbyList.iterator();

        while(positionIterator.hasNext()) {
            GeoPoint position = positionIterator.next();
            nearby.put(position, new ObjectFolder(18, new CenterFilter(position, (float)radiusMeters), "", 0, 0, (MediaObject)null));
        }

        MediaCursor objectCursor = new MediaCursor(this.getReadableDatabase().query("objects", new String[]{"node_id", "object_id", "latitude", "longitude", "country", "place"}, "latitude IS NOT NULL AND longitude IS NOT NULL", (String[])null, (String)null, (String)null, (String)null));

        while(objectCursor.moveToNext()) {
            GeoPoint objectPosition = objectCursor.getCoordinates();
            // The object is built once per row and reused for every center it falls in.
            MediaObject objectId = null;
            Iterator<GeoPoint> centerIterator = nearbyList.iterator();

            while(centerIterator.hasNext()) {
                GeoPoint center = centerIterator.next();
                double latitudeDistance = GeoPoint.latitudeDistance(center, objectPosition);
                double maxDistance = 2.0D * radiusMeters;
                // Rows are rejected cheaply when the latitude or longitude distance exceeds twice
                // the radius, and only then measured exactly. Example: radius 500 prechecks
                // against 1000 before the full distance test.
                if (latitudeDistance > maxDistance || GeoPoint.longitudeDistance(center, objectPosition) > maxDistance || GeoPoint.distance(center, objectPosition) > radiusMeters) {
                    continue;
                }

                ObjectFolder folder = nearby.get(center);
                if (folder.getCount() == 0) {
                    String placeName = objectCursor.getPlace();
                    String countryName = objectCursor.getCountry();
                    StringBuilder builder = new StringBuilder();
                    if (placeName == null) {
                        placeName = "-";
                    }

                    builder = builder.append(placeName).append(", ");
                    if (countryName == null) {
                        countryName = "-";
                    }

                    folder.setName(builder.append(countryName).toString());
                }

                if (objectId == null) {
                    objectId = objectCursor.getObject();
                }

                folder.add(objectId);
                folder.addLocated(true);
            }
        }

        objectCursor.close();
        return nearby;
    }

    /**
     * Looks a folder up by the UTF-8 bytes of its URI.
     */
    @Override
    public FolderCursor queryByName(String fileId) {
        return this.queryByBlob(fileId.getBytes(FormatUtils.UTF8));
    }

    /**
     * Video counterpart of storePhoto with its own transaction: an unknown URI for the account
     * inserts a new object with a DatedFlagEntry description; otherwise only matching rows of type
     * 5 are compared and updated, with the same refresh and modified-time rules. Returns true when
     * it inserted or changed a row.
     */
    public boolean storePhotoInfos(Account account, String uriString, String description, Date time, boolean isPublic, boolean publicSpecified, GeoPoint position) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        MediaCursor objectCursor = null;
        List<ObjectRef> objectsAdded = null;
        ObjectData objectData = null;

        try {
            objectCursor = new MediaCursor(db.query("objects", null, "data=X'" + HexCodec.toHex(uriString.getBytes()) + "' AND node_id=X'" + account.toHex() + "'", null, null, null, null));
            if (!objectCursor.moveToFirst()) {
                long now = System.currentTimeMillis();
                ObjectRef objectId = this.nextObjectRef();
                MeasuredPosition nodePosition;
                if (position == null) {
                    nodePosition = null;
                } else {
                    nodePosition = new MeasuredPosition(position);
                }

                FileRecord objectDescription = new DatedFlagEntry(description, time, isPublic, publicSpecified);
                objectData = new ObjectData(objectId, nodePosition, objectDescription, 0, now);
                this.insertObject(account, objectData, now, uriString.getBytes(), 0);
            } else {
                objectsAdded = new ArrayList<>();

                while (!objectCursor.isAfterLast()) {
                    ObjectData artifacts = objectCursor.getObjectData();
                    FileRecord objectDescription = artifacts.getDescription();
                    if (objectDescription.getType() == 5) {
                        ContentValues values = new ContentValues();
                        DatedFlagEntry videoDescription = (DatedFlagEntry)objectDescription;
                        boolean contentModified = false;
                        if (!videoDescription.getTitle().equals(description)) {
                            videoDescription.setLabel(description);
                            contentModified = true;
                        }

                        if (!videoDescription.getTimestamp().equals(time) || videoDescription.isPinned() != isPublic || videoDescription.isArchived() != publicSpecified) {
                            videoDescription.update(time, isPublic, publicSpecified);
                            contentModified = true;
                        }

                        if (contentModified) {
                            values.put("description", videoDescription.encode());
                        }

                        MeasuredPosition nodePosition = artifacts.getPosition();
                        if (nodePosition == null && position != null || nodePosition != null && !nodePosition.getCoordinates().equals(position)) {
                            if (position == null) {
                                values.putNull("latitude");
                                values.putNull("longitude");
                            } else {
                                values.put("latitude", position.getLatitude());
                                values.put("longitude", position.getLongitude());
                            }

                            values.putNull("position_time");
                            values.putNull("accuracy");
                            values.putNull("country");
                            values.putNull("place");
                        }

                        long now = System.currentTimeMillis();
                        if (values.size() == 0) {
                            values.put("refresh_time", now);
                            db.update("objects", values, "_id=" + objectCursor.getLong(objectCursor.getColumnIndex("_id")), (String[])null);
                        } else if (values.size() > 0) {
                            values.put("refresh_time", now);
                            values.put("modified_time", now);
                            db.update("objects", values, "_id=" + objectCursor.getLong(objectCursor.getColumnIndex("_id")), (String[])null);
                            this.notifyChanged();
                            objectsAdded.add(artifacts.getObjectRef());
                        }
                    }

                    objectCursor.moveToNext();
                }
            }

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.d("PhotoStoreSQLite", "Error adding/updating photo.", e);
        } finally {
            db.endTransaction();
            if (objectCursor != null) {
                objectCursor.close();
            }

        }

        return objectData != null || objectsAdded != null && !objectsAdded.isEmpty();
    }

    /**
     * Writes the cover photo section: tag, version char 1, then name, length and bytes of every
     * cover JPEG. Only names with a prefix from photoFileFor are written; each prefix holds a
     * letter outside a to f, so preview files that photoFile names from hex strings never match.
     * The section has no terminator, since readCoverPhotos reads until EOF, so it must be the last
     * thing in its stream.
     */
    public void writePhotoBackup(DataOutputStream output) throws IOException {
        output.writeUTF("PMCV");
        output.writeChar(1);
        File[] files = this.photoDir.listFiles();
        if (files != null) {
            int count = files.length;

            for(int i = 0; i < count; ++i) {
                File file = files[i];
                String name = file.getName();
                if (name.endsWith(".jpg") && (name.startsWith("day") || name.startsWith("wee") || name.startsWith("mon") || name.startsWith("yea") || name.startsWith("per") || name.startsWith("cou") || name.startsWith("pla"))) {
                    output.writeUTF(name);
                    byte[] bytes = FileBytes.read(file);
                    output.writeInt(bytes.length);
                    output.write(bytes);
                }
            }
        }

    }

    /**
     * Writes the place-name section: tag, version char 1, an int count, then each distinct point
     * with its country and place. Only rows with both names and coordinates are exported; rows at
     * equal points collapse into one entry, the last one read winning.
     */
    public void writeCoordinatesBackup(DataOutputStream output) throws IOException {
        output.writeUTF("PMGN");
        output.writeChar(1);
        MediaCursor geoCursor = new MediaCursor(this.getReadableDatabase().query("objects", new String[]{"latitude", "longitude", "country", "place"}, "place IS NOT NULL AND country IS NOT NULL AND latitude IS NOT NULL AND longitude IS NOT NULL", (String[])null, (String)null, (String)null, (String)null));

        Map<GeoPoint, StringPair> names = new HashMap<>();
        while (geoCursor.moveToNext()) {
            names.put(geoCursor.getCoordinates(), new StringPair(geoCursor.getCountry(), geoCursor.getPlace()));
        }

        geoCursor.close();
        // The count is written after collecting, so it equals the number of entries that follow.
        output.writeInt(names.size());
        Iterator<Entry<GeoPoint, StringPair>> entryIterator = names.entrySet().iterator();

        while(entryIterator.hasNext()) {
            Entry<GeoPoint, StringPair> entry = entryIterator.next();
            entry.getKey().write(output);
            output.writeUTF((String)entry.getValue().getFirst());
            output.writeUTF((String)entry.getValue().getSecond());
        }

    }

    /**
     * Decodes a folder item's cover under the file's read lock; returns null when the type has no
     * cover, the file is missing, the lock is refused or decoding throws.
     */
    Bitmap loadPhotoFromFile(FolderItem overlayItem) {
        File photoFile = this.photoFileFor(overlayItem);
        Bitmap previewBitmap = null;
        if (photoFile != null && photoFile.exists() && this.writeLocks.lockRead(photoFile)) {
            try {
                previewBitmap = BitmapUtils.decodeFile(photoFile);
            } catch (Exception e) {
            } finally {
                this.writeLocks.unlockRead(photoFile);
            }

            return previewBitmap;
        }

        return null;
    }

    /**
     * Expands a URI into the full paths formed by prefixing its recorded parent folders, through
     * collectUris. The path must start with a slash, since its first character is dropped before
     * encoding; a URI with no recorded parents comes back in its rebuilt form.
     */
    @Override
    public Set<Uri> findChildUris(Uri uri) {
        String schemeAuth = uri.getScheme() + "://" + uri.getEncodedAuthority();
        String path = uri.getEncodedPath();
        Set<Uri> uris = new HashSet<>();
        this.collectUris(schemeAuth, Uri.parse(schemeAuth + "/" + FtpNames.encode(path.substring(1))), path, uris);
        return uris;
    }

    /**
     * Writes the time zone section: tag, version char 1, an int count, then each day and zone as
     * UTF strings.
     */
    public void writeTimezoneBackup(DataOutputStream output) throws IOException {
        output.writeUTF("PMTZ");
        output.writeChar(1);
        Map<String, String> timezones = this.getTimezones();
        output.writeInt(timezones.size());
        Iterator<Entry<String, String>> entryIterator = timezones.entrySet().iterator();

        while(entryIterator.hasNext()) {
            Entry<String, String> entry = entryIterator.next();
            output.writeUTF(entry.getKey());
            output.writeUTF(entry.getValue());
        }

    }

    /**
     * Decodes an object's preview file under its read lock and updates the memory cache with the
     * outcome; a refused lock returns null and leaves the cache alone.
     */
    Bitmap loadCachedPhoto(MediaObject object) {
        Bitmap result = null;
        if (this.readLocks.lockRead(object)) {
            File photoFile = this.photoFile(object.getAccount(), object.getObjectRef());

            try {
                result = BitmapUtils.decodeFile(photoFile);
            } catch (Exception e) {
                result = null;
            } finally {
                this.readLocks.unlockRead(object);
            }

            if (result == null) {
                this.bitmapCache.remove(object);
            } else {
                this.bitmapCache.put(object, result);
            }
        }

        return result;
    }

    /**
     * Sets one object's country, or clears it for null.
     */
    @Override
    public void setCountry(MediaObject object, String country) {
        ContentValues values = new ContentValues();
        if (country == null) {
            values.putNull("country");
        } else {
            values.put("country", country);
        }

        this.getWritableDatabase().update("objects", values, "node_id=X'" + object.getAccount().toHex() + "' AND object_id=X'" + object.getObjectRef().toHex() + "'", (String[])null);
    }

    /**
     * With a memory-cached bitmap the callback runs at once on the calling thread, with preview
     * set to false, and a local load is still queued; otherwise the full load is queued. A
     * callback can therefore see the same object twice.
     */
    @Override
    public void loadPreviewAsync(MediaObject object, LoadCallback callback) {
        Bitmap bitmap = this.bitmapCache.get(object);
        if (bitmap != null) {
            callback.onLoaded(object, bitmap, false);
            this.previewStore.enqueueLocal(object, callback);
        } else {
            this.previewStore.enqueue(object, callback);
        }

    }

    /**
     * Deletes an object with its traces: the preview file and memory entry, its entry in each
     * parent folder, where emptied folders cascade away, then the row, followed by notifyChanged;
     * the database steps share one transaction. Objects without data or parents skip the folder
     * step.
     */
    public void removeObject(MediaObject object) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        try {
            File photoFile = this.photoFile(object.getAccount(), object.getObjectRef());
            photoFile.delete();
            this.bitmapCache.remove(object);
            MediaCursor objectCursor = this.queryObjectById(object);
            if (objectCursor.moveToFirst()) {
                List<String> parentFiles = objectCursor.getParentFolders();
                if (parentFiles != null) {
                    byte[] fileUriData = objectCursor.getData();
                    if (fileUriData != null) {
                        String fileUri = new String(fileUriData);
                        this.removeFromFolders(fileUri, parentFiles);
                    }
                }
            }

            objectCursor.close();
            db.delete("objects", "node_id=X'" + object.getAccount().toHex() + "' AND object_id=X'" + object.getObjectRef().toHex() + "'", (String[])null);
            this.notifyChanged();
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.d("PhotoStoreSQLite", "Remove object problem.", e);
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Creates the current schema for a new database: objects with a unique node/object pair and an
     * index on data, which storePhoto and setFolderParents search by. It fills countries, creates
     * timezones, and creates the folder and group tables only when their flags are set.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE objects (_id INTEGER PRIMARY KEY AUTOINCREMENT, node_id BLOB NOT NULL, object_id BLOB NOT NULL, latitude REAL, longitude REAL, place TEXT, country TEXT, description_type TEXT, description BLOB, refresh_time INTEGER, data BLOB, modified_time INTEGER, position_time INTEGER, accuracy REAL, lapv INTEGER NOT NULL DEFAULT 0, lopv INTEGER NOT NULL DEFAULT 0, parent_folders BLOB, UNIQUE (node_id,object_id) );");
        db.execSQL("CREATE INDEX objects_idx ON objects(data)");
        // The object id counter lives in shared preferences, not in a table; nextObjectRef
        // advances it.
        this.context.getSharedPreferences("ReacherStoreSQLite", 0).edit().putString("objectIDCounter", (new ObjectRef()).toHex()).apply();
        this.createCountriesTable(db);
        this.populateCountries(db);
        this.createTimezonesTable(db);
        if (this.foldersEnabled) {
            this.createFoldersTable(db);
        }

        if (this.groupsEnabled) {
            this.createGroupsTables(db);
            this.createFriendsTable(db);
        }

    }

    /**
     * Steps run in version order, each guarded by oldVersion <= n and newVersion >= n + 1, so an
     * old database passes through every later step. Example: upgrading 12 to 17 re-encodes parent
     * lists, adds timezones and rewrites descriptions three times; no earlier step runs.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 2 rebuilds objects with a new modified_time column, NULL for existing rows;
        // copying, dropping and renaming keeps the table name.
        if (oldVersion <= 1 && newVersion >= 2) {
            db.execSQL("CREATE TABLE objects_new (_id INTEGER PRIMARY KEY AUTOINCREMENT, node_id BLOB NOT NULL, object_id BLOB NOT NULL, latitude REAL, longitude REAL, place TEXT, country TEXT, description_type TEXT, description BLOB, rating REAL, refresh_time INTEGER, data BLOB, modified_time INTEGER, UNIQUE (node_id,object_id) );");
            db.execSQL("INSERT INTO objects_new SELECT _id, node_id, object_id, latitude, longitude, place, country, description_type, description, rating, refresh_time, data,  NULL  FROM objects;");
            db.execSQL("DROP TABLE IF EXISTS objects");
            db.execSQL("ALTER TABLE objects_new RENAME TO objects");
        }

        // Version 3 rebuilds without rating and adds publication_time, position_time and accuracy,
        // all NULL for existing rows.
        if (oldVersion <= 2 && newVersion >= 3) {
            db.execSQL("CREATE TABLE objects_new (_id INTEGER PRIMARY KEY AUTOINCREMENT, node_id BLOB NOT NULL, object_id BLOB NOT NULL, latitude REAL, longitude REAL, place TEXT, country TEXT, description_type TEXT, description BLOB, refresh_time INTEGER, data BLOB, modified_time INTEGER, publication_time INTEGER, position_time INTEGER, accuracy REAL, UNIQUE (node_id,object_id) );");
            db.execSQL("INSERT INTO objects_new SELECT _id, node_id, object_id, latitude, longitude, place, country, description_type, description, refresh_time, data, modified_time,  NULL,  NULL,  NULL  FROM objects;");
            db.execSQL("DROP TABLE IF EXISTS objects");
            db.execSQL("ALTER TABLE objects_new RENAME TO objects");
        }

        // Version 4 deletes every JPEG in the files directory; a missing preview counts as stale
        // in loadPreviewFromUri, so previews are made again when next requested.
        if (oldVersion <= 3 && newVersion >= 4) {
            File[] files = this.context.getFilesDir().listFiles(new SuffixFilter(".jpg"));
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }

        // lapv and lopv start at 0 for every existing row.
        if (oldVersion <= 4 && newVersion >= 5) {
            db.execSQL("ALTER TABLE objects ADD COLUMN lapv INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE objects ADD COLUMN lopv INTEGER NOT NULL DEFAULT 0");
        }

        // Version 6 deletes every JPEG again, for the same reason as version 4.
        if (oldVersion <= 5 && newVersion >= 6) {
            File[] files = this.context.getFilesDir().listFiles(new SuffixFilter(".jpg"));
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }

        // Version 7 re-encodes photo ('ph') and video ('vi') descriptions from the old layout;
        // rows the reader rejects are skipped and keep their blob.
        if (oldVersion <= 6 && newVersion >= 7) {
            MediaCursor photoCursor = new MediaCursor(db.query("objects", new String[]{"_id", "description"}, "description_type='ph'", (String[])null, (String)null, (String)null, (String)null));
            int dataColumn = photoCursor.getColumnIndex("description");
            int idColumn = photoCursor.getColumnIndex("_id");

            while(photoCursor.moveToNext()) {
                DataInputStream photoInput = new DataInputStream(new ByteArrayInputStream(photoCursor.getBlob(dataColumn)));
                DatedFlaggedEntry oldDescription;
                try {
                    oldDescription = DatedFlaggedEntry.readLegacy(photoInput);
                } catch (IOException e) {
                    continue;
                } finally {
                    try {
                        photoInput.close();
                    } catch (IOException e) {
                    }
                }

                ContentValues values = new ContentValues();
                values.put("description", oldDescription.serializeLegacy());
                db.update("objects", values, "_id=" + photoCursor.getLong(idColumn), (String[])null);
            }

            photoCursor.close();
            MediaCursor videoCursor = new MediaCursor(db.query("objects", new String[]{"_id", "description"}, "description_type='vi'", (String[])null, (String)null, (String)null, (String)null));
            int videoDataColumn = videoCursor.getColumnIndex("description");
            int videoIdColumn = videoCursor.getColumnIndex("_id");

            while(videoCursor.moveToNext()) {
                DataInputStream videoInput = new DataInputStream(new ByteArrayInputStream(videoCursor.getBlob(videoDataColumn)));
                DatedFlagEntry video;
                try {
                    video = DatedFlagEntry.readLegacy(videoInput);
                } catch (IOException e) {
                    continue;
                } finally {
                    try {
                        videoInput.close();
                    } catch (IOException e) {
                    }
                }

                ContentValues values = new ContentValues();
                values.put("description", video.serializeLegacy());
                db.update("objects", values, "_id=" + videoCursor.getLong(videoIdColumn), (String[])null);
            }

            videoCursor.close();
        }

        // Version 8 moves the object id counter from its own table into shared preferences and
        // drops the table.
        if (oldVersion <= 7 && newVersion >= 8) {
            Cursor counterCursor = db.rawQuery("SELECT object_id_counter FROM object_id_counter", (String[])null);
            counterCursor.moveToFirst();
            ObjectRef oid = new ObjectRef(counterCursor.getBlob(0));
            counterCursor.close();
            this.context.getSharedPreferences("ReacherStoreSQLite", 0).edit().putString("objectIDCounter", oid.toHex()).apply();
            db.execSQL("DROP TABLE IF EXISTS object_id_counter");
        }

        if (oldVersion <= 8 && newVersion >= 9) {
            MediaCursor dataCursor = new MediaCursor(db.query("objects", new String[]{"_id", "data"}, "data IS NOT NULL", (String[])null, (String)null, (String)null, (String)null));
            int idColumn = dataCursor.getColumnIndex("_id");

            while(dataCursor.moveToNext()) {
                byte[] path = dataCursor.getData();
                File file = new File(new String(path));
                Uri uri = Uri.fromFile(file);
                ContentValues values = new ContentValues();
                values.put("data", uri.toString().getBytes());
                db.update("objects", values, "_id=" + dataCursor.getLong(idColumn), (String[])null);
            }

            dataCursor.close();
        }

        // Version 10 adds the parent_folders column and, when enabled, the folders table.
        if (oldVersion <= 9 && newVersion >= 10) {
            db.execSQL("ALTER TABLE objects ADD COLUMN parent_folders BLOB");
            if (this.foldersEnabled) {
                this.createFoldersTable(db);
            }
        }

        // Version 11 rebuilds objects with the same columns as onCreate.
        if (oldVersion <= 10 && newVersion >= 11) {
            db.execSQL("CREATE TABLE objects_new (_id INTEGER PRIMARY KEY AUTOINCREMENT, node_id BLOB NOT NULL, object_id BLOB NOT NULL, latitude REAL, longitude REAL, place TEXT, country TEXT, description_type TEXT, description BLOB, refresh_time INTEGER, data BLOB, modified_time INTEGER, position_time INTEGER, accuracy REAL, lapv INTEGER NOT NULL DEFAULT 0, lopv INTEGER NOT NULL DEFAULT 0, parent_folders BLOB, UNIQUE (node_id,object_id) );");
            db.execSQL("INSERT INTO objects_new SELECT _id, node_id, object_id, latitude, longitude, place, country, description_type, description, refresh_time, data, modified_time, position_time, accuracy, lapv, lopv, parent_folders FROM objects;");
            db.execSQL("DROP TABLE IF EXISTS objects");
            db.execSQL("ALTER TABLE objects_new RENAME TO objects");
        }

        // Version 12 adds and fills the countries table.
        if (oldVersion <= 11 && newVersion >= 12) {
            this.createCountriesTable(db);
            this.populateCountries(db);
        }

        // Version 13 converts parent lists in objects, and the three list columns in folders, from
        // the legacy format to BinaryLists encoding; folder rows with none of the three are
        // skipped.
        if (oldVersion <= 12 && newVersion >= 13) {
            MediaCursor parentsCursor = new MediaCursor(db.query("objects", new String[]{"_id", "parent_folders"}, "parent_folders IS NOT NULL", (String[])null, (String)null, (String)null, (String)null));
            int idColumn = parentsCursor.getColumnIndex("_id");

            while(parentsCursor.moveToNext()) {
                ContentValues values = new ContentValues();
                values.put("parent_folders", BinaryLists.encodeStrings(parentsCursor.getLegacyParentFolders()));
                db.update("objects", values, "_id=" + parentsCursor.getLong(idColumn), (String[])null);
            }

            parentsCursor.close();
            if (this.foldersEnabled) {
                FolderCursor folderCursor = new FolderCursor(db.query("folders", new String[]{"_id", "parent_folders", "sub_folders", "files"}, (String)null, (String[])null, (String)null, (String)null, (String)null));
                int folderIdColumn = folderCursor.getColumnIndex("_id");

                while(folderCursor.moveToNext()) {
                    ContentValues values = new ContentValues();
                    Set<String> parents = folderCursor.getLegacyParents();
                    if (parents != null) {
                        values.put("parent_folders", BinaryLists.encodeStrings(parents));
                    }

                    Set<String> subFolders = folderCursor.getLegacySubFolders();
                    if (subFolders != null) {
                        values.put("sub_folders", BinaryLists.encodeStrings(subFolders));
                    }

                    Set<String> files = folderCursor.getLegacyFiles();
                    if (files != null) {
                        values.put("files", BinaryLists.encodeStrings(files));
                    }

                    if (values.size() == 0) {
                        continue;
                    }

                    db.update("folders", values, "_id=" + folderCursor.getLong(folderIdColumn), (String[])null);
                }

                folderCursor.close();
            }
        }

        // Version 14 adds the timezones table.
        if (oldVersion <= 13 && newVersion >= 14) {
            this.createTimezonesTable(db);
        }

        // Version 15 rewrites photo and video descriptions read with readWithFlag into
        // serializeAlt's layout; unreadable rows are skipped.
        if (oldVersion <= 14 && newVersion >= 15) {
            MediaCursor photoCursor = new MediaCursor(db.query("objects", new String[]{"_id", "description"}, "description_type='ph'", (String[])null, (String)null, (String)null, (String)null));
            int dataColumn = photoCursor.getColumnIndex("description");
            int idColumn = photoCursor.getColumnIndex("_id");

            while(photoCursor.moveToNext()) {
                DataInputStream photoInput = new DataInputStream(new ByteArrayInputStream(photoCursor.getBlob(dataColumn)));
                DatedFlaggedEntry oldDescription;
                try {
                    oldDescription = DatedFlaggedEntry.readWithFlag(photoInput);
                } catch (IOException e) {
                    continue;
                } finally {
                    try {
                        photoInput.close();
                    } catch (IOException e) {
                    }
                }

                ContentValues values = new ContentValues();
                values.put("description", oldDescription.serializeAlt());
                db.update("objects", values, "_id=" + photoCursor.getLong(idColumn), (String[])null);
            }

            photoCursor.close();
            MediaCursor videoCursor = new MediaCursor(db.query("objects", new String[]{"_id", "description"}, "description_type='vi'", (String[])null, (String)null, (String)null, (String)null));
            int videoDataColumn = videoCursor.getColumnIndex("description");
            int videoIdColumn = videoCursor.getColumnIndex("_id");

            while(videoCursor.moveToNext()) {
                DataInputStream videoInput = new DataInputStream(new ByteArrayInputStream(videoCursor.getBlob(videoDataColumn)));
                DatedFlagEntry video;
                try {
                    video = DatedFlagEntry.readWithFlag(videoInput);
                } catch (IOException e) {
                    continue;
                } finally {
                    try {
                        videoInput.close();
                    } catch (IOException e) {
                    }
                }

                ContentValues values = new ContentValues();
                values.put("description", video.serializeAlt());
                db.update("objects", values, "_id=" + videoCursor.getLong(videoIdColumn), (String[])null);
            }

            videoCursor.close();
        }

        // Version 16 rewrites photo descriptions from readReordered into the current encode
        // layout; videos follow in the next step.
        if (oldVersion <= 15 && newVersion >= 16) {
            MediaCursor photoCursor = new MediaCursor(db.query("objects", new String[]{"_id", "description"}, "description_type='ph'", (String[])null, (String)null, (String)null, (String)null));
            int dataColumn = photoCursor.getColumnIndex("description");
            int idColumn = photoCursor.getColumnIndex("_id");

            while(photoCursor.moveToNext()) {
                DataInputStream photoInput = new DataInputStream(new ByteArrayInputStream(photoCursor.getBlob(dataColumn)));
                DatedFlaggedEntry oldDescription;
                try {
                    oldDescription = DatedFlaggedEntry.readReordered(photoInput);
                } catch (IOException e) {
                    continue;
                } finally {
                    try {
                        photoInput.close();
                    } catch (IOException e) {
                    }
                }

                ContentValues values = new ContentValues();
                values.put("description", oldDescription.encode());
                db.update("objects", values, "_id=" + photoCursor.getLong(idColumn), (String[])null);
            }

            photoCursor.close();
        }

        // Version 17 does the same for video descriptions.
        if (oldVersion <= 16 && newVersion >= 17) {
            MediaCursor videoCursor = new MediaCursor(db.query("objects", new String[]{"_id", "description"}, "description_type='vi'", (String[])null, (String)null, (String)null, (String)null));
            int dataColumn = videoCursor.getColumnIndex("description");
            int idColumn = videoCursor.getColumnIndex("_id");

            while(videoCursor.moveToNext()) {
                DataInputStream videoInput = new DataInputStream(new ByteArrayInputStream(videoCursor.getBlob(dataColumn)));
                DatedFlagEntry video;
                try {
                    video = DatedFlagEntry.readReordered(videoInput);
                } catch (IOException e) {
                    continue;
                } finally {
                    try {
                        videoInput.close();
                    } catch (IOException e) {
                    }
                }

                ContentValues values = new ContentValues();
                values.put("description", video.encode());
                db.update("objects", values, "_id=" + videoCursor.getLong(idColumn), (String[])null);
            }

            videoCursor.close();
        }

    }

    /**
     * Hands out a new object ref from the counter in shared preferences: it reads the stored hex,
     * falls back to a fresh ObjectRef when it is missing or cannot be decoded, increments it with
     * HexCodec.increment and saves it before returning. The method is synchronized, and apply
     * updates the in-memory preferences at once, so the next call reads the new value even before
     * it reaches disk.
     */
    public synchronized ObjectRef nextObjectRef() {
        SharedPreferences prefs = this.context.getSharedPreferences("ReacherStoreSQLite", 0);
        String oidString = prefs.getString("objectIDCounter", (new ObjectRef()).toHex());
        byte[] oid = HexCodec.fromHex(oidString);
        ObjectRef result;
        if (oid == null) {
            result = new ObjectRef();
        } else {
            result = new ObjectRef(oid);
        }

        HexCodec.increment(result.getBytes());
        prefs.edit().putString("objectIDCounter", result.toHex()).apply();
        return result;
    }

    /**
     * Sets every refresh_time to Long.MIN_VALUE, so the next updateObject on any row finds now
     * greater and writes a new refresh time.
     */
    public void clearRefreshTimes() {
        ContentValues values = new ContentValues();
        values.put("refresh_time", Long.MIN_VALUE);
        this.getWritableDatabase().update("objects", values, (String)null, (String[])null);
    }

    /**
     * Starts the change count again from zero.
     */
    public void resetUpdateCount() {
        this.updateCounter.set(0);
    }

    /**
     * Restores one backup section from the stream, chosen by its leading tag; each reader checks
     * its own version char, and an unknown tag throws IOException.
     */
    public void restoreBackup(DataInputStream input) throws IOException {
        String backupType = input.readUTF();
        switch(backupType) {
        case "PMCV":
            this.readCoverPhotos(input);
            break;
        case "PMGN":
            this.readPlaceNames(input);
            break;
        case "PMTZ":
            this.readTimezones(input);
            break;
        default:
            throw new IOException("Wrong file format.");
        }

    }

    /**
     * Exact name lookup in countries; null when the name is not stored.
     */
    public String getCountryCode(String countryName) {
        String countryCode = null;
        Cursor cursor = this.getReadableDatabase().query("countries", new String[]{"country_code"}, "country=?", new String[]{countryName}, (String)null, (String)null, (String)null);
        if (cursor.moveToFirst()) {
            countryCode = cursor.getString(cursor.getColumnIndex("country_code"));
        }

        cursor.close();
        return countryCode;
    }

    /**
     * Groups objects by country name and caches the result per geotagged flag; like
     * buildPlaceItems, each folder's filter is an SQL condition on its exact country with quotes
     * doubled, and objects without a country go into an unknown-location folder placed first.
     */
    public List<FolderItem> buildCountryItems(boolean geotaggedOnly, TimeZone timeZone) {
        List<FolderItem> cachedFolders = this.listeners.get(3, geotaggedOnly);
        if (cachedFolders != null) {
            return new ArrayList<>(cachedFolders);
        } else {
            String[] columns;
            String selection;
            if (geotaggedOnly) {
                columns = new String[]{"node_id", "object_id", "country", "description_type", "description"};
                selection = "latitude IS NOT NULL AND longitude IS NOT NULL";
            } else {
                columns = new String[]{"node_id", "object_id", "country", "latitude", "description_type", "description"};
                selection = null;
            }

            MediaCursor objectCursor = new MediaCursor(this.getReadableDatabase().query("objects", columns, selection, (String[])null, (String)null, (String)null, (String)null));
            String selectStart = geotaggedOnly ? "latitude IS NOT NULL AND longitude IS NOT NULL AND " : "";
            Map<String, ObjectFolder> folders = new HashMap<>();
            Map<String, List<DayQueueEntry>> folderEntries = new HashMap<>();
            ObjectFolder unnamedFolder = null;
            List<DayQueueEntry> unnamedEntries = null;

            while(objectCursor.moveToNext()) {
                String objectCountry = objectCursor.getCountry();
                boolean flagged = geotaggedOnly || objectCursor.getLatitude() != null;
                String folderPath;
                if (objectCountry == null) {
                    if (unnamedFolder == null) {
                        folderPath = this.context.getResources().getString(StringIds.unknownLocation);
                        unnamedFolder = new ObjectFolder(3, selectStart + "country IS NULL", folderPath, 0, 0, (MediaObject)null);
                        unnamedEntries = new ArrayList<>();
                    }

                    unnamedFolder.addLocated(flagged);
                    unnamedEntries.add(new DayQueueEntry(objectCursor.getObject(), objectCursor.getTime(timeZone), flagged));
                } else {
                    // An empty country shows as "-" while its filter still matches country=''
                    // exactly.
                    if (objectCountry.isEmpty()) {
                        folderPath = "-";
                    } else {
                        folderPath = objectCountry;
                    }

                    ObjectFolder folder = folders.get(folderPath);
                    if (folder == null) {
                        String where = selectStart + "country='" + new String(objectCountry).replaceAll("'", "''") + "'";
                        folder = new ObjectFolder(3, where, folderPath, 0, 0, (MediaObject)null);
                        folders.put(folderPath, folder);
                        folderEntries.put(folderPath, new ArrayList<>());
                    }

                    folder.addLocated(flagged);
                    folderEntries.get(folderPath).add(new DayQueueEntry(objectCursor.getObject(), objectCursor.getTime(timeZone), flagged));
                }
            }

            objectCursor.close();
            Iterator<Entry<String, List<DayQueueEntry>>> entryIterator = folderEntries.entrySet().iterator();

            while(entryIterator.hasNext()) {
                Entry<String, List<DayQueueEntry>> folderEntry = entryIterator.next();
                Collections.sort(folderEntry.getValue(), WeekFolderCreator.ORDER);
                ObjectFolder folder = folders.get(folderEntry.getKey());
                Iterator<DayQueueEntry> queueIterator = folderEntry.getValue().iterator();

                while(queueIterator.hasNext()) {
                    DayQueueEntry entry = queueIterator.next();
                    folder.add(entry.file);
                }
            }

            List<FolderItem> items = new ArrayList<>(folders.values());
            Collections.sort(items, new ObjectFolderComparator(false));
            if (unnamedFolder != null) {
                items.add(0, unnamedFolder);
                Collections.sort(unnamedEntries, WeekFolderCreator.ORDER);
                Iterator<DayQueueEntry> unnamedIterator = unnamedEntries.iterator();

                while(unnamedIterator.hasNext()) {
                    DayQueueEntry entry = unnamedIterator.next();
                    unnamedFolder.add(entry.file);
                }
            }

            this.listeners.put(3, geotaggedOnly, items);
            return items;
        }
    }

    /**
     * Sets one object's place name, or clears it for null.
     */
    @Override
    public void setPlaceName(MediaObject object, String place) {
        ContentValues values = new ContentValues();
        if (place == null) {
            values.putNull("place");
        } else {
            values.put("place", place);
        }

        this.getWritableDatabase().update("objects", values, "node_id=X'" + object.getAccount().toHex() + "' AND object_id=X'" + object.getObjectRef().toHex() + "'", (String[])null);
    }

    /**
     * Builds the all-items folder: total and located counts, equal when geotaggedOnly, and one
     * object as cover from a one-row query with no ORDER BY, so which object is not defined. Type
     * 0 with a null filter takes the default path in queryFor, which returns every object.
     */
    public ObjectFolder getSummary(boolean geotaggedOnly) {
        SQLiteDatabase db = this.getReadableDatabase();
        int count;
        String selection;
        int countWithLocation;
        if (geotaggedOnly) {
            count = (int)DatabaseUtils.queryNumEntries(db, "objects", "latitude IS NOT NULL AND longitude IS NOT NULL");
            countWithLocation = count;
            selection = "latitude IS NOT NULL AND longitude IS NOT NULL";
        } else {
            count = (int)DatabaseUtils.queryNumEntries(db, "objects");
            countWithLocation = (int)DatabaseUtils.queryNumEntries(db, "objects", "latitude IS NOT NULL AND longitude IS NOT NULL");
            selection = null;
        }

        MediaCursor objectCursor = new MediaCursor(db.query("objects", new String[]{"node_id", "object_id"}, selection, (String[])null, (String)null, (String)null, (String)null, "1"));
        MediaObject oid;
        if (objectCursor.moveToFirst()) {
            oid = objectCursor.getObject();
        } else {
            oid = null;
        }

        objectCursor.close();
        String name = this.context.getResources().getString(StringIds.allItems);
        return new ObjectFolder(0, (String)null, name, count, countWithLocation, oid);
    }

    /**
     * Collects every object of type 5, code vi, counting those with a latitude, under the videos
     * string; the folder holds the id list directly.
     */
    public FolderItem getPhotoSummary() {
        SQLiteDatabase db = this.getReadableDatabase();
        String selection = "description_type='" + descriptionTypeCode((short)5) + "'";
        MediaCursor objectCursor = new MediaCursor(db.query("objects", new String[]{"node_id", "object_id", "latitude"}, selection, (String[])null, (String)null, (String)null, (String)null));
        int count = objectCursor.getCount();
        List<MediaObject> ids = new ArrayList<>(count);
        int countWithLocation = 0;

        while(objectCursor.moveToNext()) {
            ids.add(objectCursor.getObject());
            if (objectCursor.getLatitude() != null) {
                ++countWithLocation;
            }
        }

        objectCursor.close();
        String name = this.context.getResources().getString(StringIds.videos);
        return new ObjectFolder(name, ids, countWithLocation);
    }

    /**
     * Refreshes stored parents for content URIs only, taking each file's parent set from
     * activeIndex.getTags. Returns every parent URI seen.
     */
    public Set<String> syncParents(Set<String> parentUris, LinkIndex activeIndex) {
        Set<String> touchedUris = new HashSet<>();
        Map<String, Set<String>> parentsMap = new HashMap<>();
        Iterator<String> uriIterator = parentUris.iterator();

        while(uriIterator.hasNext()) {
            String fileUri = uriIterator.next();
            if (fileUri.startsWith("content")) {
                Set<String> parents = activeIndex.getTags(fileUri);
                touchedUris.addAll(parents);
                parentsMap.put(fileUri, parents);
                // Updates are flushed in transactions of 20 files, with any smaller remainder
                // written after the loop.
                if (parentsMap.size() == 20) {
                    this.setParentsForMap(parentsMap);
                    parentsMap.clear();
                }
            }
        }

        if (!parentsMap.isEmpty()) {
            this.setParentsForMap(parentsMap);
        }

        return touchedUris;
    }

    /**
     * Maps description types to the two-letter codes stored in description_type: 1 co, 2 ev, 3 ph,
     * 4 pl, 5 vi; any other value gives null.
     */
    private static String descriptionTypeCode(short type) {
        String typeString;
        switch(type) {
        case 1:
            typeString = "co";
            break;
        case 2:
            typeString = "ev";
            break;
        case 3:
            typeString = "ph";
            break;
        case 4:
            typeString = "pl";
            break;
        case 5:
            typeString = "vi";
            break;
        default:
            typeString = null;
        }

        return typeString;
    }
}
