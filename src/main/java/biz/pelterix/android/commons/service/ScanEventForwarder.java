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
  public void onProblem(final Uri uri, final String type) {

    // Nothing to do.
  }

  @Override
  public void onExistingObjectsScanStarted() {

    // Nothing to do.
  }

  @Override
  public void onObjectScanned(final boolean added) {

    // Nothing to do.
  }

  @Override
  public void onNewObjectsScanStarted() {

    for (final FolderListener listener : listeners) {

      listener.onFolderUpdated();
    }
  }

  @Override
  public void onScanStarted() {

    // Nothing to do.
  }

  @Override
  public void onObjectUnmodified() {

    // Nothing to do.
  }

  @Override
  public void onObjectFound() {

    // Nothing to do.
  }

  @Override
  public void onScanFinished() {

    for (final FolderListener listener : listeners) {

      listener.onFolderScanned();
    }
  }

  @Override
  public void onStructureScanStarted() {

    // Nothing to do.
  }

  @Override
  public void onObjectRemoved() {

    // Nothing to do.
  }
}
