/*
 * Holds a title, a timestamp and a subtitle, serialized in that order as a UTF string, a long of
 * epoch milliseconds and a UTF string, with type id 2.
 */
package app.storage;

import app.format.FormatUtils;
import records.FileRecord;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

public class StoredEntry implements FileRecord {

    /**
     * Final and always set from the stream, so writeTo can call getTime without a null check.
     */
    private final Date timestamp;
    private final String title;
    private final String subtitle;

    public StoredEntry(DataInputStream dis) throws IOException {
        this.title = FormatUtils.readUtf(dis);
        this.timestamp = new Date(dis.readLong());
        this.subtitle = FormatUtils.readUtf(dis);
    }

    /**
     * Flushes rather than closes before copying the buffer; an IOException is swallowed and the
     * partial bytes are returned.
     */
    @Override
    public byte[] toBytes() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

        try {
            writeTo(dataOutputStream);
            dataOutputStream.flush();
        } catch (IOException e) {
        }

        return byteArrayOutputStream.toByteArray();
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    /**
     * Order matches the stream constructor.
     */
    public void writeTo(DataOutputStream stream) throws IOException {
        FormatUtils.writeUtf(stream, this.title);
        stream.writeLong(this.timestamp.getTime());
        FormatUtils.writeUtf(stream, this.subtitle);
    }

    @Override
    public short getTypeId() {
        return 2;
    }
}
