package app.folders;

import java.util.Comparator;
import java.util.Date;

import app.filter.PhotoFilter;
import dates.DateFormats;
import dates.DayFilter;
import folder.FolderItem;

/**
 * Orders folders by the start of their period, newest first: the day of a DayFilter, the Date of
 * week, month and year folders, the range start of a PhotoFilter. Folders without a date go last,
 * and equal starts keep their order.
 */
public class FolderDateComparator implements Comparator<FolderItem> {

    private static Long startOf(FolderItem item) {
        Object filter = item.getFilter();
        if (filter instanceof PhotoFilter)
            return ((PhotoFilter) filter).getRange().getStart();
        if (filter instanceof Date)
            return ((Date) filter).getTime();
        if (filter instanceof DayFilter) {
            Date day = DateFormats.toDate((DayFilter) filter);
            return day == null ? null : day.getTime();
        }
        return null;
    }

    @Override
    public int compare(FolderItem a, FolderItem b) {
        Long startA = startOf(a);
        Long startB = startOf(b);
        if (startA == null)
            return startB == null ? 0 : 1;
        if (startB == null)
            return -1;
        return Long.compare(startB, startA);
    }
}
