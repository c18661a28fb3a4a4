package records;

/**
 * The description stored with an object. The type id says which record class wrote the bytes and
 * matches the description_type column: 1 co, 2 ev, 3 ph (photo), 4 pl, 5 vi (video).
 */
public interface FileRecord {

    /** The record in its current byte layout, as stored in the description column. */
    byte[] toBytes();

    String getTitle();

    short getTypeId();

    /** The store and the lists name the members by these names. */
    default byte[] encode() {
        return toBytes();
    }

    default String getName() {
        return getTitle();
    }

    default short getType() {
        return getTypeId();
    }
}
