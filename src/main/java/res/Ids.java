package res;

import eu.brisario.photomap.pro.R;

/**
 * View ids of the file info screen.
 */
public final class Ids {
    public static final int infoContainer = R.id.info_container;
    public static final int headerTitle = R.id.header_title;
    public static final int rowName = R.id.row_name;
    public static final int rowValue = R.id.row_value;

    private Ids() {
    }
}
