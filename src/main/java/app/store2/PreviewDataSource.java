package app.store2;

import android.net.Uri;

import java.util.Set;

import app.cursor.RowCursor;

/**
 * Storage operations for parent-child URI links, queried by name or by raw byte key. UriResolver
 * walks it through queryByName and queryByBlob.
 */
public interface PreviewDataSource {
  void storeChildren(String uri, String parentUri, Set<String> children);

  RowCursor queryByBlob(byte[] buf);

  Set<Uri> findChildUris(Uri parent);

  RowCursor queryByName(String uri);

  void removeChildren(String parent, Set<String> skip);
}
