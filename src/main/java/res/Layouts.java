package res;

import eu.brisario.photomap.pro.R;

/**
 * Layout ids of the file info screen.
 */
public final class Layouts {
    public static final int fileInfo = R.layout.activity_file_info;
    public static final int infoHeader = R.layout.file_info_header;
    public static final int infoRow = R.layout.file_info_row;

    private Layouts() {
    }
}
