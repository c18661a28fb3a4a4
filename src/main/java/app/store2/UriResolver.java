/*
 * Resolves URIs through a PreviewDataSource. resolveRemote expands each content or gdrive root
 * into leaf URIs by following blob lists recursively. A key whose row holds blobs is replaced by
 * the URIs those blobs name, while a key with no row or an empty list is kept as a leaf. Keys go
 * to the source as UTF-8 bytes, and blobs are read back as UTF-8 strings.
 */
package app.store2;

import android.net.Uri;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.cursor.RowCursor;
import app.format.FormatUtils;
import app.util.misc.ByteArrayWrapper;

public class UriResolver {
  private static final Set<String> REMOTE_SCHEMES = new HashSet<>(Arrays.asList("content", "gdrive"));

  /**
   * The root itself is added only when it has no children; otherwise only its descendant leaves
   * reach the set.
   */
  private static void collect(PreviewDataSource source, String uri, Set<String> all) {
    List<ByteArrayWrapper> buf1 = getBlobs(source, uri);
    if (buf1 != null && !buf1.isEmpty()) {
      for (ByteArrayWrapper b1 : buf1)
        collectBlob(source, b1.getBytes(), all);
    }
    else
      all.add(uri);
  }

  /**
   * Recurses into each child blob. Nothing here tracks visited keys, so the stored links must not
   * form a cycle.
   */
  private static void collectBlob(PreviewDataSource source, byte[] buf, Set<String> all) {
    List<ByteArrayWrapper> buf1 = queryBlobs(source, buf);
    if (buf1 != null && !buf1.isEmpty()) {
      for (ByteArrayWrapper b1 : buf1)
        collectBlob(source, b1.getBytes(), all);
    }
    else
      all.add(new String(buf, FormatUtils.UTF8));
  }

  /**
   * Returns the URI of the first matching row, or null when none matches. The cursor is closed
   * either way.
   */
  public static String resolveName(PreviewDataSource source, String name) {
    RowCursor cursor = source.queryByName(name);
    String uri = null;
    if (cursor.moveToFirst())
      uri = cursor.getUri();
    cursor.close();
    return uri;
  }

  public static Set<String> resolveRemote(PreviewDataSource source, List<Uri> roots) {
    HashSet<String> all = new HashSet<>();
    for (Uri uri : roots) {
      if (isRemoteScheme(uri.getScheme()))
        collect(source, uri.toString(), all);
    }
    return all;
  }

  public static List<ByteArrayWrapper> getBlobs(PreviewDataSource source, String uri) {
    return queryBlobs(source, uri.getBytes(FormatUtils.UTF8));
  }

  /**
   * Returns null when no row matches, and the callers treat that the same as an empty list.
   */
  private static List<ByteArrayWrapper> queryBlobs(PreviewDataSource source, byte[] buf) {
    RowCursor entryCursor = source.queryByBlob(buf);
    List<ByteArrayWrapper> lst = null;
    if (entryCursor.moveToFirst())
      lst = entryCursor.getBlobs();
    entryCursor.close();
    return lst;
  }

  public static boolean isRemoteScheme(String scheme) {
    return REMOTE_SCHEMES.contains(scheme);
  }
}
