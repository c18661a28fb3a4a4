/*
 * Groups media objects into one folder per calendar year on a background thread, following the
 * same enqueue, finish and getFolders protocol as the week grouping. run consumes entries until
 * the entry with a null file arrives, creating a folder keyed by year the first time that year
 * appears. getFolders waits on the latch, then adds each folder's objects in date order.
 */
package app.store2;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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

public class YearFolderCreator implements Runnable {
  private final BlockingQueue<DayQueueEntry> queue = new LinkedBlockingQueue<>();
  private final Map<Integer, ObjectFolder> folders = new HashMap<>();
  private final Map<Integer, List<DayQueueEntry>> folderItems = new HashMap<>();
  private final CountDownLatch ready = new CountDownLatch(1);
  /**
   * getYear mutates this shared Calendar on every call.
   */
  private final Calendar calendar;
  private final DateFormat yearFormat;
  private final DateFormat labelFormat;

  final static Comparator<DayQueueEntry> ORDER = (o1, o2) -> compareByDate(o1, o2);
  private static final DayQueueEntry STOP_SIGNAL = new DayQueueEntry(null, null, false);

  public YearFolderCreator(TimeZone timeZone) {
    calendar = Calendar.getInstance(timeZone);
    yearFormat = new SimpleDateFormat("yyyy");
    yearFormat.setTimeZone(timeZone);
    // The label uses the same yyyy format, so a folder's label is its four-digit year.
    labelFormat = yearFormat;
  }

  private int getYear(Date date) {
    calendar.setTime(date);
    return calendar.get(Calendar.YEAR);
  }

  private static int compareByDate(DayQueueEntry o1, DayQueueEntry o2) {
    return o1.date.compareTo(o2.date);
  }

  void enqueue(MediaObject cf, Date dateTime, boolean flagged) {
    queue.add(new DayQueueEntry(cf, dateTime, flagged));
  }

  public FolderItem createFolder(Date dateTime) {
    Date time;
    try {
      // Parsing a bare year gives midnight on the first of January of that year in the given zone,
      // which becomes the folder's time.
      time = yearFormat.parse(Integer.toString(getYear(dateTime)));
    }
    catch (ParseException e) {
      Log.d("YearFolderCreator", "Error parsing date of object.", e);
      return null;
    }

    return new ObjectFolder(17, time, labelFormat.format(dateTime), 0, 0, null);
  }

  void finish() {
    queue.add(STOP_SIGNAL);
  }

  /**
   * Blocks on the latch and returns an empty list if interrupted. Objects are added in date order,
   * and a repeated call adds them again.
   */
  List<FolderItem> getFolders() {
    try {
      ready.await();
    }
    catch (InterruptedException ignore) {
      Thread.currentThread().interrupt();
      return new ArrayList<>();
    }

    for (Map.Entry<Integer, List<DayQueueEntry>> entry : folderItems.entrySet()) {
      ObjectFolder folder = folders.get(entry.getKey());
      Collections.sort(entry.getValue(), ORDER);
      for (DayQueueEntry item : entry.getValue()) {
        folder.addObject(item.file);
      }
    }
    
    return new ArrayList<>(folders.values());
  }

  void start() {
    new Thread(this, "YearFolderCreator").start();
  }

  @Override
  public void run() {
    while (true) {
      DayQueueEntry entry;
      try {
        entry = queue.poll(20, TimeUnit.MILLISECONDS);
        if (entry == null)
          continue;
        if (entry.file == null)
          break;
      }
      catch (InterruptedException ignore) {
        break;
      }

      // Keyed by the year number in the zone, so every date whose year is Y goes to folder Y.
      Integer folderKey = getYear(entry.date);
      ObjectFolder folder = folders.get(folderKey);
      if (folder == null) {
        Date time;
        try {
          time = yearFormat.parse(Integer.toString(folderKey));
        }
        catch (ParseException e) {
          Log.d("YearFolderCreator", "Error parsing date of object.", e);
          // An entry whose year string fails to parse is skipped.
          continue;
        }
        folder = new ObjectFolder(17, time, labelFormat.format(entry.date), 0, 0, null);
        folders.put(folderKey, folder);
        folderItems.put(folderKey, new ArrayList<>());
      }
      folder.addLocated(entry.flagged);
      folderItems.get(folderKey).add(entry);
    }

    ready.countDown();
  }
}
