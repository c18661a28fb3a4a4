package app.store2;

import app.loader.LoadCallback;
import media.MediaObject;

/**
 * One worker job: the media object, the URI to load from (or null to load from stored data), and
 * the optional callback.
 */
class PreviewTask {
  final MediaObject file;
  final String path;
  final LoadCallback callback;

  PreviewTask(MediaObject file, String path, LoadCallback callback) {
    this.file = file;
    this.path = path;
    this.callback = callback;
  }
}
