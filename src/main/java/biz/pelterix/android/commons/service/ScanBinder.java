/*
 * Binder that gives bound clients the scanner object it was built with, through getScanner.
 */
package biz.pelterix.android.commons.service;

import android.os.Binder;

import app.logging.ActivityLogger;

public class ScanBinder extends Binder {

  private final ActivityLogger scanner;

  ScanBinder(final ActivityLogger scanner) {

    this.scanner = scanner;
  }

  public ActivityLogger getScanner() {

    return scanner;
  }
}
