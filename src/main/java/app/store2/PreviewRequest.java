package app.store2;

import app.loader.LoadCallback;

/**
 * Immutable pair of an item to preview and its optional callback. The dispatcher acts only on
 * media objects and folder items.
 */
class PreviewRequest {
  final Object item;
  final LoadCallback callback;

  PreviewRequest(Object item, LoadCallback callback) {
    this.item = item;
    this.callback = callback;
  }
}
