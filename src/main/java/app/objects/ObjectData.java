package app.objects;

import app.geo.MeasuredPosition;
import records.FileRecord;

/**
 * The stored state of one object apart from its account: id, position, description, the level
 * of the latest available preview (lapv) and the modified time.
 */
public class ObjectData {
    private final ObjectRef objectRef;
    private final MeasuredPosition position;
    private final FileRecord description;
    private int lapv;
    private long modifiedTime;

    public ObjectData(ObjectRef objectRef, MeasuredPosition position, FileRecord description, int lapv, long modifiedTime) {
        this.objectRef = objectRef;
        this.position = position;
        this.description = description;
        this.lapv = lapv;
        this.modifiedTime = modifiedTime;
    }

    public ObjectRef getObjectRef() {
        return objectRef;
    }

    public MeasuredPosition getPosition() {
        return position;
    }

    public FileRecord getDescription() {
        return description;
    }

    public int getLapv() {
        return lapv;
    }

    public void setLapv(int lapv) {
        this.lapv = lapv;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }
}
