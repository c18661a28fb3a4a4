/*
 * Keeps GPS track points in binary files, one per UTC day named "yyyy-MM-dd.phm", in a private
 * "logs" directory, and answers range, distance and segment queries from them. Every file access
 * goes through FileLocks keyed by file name: exclusive for appends and rewrites, shared for reads.
 * Distances per time range are cached in a map that background threads persist to distances.map;
 * segment summaries are cached in memory. saveRecords and removeRecords clear both caches. Live
 * points enter through enqueue, which parks them in a pending list when the day file is busy, and
 * flushPending drains that list later.
 */
package app.track;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import gpx.GpxWriter;
import kml.KmlWriter;
import lock.FileLocks;
import app.time.TimeRange;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

public class DistanceStore {

    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed store.
     */
    private static volatile DistanceStore instance = null;

    private final FileLocks<String> fileLocks = new FileLocks<>();
    private final File logDir;
    private final SimpleDateFormat dayFormat;
    /**
     * Distance cache guarded by locking the map itself. A value can be null, meaning the range
     * held no points, and that null is returned as a cache hit.
     */
    private final Map<TimeRange, Double> distances = new HashMap<>();
    /**
     * Counts save requests not yet snapshotted. Its monitor also serialises every read and write
     * of distances.map.
     */
    private final AtomicInteger pendingSaves = new AtomicInteger();
    /**
     * Points whose immediate append found the day file locked; flushPending retries them.
     */
    private final List<TrackPoint> pendingRecords = new LinkedList<>();
    /**
     * Segments in time order. The last one may still be growing, so getSummaries recomputes it on
     * each call.
     */
    private final List<TrackSegment2> summaries = new ArrayList<>();

    /**
     * The "clearDistances" flag defaults to true. On first construction it is cleared and a save
     * of the still-empty map is scheduled, replacing any cached distances on disk.
     */
    private DistanceStore(Context context) {
        logDir = context.getDir("logs", Context.MODE_PRIVATE);
        dayFormat = createDayFormat();
        SharedPreferences geoPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (geoPrefs.getBoolean("clearDistances", true)) {
            geoPrefs.edit().putBoolean("clearDistances", false).apply();
            saveDistances();
        }
        loadDistances();
    }
    /**
     * Non-blocking append: when tryLock fails it returns false so the caller can queue the point.
     * Each failure path releases the lock before rethrowing.
     */
    private boolean appendRecord(TrackPoint trackPoint) throws IOException {
        File day = fileFor(trackPoint.getTime());
        if (!fileLocks.tryLock(day.getName()))
            return false;
        DataOutputStream dataOutputStream;
        try{
            dataOutputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(day, true)));
        }catch(FileNotFoundException e){
            fileLocks.unlock(day.getName());
            throw e;
        }
        try {
            trackPoint.writeTo(dataOutputStream);
        } catch (IOException ex) {
            fileLocks.unlock(day.getName());
            throw ex;
        }
        try { dataOutputStream.close(); } catch (IOException ioex) { /* ignore */ }
        fileLocks.unlock(day.getName());
        return true;
    }

    /**
     * Rewrites one day file sorted by time with one point per timestamp. The HashSet drops exactly
     * equal copies, and shouldReplace picks among different points sharing a time. A missing file
     * counts as empty. Output goes to a ".tmp" file locked after the day file, the same order
     * removeRecords uses, and then replaces the original.
     */
    private void compactFile(final File file) throws IOException {
        try {
            fileLocks.lock(file.getName());
        } catch (InterruptedException ex) {
            throw new IOException(ex);
        }
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        } catch (FileNotFoundException ignored) {
        }
        Set<TrackPoint> set = new HashSet<>();
        if (dataInputStream != null)
            try {
                for (; ; )
                    set.add(new TrackPoint(dataInputStream));
            } catch (EOFException e) {
                try { dataInputStream.close(); } catch (IOException ioex) { /* ignore */ }
            } catch (IOException ex) {
                try { dataInputStream.close(); } catch (IOException ioex) { /* ignore */ }
                fileLocks.unlock(file.getName());
                throw ex;
            }
        List<TrackPoint> records = new ArrayList<>(set);
        set.clear();
        Collections.sort(records, new TimeComparator());
        // Starts empty because the set was just cleared.
        List<TrackPoint> uniques = new ArrayList<>(set);
        TrackPoint curr = null;
        // curr holds the best point seen for the current timestamp and is emitted when the time
        // changes. Example: 10 s with accuracy 5, then 10 s with accuracy 3, then 20 s. The second
        // point replaces the first; reaching 20 s emits the accuracy-3 point; the final check
        // emits the 20 s point.
        for (TrackPoint p : records) {
            if (curr != null) {
                if (p.getTime() == curr.getTime()) {
                    if (!shouldReplace(p, curr))
                        continue;
                } else
                    uniques.add(curr);
            }
            curr = p;
        }
        if (curr != null)
            uniques.add(curr);
        File tmpFile = new File(logDir, file.getName() + ".tmp");
        try {
            fileLocks.lock(tmpFile.getName());
        } catch (InterruptedException ex) {
            fileLocks.unlock(file.getName());
            throw new IOException(ex);
        }
        DataOutputStream out;
        try{
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmpFile)));
        }catch(FileNotFoundException e){
            fileLocks.unlock(tmpFile.getName());
            fileLocks.unlock(file.getName());
            throw e;
        }
        for (TrackPoint p : uniques)
            try {
                p.writeTo(out);
            } catch (IOException ex) {
                fileLocks.unlock(tmpFile.getName());
                fileLocks.unlock(file.getName());
                throw ex;
            }
        try { out.close(); } catch (IOException ex) {
            fileLocks.unlock(tmpFile.getName());
            fileLocks.unlock(file.getName());
            throw ex;
        }
        // The original is deleted and the temp file renamed over it while both locks are held, so
        // no reader sees the intermediate state.
        file.delete();
        tmpFile.renameTo(file);
        fileLocks.unlock(tmpFile.getName());
        fileLocks.unlock(file.getName());
    }
    /**
     * Called after stored points change. The persisted distance map is emptied, and summaries are
     * dropped so the next getSummaries rebuilds from the oldest record.
     */
    private void clearCaches() {
        synchronized (distances) {
            distances.clear();
            saveDistances();
        }
        synchronized(summaries) {
            summaries.clear();
        }
    }

    /**
     * UTC makes day files split at UTC midnight whatever the device time zone. Locale.US keeps the
     * digits ASCII in file names.
     */
    private SimpleDateFormat createDayFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
    /**
     * Only the application context is kept, so the singleton does not hold on to the caller's
     * context.
     */
    public static DistanceStore getInstance(Context context) {
        if (instance == null)
            synchronized (DistanceStore.class) {
                if (instance == null)
                    instance = new DistanceStore(context.getApplicationContext());
            }
        return instance;
    }

    /**
     * @return the log file holding the records of the day of the given time
     */
    private File fileFor(long date) {
        return new File(logDir, fileNameFor(date));
    }

    private String fileNameFor(long date) {
        // SimpleDateFormat keeps mutable state, so the shared instance is used only while
        // synchronized on it.
        synchronized (dayFormat) {
            return dayFormat.format(new Date(date)) + ".phm";
        }
    }
    /**
     * The smaller accuracy value wins. A point with accuracy beats one without. On a tie, or when
     * neither has accuracy, the point carrying more of altitude, bearing and speed wins, and a tie
     * there keeps the existing point. Example: equal accuracy, replacement with altitude and speed
     * (2) against existing with altitude only (1) gives true.
     */
    private static boolean shouldReplace(TrackPoint replacement, TrackPoint existing) {
        if (replacement.getAccuracy() != null && existing.getAccuracy() != null) {
            int compare = Float.compare(replacement.getAccuracy(), existing.getAccuracy());
            if (compare < 0)
                return true;
            if (compare > 0)
                return false;
        }else if (replacement.getAccuracy() != null)
            return true;
        else if (existing.getAccuracy() != null)
            return false;

        int replacementInfo = 0;
        if (replacement.getAltitude() != null)
            replacementInfo++;
        if (replacement.getBearing() != null)
            replacementInfo++;
        if (replacement.getSpeed() != null)
            replacementInfo++;

        int existingInfo = 0;
        if (existing.getAltitude() != null)
            existingInfo++;
        if (existing.getBearing() != null)
            existingInfo++;
        if (existing.getSpeed() != null)
            existingInfo++;
        return replacementInfo > existingInfo;
    }
    /**
     * Loads the persisted map on a background thread, under the file monitor so it never overlaps
     * a save. Any read or deserialisation failure leaves the cache unchanged. putAll merges, so
     * file entries overwrite entries for the same range computed in the meantime.
     */
    private void loadDistances() {
        final Thread thread = new Thread() {
            @Override
            public void run() {
                Map<TimeRange, Double> map;
                synchronized (pendingSaves) {
                    try (ObjectInputStream objectInputStream = new ObjectInputStream(new FileInputStream(new File(logDir, "distances.map")))) {
                        map = (Map<TimeRange, Double>) objectInputStream.readObject();
                    } catch (IOException | ClassNotFoundException ignored) {
                        map = null;
                    }
                }
                if (map != null)
                    synchronized (distances) {
                        distances.putAll(map);
                    }
            }
        };
        thread.start();
    }

    /**
     * Reads points until EOFException ends the stream; any other IOException propagates. The
     * result is sorted by time.
     */
    private static List<TrackPoint> readRecords(DataInputStream dataInputStream) throws IOException {
        List<TrackPoint> list = new ArrayList<>();
        for (; ; )
            try {
                list.add(new TrackPoint(dataInputStream));
            } catch (EOFException e) {
                break;
            }
        Collections.sort(list, new TimeComparator());
        return list;
    }
    /**
     * Shared lock, so several readers can scan the same day at once. A missing file yields an
     * empty list.
     */
    private List<TrackPoint> readFile(File file) throws IOException {
        List<TrackPoint> list = null;
        try {
            fileLocks.lockShared(file.getName());
        } catch (InterruptedException ex) {
            throw new IOException(ex);
        }
        DataInputStream dataInputStream = null;
        try{
            dataInputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        }catch(FileNotFoundException ignored){

        }
        if (dataInputStream != null) {
            try {
                list = readRecords(dataInputStream);
            } catch (IOException ex) {
                fileLocks.unlockShared(file.getName());
                throw ex;
            } finally {
                try {
                    dataInputStream.close();
                } catch (IOException ioex) { /* ignore */ }
            }
        }
        fileLocks.unlockShared(file.getName());
        return list == null ? new ArrayList<TrackPoint>() : list;
    }

    /**
     * Coalesces saves: only the request that raises the counter from 0 starts a thread, and later
     * calls just increment it. The thread resets the counter while holding the map lock it
     * snapshots under, so any change after the snapshot starts a new thread. Example: three calls
     * before the snapshot give counts 1, 2, 3, one thread, and one snapshot containing all three
     * changes.
     */
    private void saveDistances() {
        if (pendingSaves.incrementAndGet() > 1)
            return;
        final Thread thread = new Thread() {
            @Override
            public void run() {
                HashMap<TimeRange, Double> clone;
                synchronized (distances) {
                    clone = new HashMap<>(distances);
                    pendingSaves.set(0);
                }
                // The write is serialised on the file monitor so two save threads, or a save and a
                // load, never interleave; write errors are ignored.
                synchronized (pendingSaves) {
                    try (ObjectOutputStream objectOutputStream = new ObjectOutputStream(new FileOutputStream(new File(logDir, "distances.map")))) {
                        objectOutputStream.writeObject(clone);
                    } catch (IOException ignored) {
                    }
                }
            }
        };
        thread.start();
    }
    /**
     * Appends under an exclusive lock without deduplicating; compactFile merges duplicates
     * afterwards.
     */
    private void writeRecords(File file, List<TrackPoint> list) throws IOException {
        try {
            fileLocks.lock(file.getName());
        } catch (InterruptedException ex) {
            throw new IOException(ex);
        }
        DataOutputStream dataOutputStream;
        try{
            dataOutputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file, true)));
        }catch(FileNotFoundException e) {
            fileLocks.unlock(file.getName());
            throw e;
        }
        try {
            for (TrackPoint p : list)
                p.writeTo(dataOutputStream);
        } catch (IOException ex) {
            fileLocks.unlock(file.getName());
            throw ex;
        }
        try { dataOutputStream.close(); } catch (IOException ioex) { /* ignore */ }
        fileLocks.unlock(file.getName());
    }
    /**
     * Points appended now are removed, and points whose file is still locked stay queued. Points
     * that fail with an IOException are removed and lost. File I/O runs while the queue lock is
     * held.
     */
    void flushPending() {
        synchronized (pendingRecords) {
            if (pendingRecords.isEmpty())
                return;
            for (Iterator<TrackPoint> iterator = pendingRecords.iterator(); iterator.hasNext(); ) {
                TrackPoint p = iterator.next();
                try {
                    if (appendRecord(p))
                        iterator.remove();
                } catch (IOException ex) {
                    iterator.remove();
                } // drop the update
            }
        }
    }
    /**
     * A point queued here is written after later points, so readers rely on the time sort in
     * readRecords and readRange. An IOException from the append propagates and the point is not
     * queued.
     */
    void enqueue(TrackPoint trackPoint) throws IOException {
        if (!appendRecord(trackPoint))
            synchronized(pendingRecords) {
                pendingRecords.add(trackPoint);
            }
    }

    /**
     * Saves a given list of TrackPoints to the storage
     */
    public void saveRecords(List<TrackPoint> list, boolean compact) throws IOException {
        // A local formatter avoids contending on dayFormat. Example: points at 23:59 and 00:01 UTC
        // go to two different day files.
        SimpleDateFormat fmt = createDayFormat();
        Map<String, List<TrackPoint>> tmp = new HashMap<>();
        for (TrackPoint p : list) {
            String key = fmt.format(new Date(p.getTime())) + ".phm";
            List<TrackPoint> daily = tmp.get(key);
            if (daily == null) {
                daily = new ArrayList<>();
                tmp.put(key, daily);
            }
            daily.add(p);
        }
        for (Map.Entry<String, List<TrackPoint>> entry : tmp.entrySet())
            writeRecords(new File(logDir, entry.getKey()), entry.getValue());
        // Only day files touched by this batch are compacted.
        if (compact) {
            for (String day : tmp.keySet())
                compactFile(new File(logDir, day));
        }
        clearCaches();
    }

    /**
     * Name order of "yyyy-MM-dd" files is chronological, so the output is time-ordered by day and
     * can be read back by importRecords. Unreadable files are skipped.
     */
    public void exportBinary(DataOutputStream dataOutputStream) throws IOException {
        File[] files = logDir.listFiles((dir, name) -> name.endsWith(".phm"));
        if (files == null)
            return;
        Arrays.sort(files);
        for (File f : files) {
            List<TrackPoint> list;
            try { list = readFile(f); } catch (IOException ignored) { continue; }
            for (TrackPoint p : list)
                p.writeTo(dataOutputStream);
        }
    }
    /**
     * Returns null for an inverted range or when no points fall in it. A cached entry whose range
     * ends in the future is evicted and recomputed.
     */
    public Double getDistance(long start, long end) throws IOException {
        if (start > end)
            return null;
        TimeRange range = new TimeRange(start, end);
        synchronized (distances) {
            if (distances.containsKey(range)) {
                Double result = distances.get(range);
                if (range.getEnd() > System.currentTimeMillis()) {
                    distances.remove(range);
                    saveDistances();
                }else
                    return result;
            }
        }
        // Ranges are cached only once they ended more than an hour (3600000 ms) ago. For example,
        // a range ending 30 minutes ago is recomputed on every call.
        Double total = null;
        List<TrackPoint> list = readRange(start, end);
        if (!list.isEmpty())
            total = TrackPoint.totalDistanceMeters(list);
        //cache range with end time more than one hour ago
        if (range.getEnd() < System.currentTimeMillis() - 3600000L)
            synchronized (distances) {
                distances.put(range, total);
                saveDistances();
            }
        return total;
    }
    /**
     * Writes all stored points as GPX: one track and one segment, in day order. Unreadable files
     * are skipped. Closing the writer also closes the given stream.
     */
    public void exportReport(OutputStream stream) {
        File[] files = logDir.listFiles((dir, name) -> name.endsWith(".phm"));
        if (files == null)
            return;
        Arrays.sort(files);
        PrintWriter writer = new PrintWriter(stream);
        GpxWriter gpxWriter = new GpxWriter();
        gpxWriter.setWriter(writer);
        gpxWriter.writeHeader();
        gpxWriter.writeTrackStart();
        gpxWriter.writeSegmentStart();
        for (File f : files) {
            List<TrackPoint> trackPoints;
            try {
                trackPoints = readFile(f); } catch (IOException ignored) { continue; }
            for (TrackPoint p : trackPoints)
                gpxWriter.writePoint(p);
        }
        gpxWriter.writeSegmentEnd();
        gpxWriter.writeTrackEnd();
        gpxWriter.writeGpxEnd();
        writer.close();
    }

    /**
     * Exports all stored records through the KML writer
     */
    public void exportSummary(OutputStream stream, String title, String description) {
        // Same walk as exportReport, but writes a KML track headed by the given title and
        // description, through a buffered writer.
        File[] files = logDir.listFiles((dir, name) -> name.endsWith(".phm"));
        if (files == null)
            return;
        Arrays.sort(files);
        PrintWriter writer = new PrintWriter(new BufferedOutputStream(stream));
        KmlWriter kmlWriter = new KmlWriter();
        kmlWriter.setWriter(writer);
        kmlWriter.writeHeader(title, description);
        kmlWriter.startTrack();
        for (File f : files) {
            List<TrackPoint> list;
            try { list = readFile(f); } catch (IOException ignored) { continue; }
            for (TrackPoint p : list)
                kmlWriter.writePoint(p);
        }
        kmlWriter.endTrack();
        kmlWriter.endDocument();
        writer.close();
    }

    /**
     * Incremental: with an empty cache it starts from the oldest record. Otherwise it drops the
     * last cached segment, which may still be growing, and re-reads from that segment's start time
     * to now. The caller gets a copy, so the cache cannot be modified from outside.
     */
    public List<TrackSegment2> getSummaries() throws IOException {
        synchronized (summaries) {
            long time;
            if (summaries.isEmpty()) {
                Long lastTime = findOldestTime();
                if (lastTime == null)
                    return Collections.emptyList();
                time = lastTime;
            } else {
                TrackSegment2 last = summaries.remove(summaries.size() - 1);
                time = last.getStartTime();
            }
            List<TrackPoint> added = readRange(time, System.currentTimeMillis());
            summaries.addAll(TrackBuilder.findSegments(added));
            return new ArrayList<>(summaries);
        }
    }
    /**
     * Finds a date for the oldest record
     *
     * @return UTC timestamp or null if there are no records
     */
    public Long findOldestTime() {
        // The first non-empty file in name order is the oldest day. readFile sorts that day's
        // points, so index 0 holds its earliest time.
        File[] files = logDir.listFiles((dir, name) -> name.endsWith(".phm"));
        if (files == null)
            return null;
        Arrays.sort(files);
        for (File f : files) {
            List<TrackPoint> list;
            try {
                list = readFile(f);
            } catch (IOException ignored) {
                continue;
            }
            if (!list.isEmpty())
                return list.get(0).getTime();
        }
        return null;
    }


    /**
     * Walks day files from start's UTC day to end's UTC day in 24-hour steps. Each file is read
     * under a shared lock and kept to points with start <= time <= end; missing days are skipped.
     * UTC has no daylight-saving shifts, so each step moves the day label by exactly one. Example:
     * a start late on one day and an end early two days later read three files.
     */
    public List<TrackPoint> readRange(long start, long end) throws IOException {
        List<TrackPoint> list = new ArrayList<>();
        if (start > end)
            return list;
        long time = start;
        for (; ; ) {
            File file = fileFor(time);
            try {
                fileLocks.lockShared(file.getName());
            } catch (InterruptedException ex) {
                throw new IOException(ex);
            }
            DataInputStream dataInputStream = null;
            try {
                dataInputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            } catch (FileNotFoundException ignored) {
            }
            if (dataInputStream != null)
                try {
                    for (; ; ) {
                        TrackPoint p = new TrackPoint(dataInputStream);
                        if (p.getTime() >= start && p.getTime() <= end)
                            list.add(p);
                    }
                } catch (EOFException e) {
                    try { dataInputStream.close(); } catch (IOException ioex) { /* ignore */ }
                } catch (IOException ex) {
                    try { dataInputStream.close(); } catch (IOException ioex) { /* ignore */ }
                    fileLocks.unlockShared(file.getName());
                    throw ex;
                }
            fileLocks.unlockShared(file.getName());
            synchronized (dayFormat) {
                if (!dayFormat.format(new Date(time)).equals(dayFormat.format(new Date(end)))) {
                    time += 86400000L;
                    continue;
                }
            }
            Collections.sort(list, new TimeComparator());
            return list;
        }
    }

    /**
     * Removes records from storage
     *
     * @param records list of records to remove
     */
    public void removeRecords(Collection<TrackPoint> records) throws IOException {
        // The set tracks points still to be removed. Scanning a day file removes all of that day's
        // points found there from the set, so later points of the same day are skipped and that
        // file is rewritten once.
        Set<TrackPoint> set = new HashSet<>(records);
        List<TrackPoint> list;
        for (TrackPoint p : records) {
            if (!set.contains(p))
                continue;
            File day = fileFor(p.getTime());
            try {
                fileLocks.lock(day.getName());
            } catch (InterruptedException ex) {
                throw new IOException(ex);
            }
            DataInputStream dataInputStream = null;
            try {
                dataInputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(day)));
            } catch (FileNotFoundException ignored) {
            }
            list = new ArrayList<>();
            if (dataInputStream != null)
                try {
                    for (; ; ) {
                        TrackPoint q = new TrackPoint(dataInputStream);
                        // set.remove succeeds only for the first stored copy of an equal point, so
                        // a second identical copy in the file is kept.
                        if (!set.remove(q))
                            list.add(q);
                    }
                } catch (EOFException e) {
                    try { dataInputStream.close(); } catch (IOException ioex) { /* ignore */ }
                } catch (IOException ex) {
                    try { dataInputStream.close(); } catch (IOException ioex) { /* ignore */ }
                    fileLocks.unlock(day.getName());
                    throw ex;
                }
            Collections.sort(list, new TimeComparator());
            // Same temp-file replacement as compactFile, locking the day file before its ".tmp"
            // file.
            File tmpFile = new File(logDir, day.getName() + ".tmp");
            try {
                fileLocks.lock(tmpFile.getName());
            } catch (InterruptedException ex) {
                fileLocks.unlock(day.getName());
                throw new IOException(ex);
            }
            DataOutputStream out;
            try{
                out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmpFile)));
            }catch(FileNotFoundException e) {
                fileLocks.unlock(tmpFile.getName());
                fileLocks.unlock(day.getName());
                throw e;
            }
            for (TrackPoint q : list)
                try {
                    q.writeTo(out);
                } catch (IOException ex) {
                    fileLocks.unlock(tmpFile.getName());
                    fileLocks.unlock(day.getName());
                    throw ex;
                }
            try { out.close(); } catch (IOException ex) {
                fileLocks.unlock(tmpFile.getName());
                fileLocks.unlock(day.getName());
                throw ex;
            }
            day.delete();
            tmpFile.renameTo(day);
            fileLocks.unlock(tmpFile.getName());
            fileLocks.unlock(day.getName());
        }
        clearCaches();
    }
    /**
     * Reads the whole stream first, then saves with compaction, so imported points merge with
     * existing ones per timestamp.
     */
    public void importRecords(DataInputStream dataInputStream) throws IOException {
        saveRecords(readRecords(dataInputStream), true);
    }
}
