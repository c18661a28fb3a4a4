package cursor;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import app.geo.MeasuredPosition;
import app.nodes.Account;
import app.objects.ObjectData;
import app.objects.ObjectRef;
import app.storage.DatedFlagEntry;
import app.storage.DatedFlaggedEntry;
import app.storage.ExtendedRecord;
import app.storage.StoredEntry;
import app.storage.StringPair;
import app.store2.BinaryLists;
import app.util.misc.ByteArrayWrapper;
import geo.GeoPoint;
import media.MediaObject;
import records.FileRecord;

/**
 * A cursor over rows of the store's objects table. Queries select different column sets, so
 * every getter looks its column up by name and returns null (or 0, false) when the column is not
 * in the result or holds NULL.
 * <p>
 * Columns: node_id and object_id (the MediaObject), latitude, longitude, accuracy, position_time,
 * place, country, description_type (co, ev, ph, pl, vi) and description (the record bytes), data
 * (the UTF-8 URI of the file), parent_folders, refresh_time, modified_time, lapv and lopv.
 */
public class MediaCursor extends CursorWrapper {

    public MediaCursor(Cursor cursor) {
        super(cursor);
    }

    private int column(String name) {
        return getColumnIndex(name);
    }

    private byte[] blob(String name) {
        int index = column(name);
        return index < 0 || isNull(index) ? null : getBlob(index);
    }

    private String string(String name) {
        int index = column(name);
        return index < 0 || isNull(index) ? null : getString(index);
    }

    private Long longValue(String name) {
        int index = column(name);
        return index < 0 || isNull(index) ? null : getLong(index);
    }

    private Double doubleValue(String name) {
        int index = column(name);
        return index < 0 || isNull(index) ? null : getDouble(index);
    }

    public Account getAccount() {
        byte[] bytes = blob("node_id");
        return bytes == null ? null : new Account(bytes);
    }

    public ObjectRef getObjectRef() {
        byte[] bytes = blob("object_id");
        return bytes == null ? null : new ObjectRef(bytes);
    }

    /** The scanner names getObjectRef so. */
    public ObjectRef getRef() {
        return getObjectRef();
    }

    /**
     * The object of the row, or null when the query did not select node_id and object_id.
     */
    public MediaObject getObject() {
        Account account = getAccount();
        ObjectRef objectRef = getObjectRef();
        return account == null || objectRef == null ? null : new MediaObject(account, objectRef);
    }

    /** Other callers name getObject so. */
    public MediaObject getMediaObject() {
        return getObject();
    }

    public MediaObject getObjectId() {
        return getObject();
    }

    public Double getLatitude() {
        return doubleValue("latitude");
    }

    public Double getLongitude() {
        return doubleValue("longitude");
    }

    /**
     * The position of the row, or null when it has no coordinates.
     */
    public GeoPoint getGeoPoint() {
        Double latitude = getLatitude();
        Double longitude = getLongitude();
        return latitude == null || longitude == null ? null : new GeoPoint(latitude, longitude);
    }

    /** Other callers name getGeoPoint so. */
    public GeoPoint getLocation() {
        return getGeoPoint();
    }

    public GeoPoint getCoordinates() {
        return getGeoPoint();
    }

    /**
     * The position with its accuracy and fix time where stored, or null without coordinates.
     */
    public MeasuredPosition getMeasuredPosition() {
        GeoPoint coordinates = getGeoPoint();
        if (coordinates == null)
            return null;
        Double accuracy = doubleValue("accuracy");
        return new MeasuredPosition(coordinates, accuracy == null ? null : accuracy.floatValue(), longValue("position_time"));
    }

    public String getCountry() {
        return string("country");
    }

    public String getPlace() {
        return string("place");
    }

    /** Other callers name getCountry and getPlace so. */
    public String getCountryName() {
        return getCountry();
    }

    public String getPlaceName() {
        return getPlace();
    }

    /**
     * The description type id (1 co, 2 ev, 3 ph, 4 pl, 5 vi), or null when unknown.
     */
    public Short getMediaType() {
        return typeId(string("description_type"));
    }

    /** Other callers name getMediaType so. */
    public Short getObjectType() {
        return getMediaType();
    }

    public Short getItemType() {
        return getMediaType();
    }

    /**
     * The description record, or null when the row has none or its bytes do not read.
     */
    public FileRecord getDescription() {
        Short type = getMediaType();
        byte[] bytes = blob("description");
        if (type == null || bytes == null)
            return null;
        return readDescription(type, bytes);
    }

    /** Other callers name getDescription so. */
    public FileRecord getFileRecord() {
        return getDescription();
    }

    public FileRecord getRecord() {
        return getDescription();
    }

    public FileRecord getDateRecord() {
        return getDescription();
    }

    /**
     * The file title from the description.
     */
    public String getTitle() {
        FileRecord description = getDescription();
        return description == null ? null : description.getTitle();
    }

    /**
     * The store keeps no author of an object, so rows have none.
     */
    public String getAuthors() {
        return null;
    }

    /**
     * The time of a photo or video, as its description gives it for the zone: times without a
     * zone of their own are read as wall-clock time in that zone. Null for other objects or
     * without a time.
     */
    public Date getTime(TimeZone timeZone) {
        FileRecord description = getDescription();
        if (description instanceof DatedFlaggedEntry)
            return ((DatedFlaggedEntry) description).getTimestampIn(timeZone);
        if (description instanceof DatedFlagEntry)
            return ((DatedFlagEntry) description).getTimestampIn(timeZone);
        return null;
    }

    /** Other callers name getTime so. */
    public Date getDate(TimeZone timeZone) {
        return getTime(timeZone);
    }

    /**
     * The UTF-8 bytes of the file URI.
     */
    public byte[] getData() {
        return blob("data");
    }

    /** Other callers name getData so. */
    public byte[] getUriBytes() {
        return getData();
    }

    public byte[] getPathBytes() {
        return getData();
    }

    /**
     * True when the query selected the data column, so getData answers for the row.
     */
    public boolean hasData() {
        return column("data") >= 0;
    }

    public long getModifiedTime() {
        Long value = longValue("modified_time");
        return value == null ? 0 : value;
    }

    public long getRefreshTime() {
        Long value = longValue("refresh_time");
        return value == null ? 0 : value;
    }

    /**
     * The scanner's date of the stored copy: when the store last refreshed the object.
     */
    public long getDateModified() {
        return getRefreshTime();
    }

    /** The level of the stored preview. */
    public int getLopv() {
        Long value = longValue("lopv");
        return value == null ? 0 : value.intValue();
    }

    /** The level of the latest available preview. */
    public int getLapv() {
        Long value = longValue("lapv");
        return value == null ? 0 : value.intValue();
    }

    /**
     * True when a preview is stored and it is at the latest available level.
     */
    public boolean isSynced() {
        if (column("lopv") < 0 || column("lapv") < 0)
            return false;
        int lopv = getLopv();
        return lopv > 0 && lopv >= getLapv();
    }

    /**
     * The row as ObjectData, or null without an object id.
     */
    public ObjectData getObjectData() {
        ObjectRef objectRef = getObjectRef();
        if (objectRef == null)
            return null;
        return new ObjectData(objectRef, getMeasuredPosition(), getDescription(), getLapv(), getModifiedTime());
    }

    /**
     * The URIs of the folders that list the file (parent_folders: an int count, then each URI
     * with a short length and its UTF-8 bytes).
     */
    public List<String> getParentFolders() {
        byte[] bytes = blob("parent_folders");
        return bytes == null ? null : BinaryLists.decodeStrings(bytes);
    }

    /**
     * The same list as getParentFolders, as the URIs' bytes.
     */
    public List<ByteArrayWrapper> getParentFolderBlobs() {
        List<String> uris = getParentFolders();
        if (uris == null)
            return null;
        List<ByteArrayWrapper> blobs = new ArrayList<>(uris.size());
        for (String uri : uris)
            blobs.add(new ByteArrayWrapper(uri.getBytes(StandardCharsets.UTF_8)));
        return blobs;
    }

    /**
     * parent_folders as stored before version 13: a serialized Java collection of URI strings.
     * Null when the column is empty or does not read that way.
     */
    public Collection<String> getLegacyParentFolders() {
        return readLegacyStrings(blob("parent_folders"));
    }

    /**
     * Reads a serialized Java collection of strings, or returns null.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Collection<String>> T readLegacyStrings(byte[] bytes) {
        if (bytes == null)
            return null;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            return null;
        }
    }

    /**
     * Maps a description_type code to its type id.
     */
    public static Short typeId(String code) {
        if (code == null)
            return null;
        switch (code) {
            case "co":
                return 1;
            case "ev":
                return 2;
            case "ph":
                return 3;
            case "pl":
                return 4;
            case "vi":
                return 5;
            default:
                return null;
        }
    }

    /**
     * Reads description bytes in the current layout of the record class for the type, or null.
     */
    public static FileRecord readDescription(short type, byte[] bytes) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            switch (type) {
                case 1:
                    return new ExtendedRecord(in);
                case 2:
                    return new StoredEntry(in);
                case 3:
                    return new DatedFlaggedEntry(in);
                case 4:
                    return new StringPair(in);
                case 5:
                    return new DatedFlagEntry(in);
                default:
                    return null;
            }
        } catch (IOException e) {
            return null;
        }
    }
}
