package res;

import eu.brisario.photomap.pro.R;

/**
 * Themes of the scan details and the video player; both use the app theme.
 */
public final class ThemeIds {
    public static final int theme = R.style.AppTheme;
    public static final int videoPlayer = R.style.AppTheme;

    private ThemeIds() {
    }
}
