package app.filelist;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.filter.PhotoFilter;
import app.nodes.Account;
import app.objects.ObjectRef;
import folder.FolderItem;
import media.MediaObject;

/**
 * The folder list entry built by the store and by the browser (see FolderItem for the types and
 * filters). The counts are kept apart from the object list: builders count each object with
 * addLocated and may add the objects themselves later, in display order.
 * <p>
 * It travels in Intents and Bundles both ways: it is put as Parcelable and read back with
 * getParcelable or getSerializable, so it is both. The filter and the cover must be Serializable.
 */
public class ObjectFolder implements FolderItem, Serializable, Parcelable {
    private static final long serialVersionUID = 1L;

    private final int type;
    private final Object filter;
    private String name;
    private String subtitle;
    private int count;
    private int geoCount;
    private MediaObject cover;
    private final ArrayList<MediaObject> objects;
    private boolean duplicate;

    public ObjectFolder(int type, Object filter, String name, int count, int geoCount, MediaObject cover) {
        this.type = type;
        this.filter = filter;
        this.name = name;
        this.count = count;
        this.geoCount = geoCount;
        this.cover = cover;
        this.objects = new ArrayList<>();
    }

    /**
     * A folder made of the given objects; all of them are counted, geoCount of them as located.
     * The first object is the cover.
     */
    public ObjectFolder(int type, Object filter, String name, List<MediaObject> objects, int geoCount) {
        this(type, filter, name, objects.size(), geoCount, objects.isEmpty() ? null : objects.get(0));
        this.objects.addAll(objects);
    }

    /**
     * An object list folder (type 5) of the given objects.
     */
    public ObjectFolder(String name, List<MediaObject> objects, int geoCount) {
        this(5, null, name, objects, geoCount);
    }

    /**
     * A user period folder (type 20).
     */
    public static ObjectFolder forPeriod(PhotoFilter filter, String name, int count, int geoCount, MediaObject cover) {
        return new ObjectFolder(20, filter, name, count, geoCount, cover);
    }

    @Override
    public int getType() {
        return type;
    }

    /** The map screens name getType so. */
    public int getFilterType() {
        return type;
    }

    @Override
    public Object getFilter() {
        return filter;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The collage and the photo compass name getName so. */
    public String getPath() {
        return name;
    }

    public String getSourceFolder() {
        return name;
    }

    @Override
    public String getTitle() {
        return subtitle == null ? name : name + " (" + subtitle + ")";
    }

    @Override
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public int getGeoCount() {
        return geoCount;
    }

    /**
     * Counts one more object, and one more located object when located is true.
     */
    public void addLocated(boolean located) {
        count++;
        if (located)
            geoCount++;
    }

    /**
     * Appends an object to the list; the first object added becomes the cover when there is none.
     * The counts are not changed.
     */
    public void add(MediaObject object) {
        objects.add(object);
        if (cover == null)
            cover = object;
    }

    /** The folder builders name add so. */
    public void addItem(MediaObject object) {
        add(object);
    }

    public void addObject(MediaObject object) {
        add(object);
    }

    @Override
    public MediaObject getCover() {
        return cover;
    }

    public void setCover(MediaObject cover) {
        this.cover = cover;
    }

    @Override
    public List<MediaObject> getObjects() {
        return objects;
    }

    @Override
    public Account getAccount() {
        return filter instanceof Account ? (Account) filter : null;
    }

    @Override
    public List<ObjectRef> getObjectRefs() {
        List<ObjectRef> refs = new ArrayList<>(objects.size());
        for (MediaObject object : objects)
            refs.add(object.getObjectRef());
        return refs;
    }

    @Override
    public void setDuplicate(boolean duplicate) {
        this.duplicate = duplicate;
    }

    @Override
    public boolean isDuplicate() {
        return duplicate;
    }

    /**
     * This folder typed as Parcelable, for Intent.putExtra, which has overloads for both
     * Parcelable and Serializable.
     */
    public Parcelable getFolder() {
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(type);
        out.writeSerializable((Serializable) filter);
        out.writeString(name);
        out.writeString(subtitle);
        out.writeInt(count);
        out.writeInt(geoCount);
        out.writeSerializable(cover);
        out.writeSerializable(objects);
        out.writeInt(duplicate ? 1 : 0);
    }

    @SuppressWarnings("unchecked")
    private ObjectFolder(Parcel in) {
        type = in.readInt();
        filter = in.readSerializable();
        name = in.readString();
        subtitle = in.readString();
        count = in.readInt();
        geoCount = in.readInt();
        cover = (MediaObject) in.readSerializable();
        objects = (ArrayList<MediaObject>) in.readSerializable();
        duplicate = in.readInt() != 0;
    }

    public static final Creator<ObjectFolder> CREATOR = new Creator<ObjectFolder>() {
        @Override
        public ObjectFolder createFromParcel(Parcel in) {
            return new ObjectFolder(in);
        }

        @Override
        public ObjectFolder[] newArray(int size) {
            return new ObjectFolder[size];
        }
    };

    /**
     * Folders are equal when type, filter and name are: the same entry built twice, as the
     * browser does when it collects entries in a set.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ObjectFolder))
            return false;
        ObjectFolder other = (ObjectFolder) o;
        return type == other.type && Objects.equals(filter, other.filter) && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, filter, name);
    }

    @Override
    public String toString() {
        return "ObjectFolder " + type + " " + name + " (" + count + ", " + geoCount + ")";
    }
}
