/*
 * Serializes collections of strings or byte blobs into a count-prefixed binary form in memory, and
 * reads the string form back. Each encoding starts with a four-byte element count written by
 * DataOutputStream. Strings then follow as FormatUtils UTF records, and blobs as a two-byte length
 * followed by the raw bytes.
 */
package app.store2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.format.FormatUtils;
import app.util.misc.ByteArrayWrapper;

public class BinaryLists {
  /**
   * Reads the layout that encodeStrings writes. IOException is swallowed: a buffer too short to
   * hold the count yields null, and a failure partway through yields the strings read so far.
   */
  public static List<String> decodeStrings(byte[] buf) {
    List<String> v = null;
    try (DataInputStream dStream = new DataInputStream(new ByteArrayInputStream(buf))) {
      int vSize = dStream.readInt();
      v = new ArrayList<>(vSize);
      for (int i = 0; i < vSize; i++) {
        String s = FormatUtils.readUtf(dStream);
        v.add(s);
      }
    }
    catch (IOException ignore) {
    }
    return v;
  }

  static byte[] encodeBlobs(Collection<ByteArrayWrapper> lst) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream dStream = new DataOutputStream(bytes);
    try {
      dStream.writeInt(lst.size());
      for (ByteArrayWrapper wrp : lst) {
        // Each blob gets a two-byte length prefix and then its bytes, so an empty blob contributes
        // only the prefix.
        dStream.writeShort(wrp.getBytes().length);
        dStream.write(wrp.getBytes());
      }
    }
    catch (IOException ignore) {
    }
    try {
      dStream.close();
    }
    catch (IOException ignore) {
    }
    return bytes.toByteArray();
  }

  static byte[] encodeStrings(Collection<String> strList) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream dStream = new DataOutputStream(bytes);
    try {
      dStream.writeInt(strList.size());
      for (String s : strList) {
        FormatUtils.writeUtf(dStream, s);
      }
    }
    catch (IOException ignore) {
    }
    try {
      dStream.close();
    }
    catch (IOException ignore) {
    }
    return bytes.toByteArray();
  }
}
