/*
 * Holds two strings read from and written to a stream as consecutive UTF values, with the first
 * serving as the title and type id 4.
 */
package app.storage;

import app.format.FormatUtils;
import records.FileRecord;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class StringPair implements FileRecord {
    /**
     * Package-private, so other classes in this package can read or change both values directly.
     */
    String first;
    String second;

    public StringPair(DataInputStream stream) throws IOException {
        this.first = FormatUtils.readUtf(stream);
        this.second = FormatUtils.readUtf(stream);
    }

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
        return first;
    }

    /**
     * Writes first then second, the order the stream constructor reads them.
     */
    public void writeTo(DataOutputStream stream) throws IOException {
        FormatUtils.writeUtf(stream, this.first);
        FormatUtils.writeUtf(stream, this.second);
    }

    @Override
    public short getTypeId() {
        return 4;
    }
}
