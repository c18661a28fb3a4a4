package app.filelist;

import java.util.Comparator;

import folder.FolderItem;

/**
 * Orders folders by name ignoring case, A to Z (Z to A when descending); folders without a name
 * go last. Names starting with dots, such as the ".." parent entries, sort before letters and
 * digits.
 */
public class ObjectFolderComparator implements Comparator<FolderItem> {
    private final boolean descending;

    public ObjectFolderComparator(boolean descending) {
        this.descending = descending;
    }

    @Override
    public int compare(FolderItem a, FolderItem b) {
        String nameA = a.getName();
        String nameB = b.getName();
        if (nameA == null)
            return nameB == null ? 0 : 1;
        if (nameB == null)
            return -1;
        int result = String.CASE_INSENSITIVE_ORDER.compare(nameA, nameB);
        return descending ? -result : result;
    }
}
