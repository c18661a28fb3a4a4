/*
 * Stores an optional timestamp, a label and pinned and archived flags, with the same field layouts
 * as the type-5 entry but reporting type id 3. writeTo and the stream constructor define the
 * current format. The static readers accept earlier layouts, with archived false whenever the
 * stream does not carry it. A timestamp is converted between zones only when pinned.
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

public class DatedFlaggedEntry implements FileRecord {

    /**
     * Truncated through FormatUtils with limit 500 on every constructor and reader path, but not
     * in setLabel.
     */
    private String label;
    private Date timestamp;
    private boolean pinned;
    private boolean archived;

    public DatedFlaggedEntry(String label, Date timestamp, boolean pinned, boolean archived) {
        this.label = FormatUtils.truncate(label, 500);
        this.timestamp = timestamp;
        this.pinned = pinned;
        this.archived = archived;
    }

    /**
     * Legacy layout of label then optional date; pinned is fixed at true because the stream
     * carries no such flag.
     */
    public static DatedFlaggedEntry readLegacy(DataInputStream stream) throws IOException {
        String label = FormatUtils.truncate(FormatUtils.readUtf(stream), 500);
        Date timestamp = null;
        if (stream.readBoolean()) {
            timestamp = new Date(stream.readLong());
        }
        return new DatedFlaggedEntry(label, timestamp, true, false);
    }

    /**
     * Reads what writeV1 writes: label, date flag and millis, pinned.
     */
    public static DatedFlaggedEntry readWithFlag(DataInputStream stream) throws IOException {
        String label = FormatUtils.truncate(FormatUtils.readUtf(stream), 500);
        Date timestamp = null;
        if (stream.readBoolean()) {
            timestamp = new Date(stream.readLong());
        }
        boolean pinned = stream.readBoolean();
        return new DatedFlaggedEntry(label, timestamp, pinned, false);
    }

    /**
     * Reads what writeV2 writes, label last.
     */
    public static DatedFlaggedEntry readReordered(DataInputStream stream) throws IOException {
        Date timestamp = null;
        if (stream.readBoolean()) {
            timestamp = new Date(stream.readLong());
        }
        boolean pinned = stream.readBoolean();
        String label = FormatUtils.truncate(FormatUtils.readUtf(stream), 500);
        return new DatedFlaggedEntry(label, timestamp, pinned, false);
    }

    /**
     * Consumes the date, pinned and archived fields of the writeTo layout but no label, leaving
     * the label empty.
     */
    public static DatedFlaggedEntry readWithDefaults(DataInputStream stream) throws IOException {
        Date timestamp = null;
        if (stream.readBoolean()) {
            timestamp = new Date(stream.readLong());
        }
        boolean pinned = stream.readBoolean();
        boolean archived = stream.readBoolean();
        String label = "";
        return new DatedFlaggedEntry(label, timestamp, pinned, archived);
    }

    /**
     * Omits archived, so reading this back via readWithFlag resets archived to false.
     */
    private void writeV1(DataOutputStream stream) throws IOException {
        FormatUtils.writeUtf(stream, label);
        if (timestamp != null) {
            stream.writeBoolean(true);
            stream.writeLong(timestamp.getTime());
        } else {
            stream.writeBoolean(false);
        }
        stream.writeBoolean(pinned);
    }

    private void writeV2(DataOutputStream stream) throws IOException {
        if (timestamp != null) {
            stream.writeBoolean(true);
            stream.writeLong(timestamp.getTime());
        } else {
            stream.writeBoolean(false);
        }
        stream.writeBoolean(pinned);
        FormatUtils.writeUtf(stream, this.label);
    }

    /**
     * Builds the writeTo form in memory; IOExceptions while writing or closing are ignored and the
     * bytes buffered so far are returned.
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

    public byte[] serializeLegacy() {
        byte[] bytes;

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

        bytes = byteArrayOutputStream.toByteArray();

        return bytes;
    }

    /**
     * Serializes through writeV2, handling exceptions the same way as serializeLegacy.
     */
    public byte[] serializeAlt() {
        byte[] bytes;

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

        bytes = byteArrayOutputStream.toByteArray();

        return bytes;
    }

    /**
     * Short-circuits on identity, rejects null and any other runtime class, then requires both
     * flags, the label and the timestamp to match with null-safe comparisons.
     */
    @Override
    public boolean equals(Object object) {
        boolean result;

        if (this == object) {
            result = true;

            return result;
        }

        if ((object != null) && (DatedFlaggedEntry.class == object.getClass())) {
            result = true;

            DatedFlaggedEntry datedFlaggedEntry = (DatedFlaggedEntry) object;

            if (this.pinned == datedFlaggedEntry.pinned && this.archived == datedFlaggedEntry.archived) {
                if (this.label == null ? datedFlaggedEntry.label != null : !this.label.equals(datedFlaggedEntry.label)) {
                    result = false;

                } else if (this.timestamp == null ? datedFlaggedEntry.timestamp != null : !this.timestamp.equals(datedFlaggedEntry.timestamp)) {
                    result = false;

                }
            } else {
                result = false;

            }
        } else {
            result = false;

        }
        return result;
    }

    /**
     * Starts from the stored value, so null and unpinned timestamps pass through; only a pinned
     * one goes through DateConverter.convertToZone.
     */
    public Date getTimestampIn(TimeZone timeZone) {
        Date result = this.timestamp;
        if (this.timestamp != null && this.pinned) {
            result = DateConverter.convertToZone(this.timestamp, timeZone);
        }
        return result;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public boolean isArchived() {
        return archived;
    }

    /**
     * Folds label, timestamp, pinned and archived in that order with multiplier 31, agreeing with
     * equals; a difference only in the label changes the result by the label's hash times 29791.
     */
    @Override
    public int hashCode() {
        String str = this.label;
        int hashCode = (str != null ? str.hashCode() : 0) * 31;
        Date date = this.timestamp;
        return ((((hashCode + (date != null ? date.hashCode() : 0)) * 31) + (this.pinned ? 1 : 0)) * 31) + (this.archived ? 1 : 0);
    }

    public boolean isPinned() {
        return pinned;
    }

    /**
     * Sets all non-label state at once; no truncation or validation is involved.
     */
    public void update(Date timestamp, boolean pinned, boolean archived) {
        this.timestamp = timestamp;
        this.pinned = pinned;
        this.archived = archived;
    }

    /**
     * Unlike the constructors, does not truncate the label.
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Current layout: date flag, optional millis, pinned, archived, label; the stream constructor
     * and readWithDefaults read fields in this order.
     */
    public void writeTo(DataOutputStream stream) throws IOException {
        if (timestamp != null) {
            stream.writeBoolean(true);
            stream.writeLong(timestamp.getTime());
        } else {
            stream.writeBoolean(false);
        }
        stream.writeBoolean(pinned);
        stream.writeBoolean(archived);
        FormatUtils.writeUtf(stream, label);
    }

    /**
     * Mirror of writeTo, including the truncate of the label after reading it.
     */
    public DatedFlaggedEntry(DataInputStream dis) throws IOException {
        if (dis.readBoolean()) {
            this.timestamp = new Date(dis.readLong());
        } else {
            this.timestamp = null;
        }

        this.pinned = dis.readBoolean();
        this.archived = dis.readBoolean();
        this.label = FormatUtils.readUtf(dis);
        this.label = FormatUtils.truncate(this.label, 500);
    }

    /**
     * Type id 3; the other records here use 1, 2, 4 and 5.
     */
    @Override
    public short getTypeId() {
        return 3;
    }
}
