/*
 * Holds a code, a one-byte kind, a StreamValue and three more strings, read and written in one
 * fixed order: code, kind, extra value, email, nickname, note. Reading truncates each string to
 * its own limit, while writing emits the fields unchanged. The code doubles as the record's title,
 * and type id 1 identifies it.
 */
package app.storage;

import app.format.FormatUtils;
import records.FileRecord;
import values.StreamValue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class ExtendedRecord implements FileRecord, Serializable {

    /**
     * Written and read as a single signed byte.
     */
    private byte kind;
    private String nickname;
    private String code;
    private String email;
    private StreamValue extra;
    private String note;

    /**
     * Field order here must stay aligned with writeTo; the limits applied are 50 for code and
     * nickname, 254 for email and 300 for note.
     */
    public ExtendedRecord(DataInputStream stream) throws IOException {
        this.code = FormatUtils.readUtf(stream);
        this.code = FormatUtils.truncate(this.code, 50);
        this.kind = stream.readByte();
        // The extra value's own encoding is delegated to StreamValue and sits between the kind
        // byte and the email.
        this.extra = StreamValue.read(stream);
        this.email = FormatUtils.readUtf(stream);
        this.email = FormatUtils.truncate(this.email, 254);
        this.nickname = FormatUtils.readUtf(stream);
        this.nickname = FormatUtils.truncate(this.nickname, 50);
        this.note = FormatUtils.readUtf(stream);
        this.note = FormatUtils.truncate(this.note, 300);
    }

    /**
     * Writes through writeTo into memory and drops any IOException, returning the bytes produced
     * so far.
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
        return this.code;
    }

    /**
     * Fields are assigned only by the stream constructor, so the strings written here already
     * carry its length limits.
     */
    public void writeTo(DataOutputStream stream) throws IOException {
        FormatUtils.writeUtf(stream, this.code);
        stream.writeByte(this.kind);
        StreamValue.write(stream, this.extra);
        FormatUtils.writeUtf(stream, this.email);
        FormatUtils.writeUtf(stream, this.nickname);
        FormatUtils.writeUtf(stream, this.note);
    }

    /**
     * Compares note, extra, email, kind, nickname and code in turn with null-safe checks,
     * returning false at the first difference; only the exact same class can be equal.
     */
    @Override
    public boolean equals(Object object) {
        boolean res;
        if (this == object) {
            res = true;
        } else if (object == null) {
            res = false;
        } else if (ExtendedRecord.class != object.getClass()) {
            res = false;
        } else {
            ExtendedRecord other = (ExtendedRecord) object;
            String str = this.note;
            if (str == null) {
                if (other.note != null) {
                    return false;
                }
            } else if (!str.equals(other.note)) {
                return false;
            }
            StreamValue extraValue = this.extra;
            if (extraValue == null) {
                if (other.extra != null) {
                    return false;
                }
            } else if (!extraValue.equals(other.extra)) {
                return false;
            }
            str = this.email;
            if (str == null) {
                if (other.email != null) {
                    return false;
                }
            } else if (!str.equals(other.email)) {
                return false;
            }
            if (this.kind != other.kind) {
                return false;
            }
            str = this.nickname;
            if (str == null) {
                if (other.nickname != null) {
                    return false;
                }
            } else if (!str.equals(other.nickname)) {
                return false;
            }
            str = this.code;
            if (str == null) {
                if (other.code != null) {
                    return false;
                }
            } else if (!str.equals(other.code)) {
                return false;
            }
            res = true;
        }
        return res;
    }

    /**
     * Starts from note's hash plus 31 and folds in the other fields with multiplier 31; with every
     * reference null and kind 0 the result is 31 to the sixth, 887503681.
     */
    @Override
    public int hashCode() {
        String str = this.note;
        int hashCode = (str == null ? 0 : str.hashCode()) + 31;
        StreamValue extraValue = this.extra;
        return ((((((hashCode * 31) + (extraValue == null ? 0 : extraValue.hashCode())) * 31 + (this.email == null ? 0 : this.email.hashCode())) * 31 + this.kind) * 31 + (this.nickname == null ? 0 : this.nickname.hashCode())) * 31) + (this.code == null ? 0 : this.code.hashCode());
    }

    @Override
    public short getTypeId() {
        return 1;
    }
}
