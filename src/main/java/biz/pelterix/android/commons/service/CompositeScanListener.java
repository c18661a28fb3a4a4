package biz.pelterix.android.commons.service;

import android.net.Uri;

import drives.ScanListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Fans every scan event out to its listeners in the order they were added. The list is a plain
 * ArrayList, so listeners should be added before the scan starts delivering events.
 */
class CompositeScanListener implements ScanListener {

  List<ScanListener> listeners = new ArrayList<>();

  @Override
  public void onProblem(final Uri uri, final String type) {

    for (final ScanListener listener : listeners) {

      listener.onProblem(uri, type);
    }
  }

  @Override
  public void onExistingObjectsScanStarted() {

    for (final ScanListener listener : listeners) {

      listener.onExistingObjectsScanStarted();
    }
  }

  @Override
  public void onObjectScanned(final boolean added) {

    for (final ScanListener listener : listeners) {

      listener.onObjectScanned(added);
    }
  }

  @Override
  public void onNewObjectsScanStarted() {

    for (final ScanListener listener : listeners) {

      listener.onNewObjectsScanStarted();
    }
  }

  @Override
  public void onScanStarted() {

    for (final ScanListener listener : listeners) {

      listener.onScanStarted();
    }
  }

  @Override
  public void onObjectUnmodified() {

    for (final ScanListener listener : listeners) {

      listener.onObjectUnmodified();
    }
  }

  @Override
  public void onObjectFound() {

    for (final ScanListener listener : listeners) {

      listener.onObjectFound();
    }
  }

  @Override
  public void onScanFinished() {

    for (final ScanListener listener : listeners) {

      listener.onScanFinished();
    }
  }

  @Override
  public void onStructureScanStarted() {

    for (final ScanListener listener : listeners) {

      listener.onStructureScanStarted();
    }
  }

  @Override
  public void onObjectRemoved() {

    for (final ScanListener listener : listeners) {

      listener.onObjectRemoved();
    }
  }

  /**
   * Duplicates are not filtered; a listener added twice receives each event twice.
   */
  void addListener(final ScanListener listener) {

    listeners.add(listener);
  }
}
