/*
 * Groups media objects into per-day folders on a background thread. Callers enqueue objects, then
 * call stop, and buildFolders blocks until the worker has taken the stop marker. The constructor
 * turns a map of day strings to zone ids into a lookup by day and a set of whole-day time ranges,
 * one per listed day. Flagged objects are placed by their UTC day string and that day's listed
 * zone. Other objects go into every zone whose range holds their instant, or into the default zone
 * when none does. buildFolders turns each (zone, day) group into a date-sorted folder and marks
 * default-zone folders whose day also appears in another zone as duplicates.
 */
package app.store2;

import android.content.Context;


import app.browser.DocumentBrowser;
import app.filelist.ObjectFolder;
import app.storage.DateConverter;
import folder.FolderItem;
import dates.DateFormats;
import dates.DayFilter;
import media.MediaObject;
import app.time.TimeRange;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DayFolderCreator implements Runnable {

    private static final Comparator<DayQueueEntry> BY_DATE = DayFolderCreator::compareDates;
    // Sentinel that ends the worker loop.
    private static final GroupKey STOP_MARKER = new GroupKey(null, null, false, false);

    /**
     * Unbounded, so enqueue never blocks; only the worker thread takes from it.
     */
    private final BlockingQueue<GroupKey> queue = new LinkedBlockingQueue<>();
    /**
     * Filled only by the worker. buildFolders reads it after the latch, whose countDown
     * happens-before await returns, so the worker's writes are visible.
     */
    private final Map<DayFilter, List<DayQueueEntry>> itemsByKey = new HashMap<>();

    /**
     * Each range spans one listed day in its zone, from its first millisecond to one millisecond
     * before the next day starts, both ends inclusive.
     */
    private final Map<TimeRange, TimeZone> zoneRanges = new HashMap<>();
    /**
     * Keyed by the day strings given to the constructor, including ones that fail to parse.
     */
    private final Map<String, TimeZone> zoneByName = new HashMap<>();
    private final TimeZone defaultZone;

    /**
     * Counted down when the worker takes an entry with no file; buildFolders waits on it.
     */
    private final CountDownLatch ready = new CountDownLatch(1);
    private final Context context;

    DayFolderCreator(Context context, Map<String, String> zoneNames, TimeZone defaultZone) {
        this.context = context;
        this.defaultZone = defaultZone;

        Map<String, TimeZone> byZoneId = new HashMap<>();
        for (Map.Entry<String, String> e : zoneNames.entrySet()) {
            String day = e.getKey();
            String zoneId = e.getValue();
            // Zones are cached per id, so days that share an id share one TimeZone instance.
            TimeZone zone = byZoneId.get(zoneId);
            if (zone == null) {
                zone = TimeZone.getTimeZone(zoneId);
                byZoneId.put(zoneId, zone);
            }
            // Stored before parsing, so an unparseable day still maps to its zone for flagged
            // lookups but gets no range.
            zoneByName.put(day, zone);
            DateFormat format = DateFormats.forZone(zone);
            Date date;
            try {
                date = format.parse(day);
            } catch (ParseException e2) {
                continue;
            }
            // The range covers the whole day in that zone.
            Calendar calendar = GregorianCalendar.getInstance(zone);
            calendar.setTime(date);
            // Adding a calendar day rather than 24 hours keeps the range correct on days whose
            // length changes for daylight saving.
            calendar.add(Calendar.DATE, 1);
            // End is inclusive: a day starting at 0 whose next day starts at 86,400,000 gets the
            // range 0 to 86,399,999.
            zoneRanges.put(new TimeRange(date.getTime(), calendar.getTimeInMillis() - 1), zone);
        }
    }

    /**
     * Appends to the list for the (zone, day) key and creates the list on first use; the same
     * object added twice is kept twice.
     */
    private void addItem(TimeZone zone, String dayString, MediaObject obj, Date converted, boolean flagged) {
        DayFilter key = new DayFilter(zone, dayString);
        List<DayQueueEntry> entries = itemsByKey.get(key);
        if (entries == null) {
            entries = new ArrayList<>();
            itemsByKey.put(key, entries);
        }
        entries.add(new DayQueueEntry(obj, converted, flagged));
    }

    private String folderName(DayFilter key) {
        TimeZone zone = key.getZone();
        Date date;
        try {
            DateFormat dateFormat = DateFormats.forZone(zone);
            date = dateFormat.parse(key.getDateString());
        } catch (ParseException e) {
            // An unparseable day gives an empty folder name instead of failing the build.
            return "";
        }
        return DocumentBrowser.formatDateWithDay(context, date, zone);
    }

    private static int compareRangeEnds(TimeRange a, TimeRange b) {
        // Arguments are swapped, so sorting puts the latest end first.
        return Long.compare(b.getEnd(), a.getEnd());
    }

    private static int compareDates(DayQueueEntry a, DayQueueEntry b) {
        return a.date.compareTo(b.date);
    }

    /**
     * Entries are handled in queue order by the worker, so stop must come after the last enqueue.
     */
    void enqueue(MediaObject obj, Date date, boolean flagged, boolean selected) {
        queue.add(new GroupKey(obj, date, flagged, selected));
    }

    void stop() {
        queue.add(STOP_MARKER);
    }

    /**
     * Blocks until the worker stops. If interrupted, it restores the flag and returns an empty
     * list.
     */
    List<FolderItem> buildFolders() {
        try {
            ready.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Collections.emptyList();
        }

        List<FolderItem> folders = new ArrayList<>(itemsByKey.size());
        Set<String> flaggedDays = new HashSet<>();

        for (Map.Entry<DayFilter, List<DayQueueEntry>> e : itemsByKey.entrySet()) {
            DayFilter key = e.getKey();
            // Days that appear under a non-default zone are remembered for the duplicate pass
            // below.
            if (!defaultZone.equals(key.getZone())) {
                flaggedDays.add(key.getDateString());
            }
            ObjectFolder folder = new ObjectFolder(14, key, folderName(key), 0, 0, null);
            // Items are added in ascending date order, and each item's flag is passed to
            // addLocated before the item itself is added.
            Collections.sort(e.getValue(), BY_DATE);
            for (DayQueueEntry entry : e.getValue()) {
                folder.addLocated(entry.flagged);
                folder.addItem(entry.file);
            }
            folders.add(folder);
        }

        // This second pass needs every day collected first: day D under a listed zone and D under
        // the default zone makes the default-zone folder a duplicate.
        for (FolderItem folder : folders) {
            DayFilter key = (DayFilter) folder.getFilter();
            if (defaultZone.equals(key.getZone())
                    && flaggedDays.contains(key.getDateString())) {
                folder.setDuplicate(true);
            }
        }
        // Order follows the HashMap and is not sorted.
        return folders;
    }

    /**
     * Must be called, or buildFolders never returns.
     */
    void start() {
        new Thread(this, "DayFolderCreator").start();
    }

    @Override
    public void run() {
        DateFormat utcFormat = DateFormats.forZone(TimeZone.getTimeZone("UTC"));
        DateFormat defaultFormat = DateFormats.forZone(defaultZone);
        Set<TimeZone> zones = new HashSet<>(4);
        List<TimeRange> ranges = new ArrayList<>(zoneRanges.keySet());
        Collections.sort(ranges, (a, b) -> compareRangeEnds(a, b));

        while (true) {
            GroupKey entry;
            try {
                do {
                    // The short timed poll repeats until an entry arrives, so it waits in the same
                    // way as take.
                    entry = queue.poll(20, TimeUnit.MILLISECONDS);
                } while (entry == null);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }

            // An entry with no file, such as the stop marker, ends the loop and releases
            // buildFolders.
            if (entry.file == null) {
                ready.countDown();
                break;
            }

            if (entry.flagged) {
                // The UTC day string is matched against the listed day strings to find its zone.
                String dayString = utcFormat.format(entry.date);
                TimeZone zone = zoneByName.get(dayString);
                if (zone == null) {
                    zone = defaultZone;
                }
                // A flagged object goes into exactly one folder, with its date converted to that
                // zone. Its selected value becomes the entry's flag.
                addItem(zone, dayString, entry.file,
                        DateConverter.convertToZone(entry.date, zone), entry.selected);
            } else {
                long millis = entry.date.getTime();
                // Ranges are sorted by descending end.
                for (TimeRange range : ranges) {
                    // Once the instant is past a range's end, it is past every later range too.
                    // With ends 300, 200, 100 and an instant of 250, the first range is checked
                    // and the second breaks the loop.
                    if (millis > range.getEnd()) {
                        break;
                    }
                    if (millis >= range.getStart()) {
                        zones.add(zoneRanges.get(range));
                    }
                }
                if (zones.isEmpty()) {
                    addItem(defaultZone, defaultFormat.format(entry.date), entry.file, entry.date, entry.selected);
                } else {
                    // An instant inside several listed days' ranges is added once per matching
                    // zone, under that zone's day string.
                    for (TimeZone zone : zones) {
                        DateFormat format = DateFormats.forZone(zone);
                        addItem(zone, format.format(entry.date), entry.file, entry.date, entry.selected);
                    }
                    // The set is reused across entries, so it is emptied after each.
                    zones.clear();
                }
            }
        }
    }
}
