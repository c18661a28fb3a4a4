/*
 * Shows the report of one scan run, built only from the extras of the launching intent: elapsed
 * times, item counts and the collected problem messages. Each millisecond duration is formatted as
 * hours, minutes and seconds, processed and pending totals are derived from the counts, and
 * problems are listed numbered from one. Opening the screen also dismisses the notification whose
 * id came in the extras, and the up button finishes the activity.
 */
package biz.pelterix.android.commons.service;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import res.IdRes;
import res.LayoutRes;
import res.StringIds;
import res.ThemeIds;

public class ScanDetailsActivity extends AppCompatActivity {

  @Override
  protected void onCreate(final Bundle savedInstanceState) {

    // The theme is set before super.onCreate so it applies to the views inflated below.
    setTheme(ThemeIds.theme);
    super.onCreate(savedInstanceState);
    setContentView(LayoutRes.scanDetails);

    final TextView details = findViewById(IdRes.details);

    final Intent intent = getIntent();
    final Bundle extras = intent.getExtras();

    // Milliseconds are truncated to whole seconds. For example, 3725400 ms becomes 3725 s and
    // prints as 1h:02m:05s (3725/3600=1, 125/60=2, 3725%60=5).
    final long scanTime = extras.getLong("scanTime") / 1000L;

    details.append("Total scan time: " +
                   String.format("%dh:%02dm:%02ds",
                                 scanTime / 3600L,
                                 (scanTime % 3600L) /  60L,
                                 (scanTime %   60L)));

    // Phase times are optional extras, each measured from scan start, so a line appears only for
    // phases that were reached.
    if (extras.containsKey("newObjectsScanTime")) {

      final long newScanTime = extras.getLong("newObjectsScanTime") / 1000L;

      details.append(
          "\nNew objects scanned after " +
          String.format("%dh:%02dm:%02ds",
                        newScanTime / 3600L,
                        (newScanTime % 3600L) /  60L,
                        (newScanTime %   60L)));
    }

    if (extras.containsKey("existingObjectsScanTime")) {

      final long exstScanTime = extras.getLong("existingObjectsScanTime") / 1000L;

      details.append(
          "\nExisting objects scanned after " +
          String.format("%dh:%02dm:%02ds",
                        exstScanTime / 3600L,
                        (exstScanTime % 3600L) /  60L,
                        (exstScanTime %   60L)));
    }

    if (extras.containsKey("structureScanTime")) {

      final long strScanTime = extras.getLong("structureScanTime") / 1000L;

      details.append(
          "\nStructure scanned after " +
          String.format("%dh:%02dm:%02ds",
                        strScanTime / 3600L,
                        (strScanTime % 3600L) /  60L,
                        (strScanTime %   60L)));
    }

    details.append("\n\n");

    final int found    = extras.getInt("found");
    final int removed  = extras.getInt("removed");
    final int unmodif  = extras.getInt("notModified");
    final int scanned  = extras.getInt("scanned");
    final int added    = extras.getInt("added");
    // Added is left out of the sum because the notifier counts added items within scanned. For
    // example, found 100, removed 5, unmodified 60 and scanned 20 give 85 processed and 15
    // pending.
    final int process  = removed + unmodif + scanned;
    final String items = getResources().getString(StringIds.items);

    // Each count is right-aligned in six columns so the figures line up.
    details.append("Found      " + String.format("%6d", found)         + " " + items    + "\n");
    details.append("Processed  " + String.format("%6d", process)       + " " + items    + "\n");
    details.append("Pending    " + String.format("%6d", found-process) + " " + items    + "\n\n");
    details.append("Removed    " + String.format("%6d", removed)       + " " + items    + "\n");
    details.append("Unmodified " + String.format("%6d", unmodif)       + " " + items    + "\n");
    details.append("Scanned    " + String.format("%6d", scanned)       + " " + items    + "\n");
    details.append("Added      " + String.format("%6d", added)         + " " + items    + "\n\n");

    final List<String> problems = extras.getStringArrayList("problems");

    int count = 1;

    for (String problem : problems) {

      details.append(count + ". " + problem + "\n");
      count++;
    }

    // The notifier stops collecting problems at 50, so a full list ends with an ellipsis to show
    // that more may have been dropped.
    if (problems.size() == 50) {

      details.append("...");
    }

    final NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

    // Cancels the notification that opened this screen, using the id the notifier put into the
    // extras.
    manager.cancel(extras.getInt("notificationId"));

    final ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setDisplayShowHomeEnabled(true);
    actionBar.setTitle(getResources().getString(StringIds.detailsTitle));
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {

    // The home button acts as back: the activity finishes instead of navigating to a parent.
    if (item.getItemId() == android.R.id.home) {

      finish();
      return true;
    }
    else return super.onOptionsItemSelected(item);
  }
}
