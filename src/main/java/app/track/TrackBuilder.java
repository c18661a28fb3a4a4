/*
 * Turns track points and stay segments into timeline and statistics data. findSegments and
 * buildTimeline walk consecutive point pairs in list order. A stay (TrackSegment2) opens when a
 * pair is under 100 m apart with an implied speed below 1 km/h, and it grows while both points of
 * each pair lie within 100 m of its center. buildTimeline also records the movements between
 * stays, using TrackStats and SummaryStats. clusterSegments groups stays whose centers lie within
 * 60 m, and hourlyMinutes and weekdayMinutes spread each group's stay time over hours of the day
 * or days of the week.
 */
package app.track;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import geo.GeoPoint;

public class TrackBuilder {

    /**
     * Returns 24 minute totals indexed by hour of day in the given time zone. Seconds are dropped
     * from both ends, so only whole minutes count.
     */
    public static float[] hourlyMinutes(TrackGroup group, TimeZone timeZone) {
        float[] array = new float[24];
        Arrays.fill(array, 0.0f);

        for (TrackSegment2 segment : group.getTracks()) {
            Calendar start = Calendar.getInstance(timeZone);
            start.setTimeInMillis(segment.getStartTime());
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);

            Calendar end = Calendar.getInstance(timeZone);
            end.setTimeInMillis(segment.getEndTime());
            end.set(Calendar.SECOND, 0);
            end.set(Calendar.MILLISECOND, 0);

            int previous = 0;
            do {
                previous = start.get(Calendar.HOUR_OF_DAY);
                int currentMinute = start.get(Calendar.MINUTE);
                // Adds the minutes left in the start hour, then jumps to the next full hour. The
                // last hour visited is over-counted here and corrected after the loop.
                array[previous] += (60 - currentMinute);
                start.set(Calendar.MINUTE, 0);
                start.add(Calendar.HOUR_OF_DAY, 1);
            } while (start.compareTo(end) <= 0);

            // Takes back the unused part of the final hour. For 9:50 to 11:20, hour 9 gets 10,
            // hour 10 gets 60, and hour 11 gets 60 minus 40, which is 20, for 90 minutes in all.
            array[previous] -= 60 - end.get(Calendar.MINUTE);
        }

        return array;
    }

    /**
     * Returns seven minute totals indexed by day of week, using the same add-then-correct scheme
     * as hourlyMinutes.
     */
    public static float[] weekdayMinutes(TrackGroup group, TimeZone timeZone) {
        float[] array = new float[7];
        Arrays.fill(array, 0.0f);

        for (TrackSegment2 segment : group.getTracks()) {
            Calendar start = Calendar.getInstance(timeZone);
            start.setTimeInMillis(segment.getStartTime());
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);

            Calendar end = Calendar.getInstance(timeZone);
            end.setTimeInMillis(segment.getEndTime());
            end.set(Calendar.SECOND, 0);
            end.set(Calendar.MILLISECOND, 0);

            int previous = 0;
            do {
                // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7, so index 0 holds Sunday.
                previous = start.get(Calendar.DAY_OF_WEEK);
                int currentHour = start.get(Calendar.HOUR_OF_DAY);
                int currentMinute = start.get(Calendar.MINUTE);
                array[previous - 1] += (24 * 60 - currentHour * 60 - currentMinute);
                start.set(Calendar.HOUR_OF_DAY, 0);
                start.set(Calendar.MINUTE, 0);
                start.add(Calendar.DAY_OF_MONTH, 1);
            } while (start.compareTo(end) <= 0);

            // For Monday 23:30 to Tuesday 00:15, Monday gets 30 minutes. Tuesday gets 1440 minus
            // 1425, which is 15, for 45 minutes in all.
            array[previous - 1] -= 24 * 60 - end.get(Calendar.HOUR_OF_DAY) * 60 - end.get(Calendar.MINUTE);
        }

        return array;
    }

    /**
     * Works greedily in input order. Each segment joins the nearest existing group whose center
     * lies within 60 m, or else starts a new group, so a different input order can give different
     * groups.
     */
    public static List<TrackGroup> clusterSegments(List<TrackSegment2> input) {
        List<TrackGroup> groups = new ArrayList<>();
        for (TrackSegment2 segment : input) {
            TrackGroup closestGroup = null;
            double closestDistance = Double.MAX_VALUE;
            for (TrackGroup group : groups) {
                // A group must pass both span checks, at most 120 m each, before its full distance
                // is measured.
                if (GeoPoint.latitudeSpanMeters(group.getCenter(), segment.getCenter()) <= 60 * 2
                        && GeoPoint.longitudeSpanMeters(group.getCenter(), segment.getCenter()) <= 60 * 2) {
                    double distance = GeoPoint.distanceMeters(
                            group.getCenter(),
                            segment.getCenter()
                    );
                    if (distance <= 60
                            && distance < closestDistance) {
                        closestGroup = group;
                        closestDistance = distance;
                    }
                }
            }
            if (closestGroup == null) {
                groups.add(new TrackGroup(segment));
            } else {
                closestGroup.addTrack(segment);
            }
        }
        return groups;
    }

    // Splits the points into alternating stays (points near a common center)
    // and movements between them
    public static List<TrackSegment> buildTimeline(List<TrackPoint> input) {
        // startTime is the start of the entry being built, stats is an open movement and segment
        // is an open stay. lastStop holds the TrackStats of the movement most recently added to
        // result, and lastStopStart holds its start, so a short stay that follows can be folded
        // back into it.
        Long startTime = null;
        TrackPoint current = null;
        GeoPoint currentPoint = null;
        TrackStats stats = null;
        TrackSegment2 segment = null;
        Long lastStopStart = null;
        TrackStats lastStop = null;

        List<TrackSegment> result = new ArrayList<>();
        List<TrackPoint> points = new ArrayList<>();

        for (TrackPoint next : input) {
            GeoPoint nextPoint = new GeoPoint(next.getLatitude(), next.getLongitude());
            // The first point only seeds current. Empty or single-point input therefore yields an
            // empty list.
            if (current == null) {
                current = next;
                currentPoint = nextPoint;
                continue;
            }

            long timeDelta = next.getTime() - current.getTime();
            if (segment != null) {
                GeoPoint segmentCenter = segment.getCenter();
                // The stay grows only while both points of the pair stay within 100 m of its
                // current center.
                if (GeoPoint.distanceMeters(segmentCenter, currentPoint) <= 100.0
                        && GeoPoint.distanceMeters(segmentCenter, nextPoint) <= 100.0
                ) {
                    segment.addPoint(nextPoint.getLatitude(), nextPoint.getLongitude(), next.getTime());
                    points.add(next);
                } else if (segment.getDuration() < 5 * 60000 && lastStop != null) {
                    // A short stay is merged back into the preceding movement
                    lastStop.addPoints(points);
                    lastStop.addSegment(current, next);
                    // The movement's SummaryStats is the last entry in result, because it was
                    // added when this stay opened. It is dropped here and added again with updated
                    // figures when the reopened movement ends.
                    result.remove(result.size() - 1);
                    points.clear();
                    startTime = lastStopStart;
                    segment = null;
                    stats = lastStop;
                } else {
                    result.add(new SimpleTrackItem(
                            startTime,
                            current.getTime(),
                            segmentCenter
                    ));
                    points.clear();
                    stats = new TrackStats(current, next);
                    startTime = current.getTime();
                    segment = null;
                    lastStop = null;
                    lastStopStart = null;
                }
            } else {
                // The open movement is taken out and put back at the end of the moving branch. A
                // pair that opens a stay therefore leaves stats null.
                TrackStats existingStats = stats;
                stats = null;

                double timeSpeed = 0;
                double distance = GeoPoint.distanceMeters(currentPoint, nextPoint);
                if (timeDelta != 0) {
                    // km/h, as in the adapter. For example, 50 m over 300000 ms is 0.6 km/h, which
                    // opens a stay. A zero time gap counts as speed 0.
                    timeSpeed = distance / timeDelta / 1000 * 3600000;
                }
                if (distance < 100.0 && timeSpeed < 1) {
                    // The movement ends at current's time, which is also when the new stay starts,
                    // so the two entries share that boundary time.
                    if (existingStats != null) {
                        result.add(new SummaryStats(
                                startTime,
                                current.getTime(),
                                existingStats.getCategory(),
                                existingStats.getDistance(),
                                existingStats.getMaxSpeed(),
                                existingStats.getAltitudeRange(),
                                existingStats.getBounds()
                        ));
                        lastStopStart = startTime;
                        lastStop = existingStats;
                    }

                    segment = new TrackSegment2(
                            currentPoint.getLatitude(),
                            currentPoint.getLongitude(),
                            nextPoint.getLatitude(),
                            nextPoint.getLongitude(),
                            current.getTime(),
                            next.getTime()
                    );
                    startTime = current.getTime();
                    points.add(current);
                    points.add(next);
                } else {
                    if (existingStats == null) {
                        existingStats = new TrackStats(current, next);
                        startTime = current.getTime();
                    } else {
                        existingStats.addSegment(current, next);
                    }
                    stats = existingStats;
                }
            }

            current = next;
            currentPoint = nextPoint;
        }

        // At most one of segment and stats is non-null here. A trailing stay is kept even when it
        // is shorter than five minutes.
        if (segment != null) {
            result.add(new SimpleTrackItem(
                    startTime,
                    current.getTime(),
                    segment.getCenter()
            ));
        }

        if (stats != null) {
            result.add(new SummaryStats(
                    startTime,
                    current.getTime(),
                    stats.getCategory(),
                    stats.getDistance(),
                    stats.getMaxSpeed(),
                    stats.getAltitudeRange(),
                    stats.getBounds()
            ));
        }

        return result;
    }

    // Groups consecutive points that stay near a common center into segments
    public static List<TrackSegment2> findSegments(List<TrackPoint> input) {
        // Unlike buildTimeline, every stay found is kept, however short, and points between stays
        // are not recorded.
        TrackPoint current = null;
        List<TrackSegment2> result = new ArrayList<>();
        TrackSegment2 segment = null;
        GeoPoint currentPoint = null;
        for (TrackPoint next : input) {
            GeoPoint nextPoint = new GeoPoint(next.getLatitude(), next.getLongitude());
            if (current != null) {
                if (segment == null) {
                    double distance = GeoPoint.distanceMeters(currentPoint, nextPoint);
                    long timeDelta = next.getTime() - current.getTime();
                    double timeSpeed = 0;
                    if (timeDelta != 0) {
                        timeSpeed = distance / timeDelta / 1000 * 3600000;
                    }
                    // The same opening test as in buildTimeline: under 100 m apart and below 1
                    // km/h.
                    if (distance < 100.0 && timeSpeed < 1) {
                        segment = new TrackSegment2(
                                currentPoint.getLatitude(),
                                currentPoint.getLongitude(),
                                nextPoint.getLatitude(),
                                nextPoint.getLongitude(),
                                current.getTime(),
                                next.getTime()
                        );
                    }
                } else {
                    GeoPoint segmentCenter = segment.getCenter();
                    if (GeoPoint.distanceMeters(segmentCenter, nextPoint) <= 100.0
                            && GeoPoint.distanceMeters(segmentCenter, currentPoint) <= 100.0
                    ) {
                        segment.addPoint(nextPoint.getLatitude(), nextPoint.getLongitude(), next.getTime());
                    } else {
                        // The pair that breaks a stay is not tested as a new stay, but its later
                        // point becomes current and can start one on the next pair.
                        result.add(segment);
                        segment = null;
                    }
                }

            }
            current = next;
            currentPoint = nextPoint;
        }
        if (segment != null) {
            result.add(segment);
        }
        return result;
    }
}
