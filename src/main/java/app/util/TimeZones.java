/*
 * Works out a single time zone for each calendar day, and for each trip, from where the user's
 * located media and recorded track points lie. detectTimeZones shows a progress notification, then
 * groups media by date and track points by local day into sets of zones found with TimeZoneLookup.
 * It merges both maps, keeps only days with exactly one zone and stores those in the object store.
 * It then gives each trip whose track points fall in exactly one zone that zone in the trip
 * database. The name helpers are separate and produce long and short zone labels for display.
 */
package app.util;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.nodes.Account;
import cursor.MediaCursor;
import eu.brisario.photomap.trips.Trip;
import eu.brisario.photomap.trips.TripDatabase;
import app.filters.MarkerOverlay;
import filter.FilteredMediaCursor;
import dates.DateFormats;
import geo.TimeZoneLookup;
import records.FileRecord;
import app.storage.DatedFlagEntry;
import app.storage.DatedFlaggedEntry;
import app.store2.ObjectStore;
import app.track.DistanceStore;
import app.track.TrackPoint;

import eu.brisario.photomap.pro.R;


import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class TimeZones {
    /**
     * This zone is passed to the MarkerOverlay that limits media to the span from since to now.
     */
    private static final TimeZone GMT_MINUS_12 = TimeZone.getTimeZone("Etc/GMT-12");

    /**
     * Collects distinct zone IDs first, skipping points the lookup reports as "unknown", so each
     * ID yields one TimeZone and the set size counts distinct zones. An empty list gives an empty
     * set.
     */
    private static Set<TimeZone> collectZonesForPlaces(List<TrackPoint> places) {
        Set<TimeZone> zones = new HashSet<>();

        Set<String> zoneIds = new HashSet<>();
        for (TrackPoint place : places) {
            String id = TimeZoneLookup.getZoneId((float) place.getLatitude(), (float) place.getLongitude());
            if (!id.equals("unknown")) {
                zoneIds.add(id);
            }
        }
        for (String id : zoneIds) {
            TimeZone timeZone = TimeZone.getTimeZone(id);
            zones.add(timeZone);
        }
        return zones;
    }

    /**
     * Reads the cursor from its current position to the end; the caller closes it. Dates are
     * formatted in UTC, so a photo's day key is its UTC day, not its local day.
     */
    private static Map<String, Set<TimeZone>> zonesByDate(MediaCursor cursor) {
        DateFormat isoDateFormat = DateFormats.getIsoDateFormat(TimeZone.getTimeZone("UTC"));
        Map<String, Set<TimeZone>> result = new HashMap<>();
        Map<String, TimeZone> timeZoneMap = new HashMap<>();
        while (cursor.moveToNext()) {
            String timezoneId = TimeZoneLookup.getZoneId(cursor.getLatitude().floatValue(), cursor.getLongitude().floatValue());
            // Rows outside any known zone are skipped before their record is read.
            if (timezoneId.equals("unknown")) continue;
            String dateTaken = null;
            FileRecord entry = cursor.getFileRecord();
            if (entry instanceof DatedFlaggedEntry) {
                DatedFlaggedEntry datedEntry = (DatedFlaggedEntry) entry;
                if (datedEntry.getTimestamp() != null) {
                    dateTaken = isoDateFormat.format(datedEntry.getTimestamp());
                }
            } else if (entry instanceof DatedFlagEntry) {
                DatedFlagEntry datedEntry = (DatedFlagEntry) entry;
                if (datedEntry.getTimestamp() != null) {
                    dateTaken = isoDateFormat.format(datedEntry.getTimestamp());
                }
            }
            // Only the two dated record types with a non-null timestamp give a date; any other row
            // adds nothing.
            if (dateTaken == null) {
                continue;
            }
            Set<TimeZone> timeZones = result.get(dateTaken);
            if (timeZones == null) {
                timeZones = new HashSet<>(4);
                result.put(dateTaken, timeZones);
            }
            // One TimeZone instance is kept per ID, so repeated rows in one zone add the same
            // object to a day's set.
            TimeZone timeZone = timeZoneMap.get(timezoneId);
            if (timeZone == null) {
                timeZone = TimeZone.getTimeZone(timezoneId);
                timeZoneMap.put(timezoneId, timeZone);
            }
            timeZones.add(timeZone);
        }
        return result;
    }

    /**
     * Unlike zonesByDate, each point's day is formatted in the zone where the point lies. Example:
     * a point at 23:30 UTC inside a UTC+2 zone is 01:30 local and counts toward the following day.
     */
    private static Map<String, Set<TimeZone>> zonesByDay(List<TrackPoint> places) {
        Map<String, Set<TimeZone>> result = new HashMap<>();
        Map<String, TimeZone> timeZoneMap = new HashMap<>();
        Map<String, DateFormat> dateFormats = new HashMap<>();
        for (TrackPoint place : places) {
            String timezoneId = TimeZoneLookup.getZoneId((float) place.getLatitude(), (float) place.getLongitude());
            if (timezoneId.equals("unknown")) continue;
            TimeZone timeZone = timeZoneMap.get(timezoneId);
            if (timeZone == null) {
                timeZone = TimeZone.getTimeZone(timezoneId);
                timeZoneMap.put(timezoneId, timeZone);
            }
            DateFormat isoDateFormat = dateFormats.get(timezoneId);
            if (isoDateFormat == null) {
                isoDateFormat = DateFormats.getIsoDateFormat(timeZone);
                dateFormats.put(timezoneId, isoDateFormat);
            }
            String dayString = isoDateFormat.format(new Date(place.getTime()));
            Set<TimeZone> timeZones = result.get(dayString);
            if (timeZones == null) {
                timeZones = new HashSet<>(4);
                result.put(dayString, timeZones);
            }
            timeZones.add(timeZone);
        }
        return result;
    }

    /**
     * Days seen in two or more zones, such as a day spent crossing a zone border, are dropped and
     * receive no stored zone.
     */
    private static Map<String, TimeZone> singleZoneByDay(Map<String, Set<TimeZone>> daysZones) {
        Map<String, TimeZone> result = new HashMap<>();
        for (Map.Entry<String, Set<TimeZone>> entry : daysZones.entrySet()) {
            if (entry.getValue().size() == 1) {
                result.put(entry.getKey(), entry.getValue().iterator().next());
            }
        }
        return result;
    }

    /**
     * Returns the long standard-time name. When the zone observes daylight time and the two names
     * differ, "/" and the daylight name are appended.
     */
    public static String getDisplayNameWithDst(TimeZone timeZone) {
        String stdName = timeZone.getDisplayName(false, TimeZone.LONG);
        String dstName = null;
        if (timeZone.useDaylightTime()) {
            dstName = timeZone.getDisplayName(true, TimeZone.LONG);
        }
        if (dstName != null && !stdName.equals(dstName)) {
            stdName = stdName + "/" + dstName;
        }
        return stdName;
    }

    public static String getShortZoneName(TimeZone timeZone) {
        String stdName = timeZone.getDisplayName(false, TimeZone.SHORT);
        // Trims offset-style names, so "GMT+01:00" becomes "GMT+01" and then "GMT+1". Names
        // without these patterns pass through unchanged.
        stdName = stdName.replace(":00", "").replace("+0", "+").replace("-0", "-");
        String dstName = null;
        if (timeZone.useDaylightTime()) {
            dstName = timeZone.getDisplayName(true, TimeZone.SHORT);
            dstName = dstName.replace(":00", "").replace("+0", "+").replace("-0", "-");
            // The daylight part also loses its "GMT" prefix, so GMT+01:00 with GMT+02:00 reads
            // "GMT+1/+2".
            dstName = dstName.replace("GMT", "");
        }
        if (dstName != null && !stdName.equals(dstName)) {
            stdName = stdName + "/" + dstName;
        }
        return stdName;
    }

    /**
     * Picks the daylight or standard short name by whether the zone is in daylight time at the
     * given date. The name is trimmed as in getShortZoneName, but "GMT" is not removed.
     */
    public static String getZoneNameAt(TimeZone zone, Date date) {
        String name = zone.getDisplayName(zone.inDaylightTime(date), TimeZone.SHORT);
        return name.replace(":00", "").replace("+0", "+").replace("-0", "-");
    }

    private static void showDetectionError(Context context, IOException e) {
        Toast.makeText(context, "Error detecting time zones. " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Builds a new map with copied sets, so the input maps' sets are never changed, and keys
     * present in both get the union. Example: a {d1:{Berlin}} and b {d1:{London}, d2:{Paris}} give
     * {d1:{Berlin, London}, d2:{Paris}}, and singleZoneByDay then keeps only d2.
     */
    private static Map<String, Set<TimeZone>> mergeZones(Map<String, Set<TimeZone>> a, Map<String, Set<TimeZone>> b) {
        Map<String, Set<TimeZone>> result = new HashMap<>();
        for (Map.Entry<String, Set<TimeZone>> entry : a.entrySet()) {
            result.put(entry.getKey(), new HashSet<>(entry.getValue()));
        }
        for (Map.Entry<String, Set<TimeZone>> entry : b.entrySet()) {
            if (result.containsKey(entry.getKey())) {
                result.get(entry.getKey()).addAll(entry.getValue());
            } else {
                result.put(entry.getKey(), new HashSet<>(entry.getValue()));
            }
        }
        return result;
    }

    public static void detectTimeZones(Activity context, Account account, DistanceStore distanceStore, Long since) {
        String title = context.getResources().getString(R.string.title_time_zones);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, title)
                .setContentTitle(title)
                .setContentText(context.getResources().getString(R.string.message_scanning))
                .setSmallIcon(R.drawable.notification_refresh)
                .setPriority(NotificationCompat.PRIORITY_LOW);
        // API level O and later need a notification channel before notifying, and the channel ID
        // is the same title string passed to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(title, title, NotificationManager.IMPORTANCE_LOW);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // The same ID is cancelled at the end of this method, which removes the progress
        // notification once detection finishes.
        notificationManager.notify(3360802, builder.build());
        ObjectStore objectStore = ObjectStore.getInstance(context);
        Map<String, Set<TimeZone>> dateZones;
        {
            MediaCursor cursor;
            // Without since, all located media are used; with it, media are filtered to the span
            // from since to now.
            if (since == null) {
                cursor = objectStore.queryNodeLocated(account);
            } else {
                cursor = new FilteredMediaCursor(objectStore.queryNodeLocated(account).getWrappedCursor(), new MarkerOverlay(since, System.currentTimeMillis(), GMT_MINUS_12));
            }
            dateZones = zonesByDate(cursor);
            cursor.close();
        }
        Map<String, Set<TimeZone>> placeZones = null;
        if (since == null) {
            // Without since, track points are read from the oldest stored time. If that is null
            // too, only media dates are used.
            since = distanceStore.findOldestTime();
        }
        if (since != null) {
            try {
                long start = since;
                long end = new Date().getTime();
                List<TrackPoint> places = distanceStore.readRange(start, end);
                placeZones = zonesByDay(places);
            } catch (IOException e) {
                // A read failure is reported on the UI thread and leaves placeZones null, so
                // detection continues with the media dates alone.
                context.runOnUiThread(() -> showDetectionError(context, e));
            }
        }
        Map<String, TimeZone> dateTimeZones;
        if (placeZones != null) {
            dateTimeZones = singleZoneByDay(mergeZones(dateZones, placeZones));
        } else {
            dateTimeZones = singleZoneByDay(dateZones);
        }
        for (Map.Entry<String, TimeZone> dateTimeZone : dateTimeZones.entrySet()) {
            objectStore.storeTimezone(dateTimeZone.getKey(), dateTimeZone.getValue().getID());
        }
        ObjectStore.release();
        TripDatabase tripDatabase = TripDatabase.getInstance(context);
        // Each trip is checked against the track points in its date range. A read failure skips
        // that trip silently, and a trip whose points span no zone or several zones is not
        // updated.
        for (Trip trip : tripDatabase.getTrips()) {
            long start = trip.getDateRange().getStart();
            long end = trip.getDateRange().getEnd();
            List<TrackPoint> places;
            try {
                places = distanceStore.readRange(start, end);
            } catch (IOException ignored) {
                continue;
            }
            Set<TimeZone> timeZones = collectZonesForPlaces(places);
            if (timeZones.size() == 1) {
                TimeZone timeZone = timeZones.iterator().next();
                tripDatabase.updateTimeZone(start, end, timeZone.getID());
            }
        }
        TripDatabase.release();
        notificationManager.cancel(3360802);
    }
}
