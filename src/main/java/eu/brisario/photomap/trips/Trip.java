/*
 * Holds one trip's texts, its time range in epoch milliseconds and an optional zone id as a
 * serializable value, so it can travel in intents and saved state. Every field but the new-trip
 * flag is final, so an edit creates a new instance.
 */
package eu.brisario.photomap.trips;

import app.time.TimeRange;

import java.io.Serializable;

public class Trip implements Serializable {

    private final String title;
    private final String shortDescr;
    private final String longDescr;
    private final long startMillis;
    private final long endMillis;
    private final String timeZoneId;
    /**
     * True only for trips made by the range-only constructor.
     */
    private boolean unsaved;

    Trip(String title, String shortDescr, String longDescr, long startMillis, long endMillis, String timeZoneId) {
        this.title = title;
        this.shortDescr = shortDescr;
        this.longDescr = longDescr;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.timeZoneId = timeZoneId;
        this.unsaved = false;
    }

    public String getLongDescr() {
        return longDescr;
    }

    public String getShortDescr() {
        return shortDescr;
    }

    public TimeRange getDateRange() {
        return new TimeRange(startMillis, endMillis);
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public String getTitle() {
        return title;
    }

    public boolean isNew() {
        return unsaved;
    }

    /**
     * Creates a not-yet-stored trip with empty texts for the given range; a null zone id makes
     * TripActivity fall back to the preferred zone.
     */
    Trip(long startMillis, long endMillis, String timeZoneId) {
        this.title = "";
        this.shortDescr = "";
        this.longDescr = "";
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.timeZoneId = timeZoneId;
        this.unsaved = true;
    }
}
