/*
 * Fans each scan event out to a list of listeners, so one scan run can drive several observers at
 * once. Listeners are registered with addListener before the composite is handed to a scanner.
 * Each callback then passes its arguments on to every registered listener, in the order they were
 * added.
 */
package biz.pelterix.android.commons.service;

import android.net.Uri;

import drives.ScanListener;

import java.util.ArrayList;
import java.util.List;

class CompositeScanListener implements ScanListener {

  /**
   * Package-visible and unsynchronized. An exception thrown by one listener leaves the loop and
   * stops delivery to the listeners after it.
   */
  List<ScanListener> listeners = new ArrayList<>();

  @Override
  public void onError(final Uri uri, final String type) {

    for (final ScanListener listener : listeners) {

      listener.onError(uri, type);
    }
  }

  @Override
  public void onBatchStored() {

    for (final ScanListener listener : listeners) {

      listener.onBatchStored();
    }
  }

  @Override
  public void onProgress(final boolean added) {

    for (final ScanListener listener : listeners) {

      listener.onProgress(added);
    }
  }

  @Override
  public void onParentsResolved() {

    for (final ScanListener listener : listeners) {

      listener.onParentsResolved();
    }
  }

  @Override
  public void onStart() {

    for (final ScanListener listener : listeners) {

      listener.onStart();
    }
  }

  @Override
  public void onSkipped() {

    for (final ScanListener listener : listeners) {

      listener.onSkipped();
    }
  }

  @Override
  public void onItemFound() {

    for (final ScanListener listener : listeners) {

      listener.onItemFound();
    }
  }

  @Override
  public void onFinish() {

    for (final ScanListener listener : listeners) {

      listener.onFinish();
    }
  }

  @Override
  public void onFoldersSaved() {

    for (final ScanListener listener : listeners) {

      listener.onFoldersSaved();
    }
  }

  @Override
  public void onObjectRemoved() {

    for (final ScanListener listener : listeners) {

      listener.onObjectRemoved();
    }
  }

  /**
   * Duplicates are not filtered, so a listener added twice receives each event twice.
   */
  void addListener(final ScanListener listener) {

    listeners.add(listener);
  }
}
