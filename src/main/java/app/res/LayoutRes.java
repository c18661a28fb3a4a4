package app.res;

import eu.brisario.photomap.pro.R;

/**
 * Layout ids of the folder and media list rows.
 */
public final class LayoutRes {
    public static final int fileListItem = R.layout.file_list_item;
    public static final int storageItem = R.layout.storage_item;
    public static final int gridItem = R.layout.grid_item;
    public static final int detailItem = R.layout.detail_item;

    private LayoutRes() {
    }
}
