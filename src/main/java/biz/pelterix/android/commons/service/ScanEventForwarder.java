package biz.pelterix.android.commons.service;

import android.net.Uri;

import drives.ScanListener;

import java.util.List;

import scanner.FolderListener;

/**
 * Relays only phase boundaries to folder listeners: the start of new-object scanning becomes
 * onFolderUpdated, the scan finish becomes onFolderScanned. Other events are ignored.
 */
class ScanEventForwarder implements ScanListener {

  private final List<FolderListener> listeners;

  /**
   * The list is kept by reference, so listeners added later to the caller's list also receive
   * events.
   */
  ScanEventForwarder(final List<FolderListener> listeners) {

    this.listeners = listeners;
  }

  @Override
  public void onError(final Uri uri, final String type) {

    // Nothing to do.
  }

  @Override
  public void onBatchStored() {

    // Nothing to do.
  }

  @Override
  public void onProgress(final boolean added) {

    // Nothing to do.
  }

  @Override
  public void onParentsResolved() {

    for (final FolderListener listener : listeners) {

      listener.onFolderUpdated();
    }
  }

  @Override
  public void onStart() {

    // Nothing to do.
  }

  @Override
  public void onSkipped() {

    // Nothing to do.
  }

  @Override
  public void onItemFound() {

    // Nothing to do.
  }

  @Override
  public void onFinish() {

    for (final FolderListener listener : listeners) {

      listener.onFolderScanned();
    }
  }

  @Override
  public void onFoldersSaved() {

    // Nothing to do.
  }

  @Override
  public void onObjectRemoved() {

    // Nothing to do.
  }
}
