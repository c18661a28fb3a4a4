/*
 * Holds a label with an optional timestamp and pinned and archived flags, and converts it to and
 * from several binary layouts. The current layout is written by writeTo and read by the stream
 * constructor: a presence flag, an optional long of epoch milliseconds, the two flags, then the
 * label. The static read methods accept older layouts, and serializeLegacy and serializeAlt write
 * them. Pinned timestamps are reinterpreted in a caller's time zone through DateConverter.
 */
package app.storage;

import app.format.FormatUtils;
import records.FileRecord;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;

public class DatedFlagEntry implements FileRecord {

    /**
     * Every path that builds an entry passes the label through truncate with a limit of 500,
     * except setLabel.
     */
    private String label;
    /**
     * May be null; each layout then writes a false flag and no long.
     */
    private Date timestamp;
    private boolean pinned;
    private boolean archived;

    public DatedFlagEntry(String label, Date date, boolean pinned, boolean archived) {
        this.label = FormatUtils.truncate(label, 500);
        this.timestamp = date;
        this.pinned = pinned;
        this.archived = archived;
    }

    /**
     * Reads a label followed by an optional date; no pinned flag is read, so pinned defaults to
     * true and archived to false.
     */
    public static DatedFlagEntry readLegacy(DataInputStream stream) throws IOException {
        String label = FormatUtils.truncate(FormatUtils.readUtf(stream), 500);
        Date date = null;
        if (stream.readBoolean()) {
            date = new Date(stream.readLong());
        }
        boolean pinned = true;
        return new DatedFlagEntry(label, date, pinned, false);
    }

    /**
     * Matches the layout written by writeV1: label, optional date, pinned; archived is always
     * false.
     */
    public static DatedFlagEntry readWithFlag(DataInputStream stream) throws IOException {
        String label = FormatUtils.truncate(FormatUtils.readUtf(stream), 500);
        Date date = null;
        if (stream.readBoolean()) {
            date = new Date(stream.readLong());
        }
        boolean pinned = stream.readBoolean();
        return new DatedFlagEntry(label, date, pinned, false);
    }

    /**
     * Matches the layout written by writeV2, with the label after the flags.
     */
    public static DatedFlagEntry readReordered(DataInputStream stream) throws IOException {
        Date date = null;
        if (stream.readBoolean()) {
            date = new Date(stream.readLong());
        }
        boolean pinned = stream.readBoolean();
        String label = FormatUtils.truncate(FormatUtils.readUtf(stream), 500);
        return new DatedFlagEntry(label, date, pinned, false);
    }

    /**
     * Reads the writeTo layout only up to the archived flag and does not consume a label, so the
     * entry's label is empty.
     */
    public static DatedFlagEntry readWithDefaults(DataInputStream stream) throws IOException {
        Date date = null;
        if (stream.readBoolean()) {
            date = new Date(stream.readLong());
        }
        boolean pinned = stream.readBoolean();
        boolean archived = stream.readBoolean();
        String label = "";
        return new DatedFlagEntry(label, date, pinned, archived);
    }

    /**
     * Writes label, presence flag, optional millis and pinned, omitting archived; readWithFlag
     * reads this back.
     */
    private void writeV1(DataOutputStream stream) throws IOException {
        FormatUtils.writeUtf(stream, this.label);
        if (this.timestamp != null) {
            stream.writeBoolean(true);
            stream.writeLong(this.timestamp.getTime());
        } else {
            stream.writeBoolean(false);
        }
        stream.writeBoolean(this.pinned);
    }

    /**
     * Same fields as writeV1 with the label moved to the end; readReordered reads this back.
     */
    private void writeV2(DataOutputStream stream) throws IOException {
        if (this.timestamp != null) {
            stream.writeBoolean(true);
            stream.writeLong(this.timestamp.getTime());
        } else {
            stream.writeBoolean(false);
        }
        stream.writeBoolean(this.pinned);
        FormatUtils.writeUtf(stream, this.label);
    }

    /**
     * Serializes with writeTo; IOExceptions from writing or closing are swallowed, so whatever
     * bytes were written before a failure are returned.
     */
    @Override
    public byte[] toBytes() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            writeTo(dataOutputStream);
        } catch (IOException e) {
        }

        try {
            dataOutputStream.close();
        } catch (IOException e) {
        }

        return byteArrayOutputStream.toByteArray();
    }

    @Override
    public String getTitle() {
        return this.label;
    }

    /**
     * Returns the writeV1 bytes, with the same swallowed-exception handling as toBytes.
     */
    public byte[] serializeLegacy() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            writeV1(dataOutputStream);
        } catch (IOException e) {
        }

        try {
            dataOutputStream.close();
        } catch (IOException e) {
        }

        return byteArrayOutputStream.toByteArray();
    }

    public byte[] serializeAlt() {

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            writeV2(dataOutputStream);
        } catch (IOException e) {
        }

        try {
            dataOutputStream.close();
        } catch (IOException e) {
        }

        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Equal only for the exact same class with equal flags, label and timestamp, treating two
     * nulls as equal; a subclass instance never equals this one.
     */
    @Override
    public boolean equals(Object object) {
        boolean result;
        if (this == object) {
            result = true;
        } else {
            result = false;
            if (object != null && DatedFlagEntry.class == object.getClass()) {
                DatedFlagEntry datedFlagEntry = (DatedFlagEntry) object;
                if (this.pinned != datedFlagEntry.pinned) {
                    result = false;
                } else if (this.archived != datedFlagEntry.archived) {
                    result = false;
                } else {
                    String label = this.label;

                    if (label != null ? !label.equals(datedFlagEntry.label) : datedFlagEntry.label != null) {
                        result = false;

                    } else {
                        Date date = this.timestamp;
                        Date otherDate = datedFlagEntry.timestamp;

                        // A non-null date compares by Date.equals; when this date is null the
                        // result becomes true only if the other is null too.
                        if (date != null) {
                            result = date.equals(otherDate);
                        } else {
                            if (otherDate == null) {
                                result = true;
                            }
                        }
                    }
                }
            }

        }
        return result;
    }

    /**
     * Returns null without a timestamp; unpinned timestamps come back unchanged, and pinned ones
     * are shifted so their UTC wall-clock reading holds in timeZone.
     */
    public Date getTimestampIn(TimeZone timeZone) {
        Date date = null;
        if (this.timestamp != null) {
            if (this.pinned) {
                date = DateConverter.convertToZone(this.timestamp, timeZone);
            } else {
                date = this.timestamp;
            }
        }
        return date;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public boolean isArchived() {
        return archived;
    }

    /**
     * Combines the same four fields as equals; for example, a null label and date with pinned true
     * and archived false give 31.
     */
    @Override
    public int hashCode() {
        String label = this.label;
        int hash = (label != null ? label.hashCode() : 0) * 31;
        Date date = this.timestamp;
        return ((hash + (date != null ? date.hashCode() : 0)) * 31 + (this.pinned ? 1 : 0)) * 31 + (this.archived ? 1 : 0);
    }

    public boolean isPinned() {
        return pinned;
    }

    /**
     * Replaces the timestamp and both flags together; the label is kept.
     */
    public void update(Date timestamp, boolean pinned, boolean archived) {
        this.timestamp = timestamp;
        this.pinned = pinned;
        this.archived = archived;
    }

    /**
     * Stores the label as given, without the truncate call the constructors apply.
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Current layout; the stream constructor reads fields in exactly this order, so both must
     * change together.
     */
    public void writeTo(DataOutputStream stream) throws IOException {
        if (this.timestamp != null) {
            stream.writeBoolean(true);
            stream.writeLong(this.timestamp.getTime());
        } else {
            stream.writeBoolean(false);
        }
        stream.writeBoolean(this.pinned);
        stream.writeBoolean(this.archived);
        FormatUtils.writeUtf(stream, this.label);
    }

    /**
     * Inverse of writeTo; a false presence flag leaves timestamp null and no long is read.
     */
    public DatedFlagEntry(DataInputStream dataInputStream) throws IOException {
        if (dataInputStream.readBoolean()) {
            this.timestamp = new Date(dataInputStream.readLong());
        } else {
            this.timestamp = null;
        }

        this.pinned = dataInputStream.readBoolean();
        this.archived = dataInputStream.readBoolean();

        this.label = FormatUtils.readUtf(dataInputStream);
        this.label = FormatUtils.truncate(this.label, 500);
    }

    /**
     * Returns 5, distinct from the ids 1 to 4 used by the other record classes here.
     */
    @Override
    public short getTypeId() {
        return 5;
    }
}
