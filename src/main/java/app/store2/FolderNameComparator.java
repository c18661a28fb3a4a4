/*
 * Orders folders by their day filter's date string compared as text. Folders without a filter go
 * last, and two such folders compare equal.
 */
package app.store2;

import java.util.Comparator;

import folder.FolderItem;
import dates.DayFilter;

public class FolderNameComparator implements Comparator<FolderItem> {

    @Override
    public int compare(FolderItem a, FolderItem b) {
        DayFilter filterA = (DayFilter) a.getFilter();
        DayFilter filterB = (DayFilter) b.getFilter();

        if (filterA != null && filterB != null) {
            return filterA.getDateString().compareTo(filterB.getDateString());
        }
        if (filterA == null && filterB != null) {
            return 1;
        }
        // Reached only when a filter is null: with both null the result is 0, and with only B null
        // it is -1.
        return (filterA == null || filterB != null) ? 0 : -1;
    }
}
