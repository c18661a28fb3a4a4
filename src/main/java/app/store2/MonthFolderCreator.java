/*
 * Groups media objects into calendar-month folders for one time zone on a background thread.
 * Callers enqueue objects and then call stop. The worker creates a folder on the first object of
 * each month, applies each object's flag through addLocated, and keeps the objects in a per-month
 * list. collectFolders waits for the worker to finish, adds each month's objects to its folder in
 * ascending date order, and returns the folders. createFolder builds a single month folder for a
 * date without using the queue.
 */
package app.store2;

import android.util.Log;

import app.filelist.ObjectFolder;
import folder.FolderItem;
import media.MediaObject;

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

public class MonthFolderCreator implements Runnable {

    static final Comparator<DayQueueEntry> BY_DATE = MonthFolderCreator::compareDates;
    // Sentinel that ends the worker loop.
    private static final DayQueueEntry STOP_MARKER = new DayQueueEntry(null, null, false);

    private final BlockingQueue<DayQueueEntry> queue = new LinkedBlockingQueue<>();
    /**
     * Both maps use the same YearMonth keys and get an entry together when a month is first seen.
     */
    private final Map<YearMonth, ObjectFolder> foldersByMonth = new HashMap<>();
    private final Map<YearMonth, List<DayQueueEntry>> itemsByMonth = new HashMap<>();

    private final CountDownLatch ready = new CountDownLatch(1);
    /**
     * The calendar and both formats use the constructor's zone, so month boundaries follow that
     * zone.
     */
    private final Calendar calendar;
    private final DateFormat monthFormat;
    private final DateFormat labelFormat;

    public MonthFolderCreator(TimeZone zone) {
        calendar = Calendar.getInstance(zone);

        monthFormat = new SimpleDateFormat("yyyyMM");
        monthFormat.setTimeZone(zone);

        // The month name follows the default locale.
        labelFormat = new SimpleDateFormat("MMMM yyyy");
        labelFormat.setTimeZone(zone);
    }

    private YearMonth monthOf(Date date) {
        calendar.setTime(date);
        // Calendar.MONTH is zero-based, so January gives 0; the key only needs this to be
        // consistent.
        return new YearMonth(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
    }

    private static int compareDates(DayQueueEntry a, DayQueueEntry b) {
        return a.date.compareTo(b.date);
    }

    void enqueue(MediaObject obj, Date date, boolean flagged) {
        queue.add(new DayQueueEntry(obj, date, flagged));
    }

    public FolderItem createFolder(Date date) {
        Date monthDate;
        try {
            // Formatting to year and month and parsing back gives the first instant of the month
            // in this zone, which becomes the folder's date.
            String monthString = monthFormat.format(date);
            monthDate = monthFormat.parse(monthString);
        } catch (ParseException e) {
            Log.d("MonthFolderCreator", "Error parsing date of object.", e);
            return null;
        }
        return new ObjectFolder(16, monthDate,
                labelFormat.format(date), 0, 0, null);
    }

    void stop() {
        queue.add(STOP_MARKER);
    }

    /**
     * Waits until the worker has stopped, after taking the stop marker or being interrupted.
     */
    List<FolderItem> collectFolders() {
        try {
            // On interrupt the flag is restored and no folders are returned.
            ready.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new ArrayList<>();
        }

        for (Map.Entry<YearMonth, List<DayQueueEntry>> e : itemsByMonth.entrySet()) {
            ObjectFolder folder = foldersByMonth.get(e.getKey());
            // Sorting runs after the worker is done, so items are added in ascending date order.
            Collections.sort(e.getValue(), BY_DATE);
            for (DayQueueEntry entry : e.getValue()) {
                folder.addItem(entry.file);
            }
        }
        // Order follows the HashMap, not the calendar.
        return new ArrayList<>(foldersByMonth.values());
    }

    void start() {
        new Thread(this, "MonthFolderCreator").start();
    }

    @Override
    public void run() {
        while (true) {
            DayQueueEntry entry;
            try {
                do {
                    entry = queue.poll(20, TimeUnit.MILLISECONDS);
                } while (entry == null);
            } catch (InterruptedException e) {
                // An interrupt ends the loop but still reaches the countDown below, so
                // collectFolders returns whatever was grouped so far.
                break;
            }

            // An entry with no file, such as the stop marker, ends the loop.
            if (entry.file == null) {
                break;
            }

            YearMonth key = monthOf(entry.date);
            ObjectFolder folder = foldersByMonth.get(key);
            if (folder == null) {
                Date monthDate;
                try {
                    String monthString = monthFormat.format(entry.date);
                    monthDate = monthFormat.parse(monthString);
                } catch (ParseException e) {
                    Log.d("MonthFolderCreator", "Error parsing date of object.", e);
                    // The entry is dropped and no folder is stored, so the next entry of that
                    // month tries again.
                    continue;
                }
                folder = new ObjectFolder(16, monthDate,
                        labelFormat.format(entry.date), 0, 0, null);
                foldersByMonth.put(key, folder);
                itemsByMonth.put(key, new ArrayList<>());
            }

            // The flag is applied at once, while the items wait to be sorted in collectFolders.
            folder.addLocated(entry.flagged);
            itemsByMonth.get(key).add(entry);
        }
        ready.countDown();
    }

    /**
     * Key for one month; two keys are equal when both year and zero-based month match.
     */
    private class YearMonth {
        final int year;
        final int month;

        YearMonth(int year, int month) {
            this.year = year;
            this.month = month;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other == null || getClass() != other.getClass()) return false;

            YearMonth that = (YearMonth) other;
            if (year != that.year) return false;
            return month == that.month;
        }

        @Override
        public int hashCode() {
            // For example, year 10 and month 3 give 313.
            return year * 31 + month;
        }
    }
}
