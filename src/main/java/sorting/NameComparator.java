package sorting;

import java.util.Locale;

import cursor.MediaCursor;

/**
 * Orders rows by the title in their description (the file name given when the object was
 * stored), ignoring case; A to Z when ascending.
 */
public class NameComparator extends RowComparator<String> {

    public NameComparator(boolean ascending) {
        super(ascending);
    }

    @Override
    protected String keyOf(MediaCursor row) {
        String title = row.getTitle();
        return title == null ? null : title.toLowerCase(Locale.ROOT);
    }
}
