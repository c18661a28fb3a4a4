/*
 * Groups media objects into week folders on a background thread. Producers call enqueue and then
 * finish. run drains the queue, keys each entry by week-year and week number, creates one folder
 * per key the first time it appears, and records the entry under that key. getFolders waits for
 * run to end, then adds each folder's objects in date order and returns the folders. The maps are
 * written only by the run thread and read only after the latch opens.
 */
package app.store2;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.filelist.ObjectFolder;
import folder.FolderItem;
import media.MediaObject;
import org.joda.time.DateTimeZone;
import org.joda.time.IllegalInstantException;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class WeekFolderCreator implements Runnable {
  /**
   * Unbounded queue. Any entry whose file is null ends run, so enqueue must never be given a null
   * object.
   */
  private final BlockingQueue<DayQueueEntry> queue = new LinkedBlockingQueue<>();
  private final Map<String, ObjectFolder> folders = new HashMap<>();
  private final Map<String, List<DayQueueEntry>> folderItems = new HashMap<>();
  private final CountDownLatch ready = new CountDownLatch(1);
  /**
   * Either a Joda formatter or a SimpleDateFormat, chosen by platform level. Every use branches on
   * the type.
   */
  private final Object keyFormat;
  private final Object weekFormat;
  private final DateFormat dayFormat;
  private final DateFormat dateFormat;
  final static Comparator<DayQueueEntry> ORDER = (o1, o2) -> compareByDate(o1, o2);
  private static final DayQueueEntry STOP_SIGNAL = new DayQueueEntry(null, null, false);

  public WeekFolderCreator(Context context, TimeZone timeZone) {
    // Below Android N the key uses Joda, where xxxx is the week-based year and ww the week. From N
    // on, SimpleDateFormat's YYYY gives the same week-based year.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      keyFormat = DateTimeFormat.forPattern("xxxxww").withZone(DateTimeZone.forTimeZone(timeZone));
      weekFormat = DateTimeFormat.forPattern("ww").withZone(DateTimeZone.forTimeZone(timeZone));
      dayFormat = new SimpleDateFormat("EE");
      dayFormat.setTimeZone(timeZone);
      dateFormat = android.text.format.DateFormat.getDateFormat(context);
      dateFormat.setTimeZone(timeZone);
    }
    else {
      keyFormat = new SimpleDateFormat("YYYYww");
      ((SimpleDateFormat) keyFormat).setTimeZone(timeZone);
      weekFormat = new SimpleDateFormat("ww");
      ((SimpleDateFormat) weekFormat).setTimeZone(timeZone);
      dayFormat = new SimpleDateFormat("EE");
      dayFormat.setTimeZone(timeZone);
      dateFormat = android.text.format.DateFormat.getDateFormat(context);
      dateFormat.setTimeZone(timeZone);
    }
  }

  /**
   * A date in week 3 of week-year Y, for example, gives Y followed by 03.
   */
  private String formatKey(Date date) {
    if (keyFormat instanceof DateTimeFormatter)
      return ((DateTimeFormatter) (keyFormat)).print(date.getTime());
    else
      return (((DateFormat) keyFormat).format(date));
  }

  /**
   * The label is the parsed key date and its weekday name, followed by the original date's week
   * number in parentheses.
   */
  private String formatLabel(Date date, Date date2) {
    String week;
    if (weekFormat instanceof DateTimeFormatter)
      week = ((DateTimeFormatter) (weekFormat)).print(date.getTime());
    else
      week = ((DateFormat) weekFormat).format(date);

    return (dateFormat.format(date2) + " " + dayFormat.format(date2) + " (" + week + ")");
  }

  private static int compareByDate(DayQueueEntry o1, DayQueueEntry o2) {
    return o1.date.compareTo(o2.date);
  }

  /**
   * Turns a key back into a Date inside that week, so every date of one week shares the same
   * folder time.
   */
  private Date parseKey(String dayId) throws ParseException {
    if (keyFormat instanceof DateTimeFormatter)
      return new Date(((DateTimeFormatter) this.keyFormat).parseMillis(dayId));
    else
      return ((DateFormat) keyFormat).parse(dayId);
  }

  void enqueue(MediaObject cf, Date dateTime, boolean flagged) {
    queue.add(new DayQueueEntry(cf, dateTime, flagged));
  }

  /**
   * Builds a single folder for one date outside the queue, with the key, time and label that run
   * would give it. Returns null if the key cannot be parsed.
   */
  public FolderItem createFolder(Date dateTime) {
    String folderKey = formatKey(dateTime);
    Date time;
    try {
      time = parseKey(folderKey);
    }
    catch (ParseException | IllegalInstantException e) {
      Log.d("WeekFolderCreator", "Error parsing date of object.", e);
      return null;
    }

    return new ObjectFolder(15, time, formatLabel(dateTime, time), 0, 0, null);
  }

  void finish() {
    queue.add(STOP_SIGNAL);
  }

  /**
   * Blocks until run has ended. On interrupt it restores the flag and returns an empty list.
   * Objects are added only here, after sorting by date, so each call adds them again.
   */
  List<FolderItem> getFolders() {
    try {
      ready.await();
    }
    catch (InterruptedException ignore) {
      Thread.currentThread().interrupt();
      return new ArrayList<>();
    }

    for (Map.Entry<String, List<DayQueueEntry>> entry : folderItems.entrySet()) {
      ObjectFolder folder = folders.get(entry.getKey());
      Collections.sort(entry.getValue(), ORDER);
      for (DayQueueEntry item : entry.getValue()) {
        folder.addObject(item.file);
      }
    }

    return new ArrayList<>(folders.values());
  }

  void start() {
    new Thread(this, "WeekFolderCreator").start();
  }

  @Override
  public void run() {
    while (true) {
      DayQueueEntry entry;
      try {
        // Polls every 20 ms, and an empty poll just loops, so the thread keeps waking until the
        // stop entry arrives.
        entry = queue.poll(20, TimeUnit.MILLISECONDS);
        if (entry == null)
          continue;
        if (entry.file == null)
          break;
      }
      catch (InterruptedException ignore) {
        break;
      }

      String folderKey = formatKey(entry.date);
      ObjectFolder folder = folders.get(folderKey);
      if (folder == null) {
        Date time;
        try {
          time = parseKey(folderKey);
        }
        catch (ParseException | IllegalInstantException e) {
          Log.d("WeekFolderCreator", "Error parsing date of object.", e);
          // An entry with an unparsable key is skipped and joins no folder.
          continue;
        }
        folder = new ObjectFolder(15, time, formatLabel(entry.date, time), 0, 0, null);
        folders.put(folderKey, folder);
        folderItems.put(folderKey, new ArrayList<>());
      }
      // The object is only recorded here; getFolders adds it to the folder after sorting.
      folder.addLocated(entry.flagged);
      folderItems.get(folderKey).add(entry);
    }

    // Opens the latch for getFolders. An interrupt also leads here, leaving any later entries
    // unprocessed.
    ready.countDown();
  }
}
