/*
 * Turns scan events into one progress notification whose tap and action both open
 * ScanDetailsActivity. Counters and phase timestamps build up as events arrive, and
 * showNotification rebuilds the whole notification from them each time and packs them into the
 * intent extras. Per-item events go through notifyIfStale, which redraws at most once every two
 * seconds. Phase events (start, batch stored, parents resolved, folders saved, finish) redraw at
 * once. After onFinish the notification is cancelled if no problems were recorded; otherwise it
 * stays with a warning icon.
 */
package biz.pelterix.android.commons.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import drives.ScanListener;

import java.util.ArrayList;

import res.DrawableIds;
import res.StringIds;

class ScanNotifier implements ScanListener {

  private final Context context;
  private final int notificationId;
  private final String title;
  private final NotificationManager notificationManager;
  private final String appName;

  private boolean finished = false;
  /**
   * Phase timestamps stay null until their event arrives, and a null timestamp means its duration
   * extra is left out.
   */
  private Long startTime = null;
  private Long newObjectsScanTime = null;
  private Long existingObjectsScanTime = null;
  private Long structureScanTime = null;
  private final ArrayList<String> problems = new ArrayList<>();
  private int foundCount = 0;
  private int removedCount = 0;
  private int notModifiedCount = 0;
  private int scannedCount = 0;
  private int addedCount = 0;
  /**
   * Time of the last redraw, used by notifyIfStale for throttling; it is null until the first
   * redraw.
   */
  private Long lastNotifyTime = null;

  ScanNotifier(final Context context, final int notificationId, final String title) {

    this.context = context;
    this.notificationId = notificationId;
    this.title = title;

    notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

    // Channels exist only on API 26 and later. Creating the same channel id again does no harm, so
    // each notifier can do it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

      final NotificationChannel channel =
          new NotificationChannel(
              "DIARY", context.getResources().getString(StringIds.channelName),
              NotificationManager.IMPORTANCE_LOW);

      notificationManager.createNotificationChannel(channel);
    }

    appName = context.getString(context.getApplicationInfo().labelRes);
  }

  private void showNotification() {

    // Stamped first so the throttle window and the scanTime extra both use this redraw's time.
    lastNotifyTime = System.currentTimeMillis();

    if (finished && problems.isEmpty()) {

      notificationManager.cancel(notificationId);
    }
    else {

      final NotificationCompat.Builder builder;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        builder = new NotificationCompat.Builder(context, "DIARY");
      else
        builder = new NotificationCompat.Builder(context);

      builder.setContentTitle(appName);

      if (problems.isEmpty()) builder.setSmallIcon(DrawableIds.iconOk);
      else                    builder.setSmallIcon(DrawableIds.iconWarning);

      if (finished)
        builder.setContentText(title + " - " + context.getResources().getString(StringIds.finishedStatus));
      else
        builder.setContentText(title + " - " + context.getResources().getText(StringIds.runningStatus));

      // A finished scan shows no bar, and no found items yet gives an indeterminate bar. Otherwise
      // the bar is unmodified plus scanned out of found; for example, 40 skipped and 20 scanned of
      // 200 found shows 60/200.
      if      (finished)              builder.setProgress(0, 0, false);
      else if (foundCount == 0)       builder.setProgress(0, 0,             true);
      else                            builder.setProgress(
          foundCount, notModifiedCount + scannedCount, false);

      final Intent intent = new Intent(context, ScanDetailsActivity.class);

      // Using the title as the action makes the intents of different scans unequal, so
      // FLAG_UPDATE_CURRENT below replaces only this scan's extras.
      intent.setAction(title);
      intent.putExtra("found", foundCount);
      intent.putExtra("removed", removedCount);
      intent.putExtra("notModified", notModifiedCount);
      intent.putExtra("scanned", scannedCount);
      intent.putExtra("added", addedCount);
      intent.putExtra("notificationId", notificationId);
      intent.putStringArrayListExtra("problems", problems);

      if (startTime != null) {

        // All durations are milliseconds since onStart. The total runs up to this redraw, so it
        // keeps growing until finish.
        intent.putExtra("scanTime", lastNotifyTime - startTime);

        if (newObjectsScanTime != null) {

          intent.putExtra("newObjectsScanTime", newObjectsScanTime - startTime);
        }

        if (existingObjectsScanTime != null) {

          intent.putExtra("existingObjectsScanTime", existingObjectsScanTime - startTime);
        }

        if (structureScanTime != null) {

          intent.putExtra("structureScanTime", structureScanTime - startTime);
        }
      }

      final PendingIntent pendingIntent =
          PendingIntent.getActivity(
              context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

      builder.addAction(
          new NotificationCompat.Action.Builder(
              DrawableIds.actionIcon,
              context.getResources().getString(StringIds.detailsTitle),
              pendingIntent).build());

      builder.setContentIntent(pendingIntent).setAutoCancel(true);

      notificationManager.notify(notificationId, builder.build());
    }
  }

  private void notifyIfStale() {

    // For example, with events at 1500 ms and 2100 ms after a redraw, only the one at 2100 ms
    // redraws.
    if (lastNotifyTime == null || System.currentTimeMillis() - lastNotifyTime > 2000L) {

      showNotification();
    }
  }

  @Override
  public void onError(final Uri uri, final String type) {

    // Problems are capped at 50; later errors are dropped without a redraw.
    if (problems.size() < 50) {

      if      (uri == null || uri.getScheme() == null) problems.add(type);
      else {

        final String scheme = uri.getScheme();

        // Only these schemes get the URI put before the message; for any other scheme only the
        // type is kept.
        if (scheme.equals("file")   || scheme.equals("content") ||
            scheme.equals("ftp")    || scheme.equals("smb")) {
          problems.add(uri.toString() + " - " + type);
        }
        else {

          problems.add(type);
        }
      }

      notifyIfStale();
    }
  }

  @Override public void onItemFound() {

    foundCount++;
    notifyIfStale();
  }

  @Override public void onFinish() {

    finished = true;
    // Phase events bypass the throttle, so the final state is always drawn.
    showNotification();
  }

  @Override
  public void onObjectRemoved() {

    removedCount++;
    notifyIfStale();
  }

  @Override public void onFoldersSaved() {

    structureScanTime = System.currentTimeMillis();
    showNotification();
  }

  @Override public void onSkipped() {

    notModifiedCount++;
    notifyIfStale();
  }

  @Override public void onBatchStored() {

    existingObjectsScanTime = System.currentTimeMillis();
    showNotification();
  }

  @Override public void onParentsResolved() {

    newObjectsScanTime = System.currentTimeMillis();
    showNotification();
  }

  @Override public void onProgress(final boolean added) {

    scannedCount++;
    if (added) addedCount++;
    notifyIfStale();
  }

  @Override public void onStart() {

    startTime = System.currentTimeMillis();
    showNotification();
  }
}
