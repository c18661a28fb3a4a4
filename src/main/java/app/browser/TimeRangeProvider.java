/*
 * Looks up time ranges by position and type, across a span, and by index.
 */
package app.browser;

import app.time.TimeRange;

import java.util.List;

public interface TimeRangeProvider {
    TimeRange rangeAt(int position, int itemType);

    List<TimeRange> rangesBetween(int from, int to);

    int indexOf(TimeRange range);
}
