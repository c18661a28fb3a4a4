package display;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;
import android.view.Window;

/**
 * Converts density-independent pixels to pixels of the current display, and hides or shows the
 * system bars.
 */
public class DisplayUtils {

    public static float dipToPxFloat(Resources res, float dip) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, res.getDisplayMetrics());
    }

    public static int dipToPx(Resources res, float dip) {
        return Math.round(dipToPxFloat(res, dip));
    }

    public static int dpToPx(Resources res, float dp) {
        return dipToPx(res, dp);
    }

    /**
     * Space in pixels kept between the content fitted into a map and the map's edges: 48 dp, or
     * 32 dp when the display is turned to landscape.
     *
     * @param rotation the display rotation, a Surface.ROTATION_* value (Display.getRotation())
     */
    public static int getMapPadding(Resources res, int rotation) {
        boolean landscape = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        return dipToPx(res, landscape ? 32 : 48);
    }

    /**
     * Hides the navigation bar, and the status bar if asked, until the user swipes from an edge.
     * The layout stays as it was with the bars shown, so the content does not jump.
     */
    @SuppressWarnings("deprecation")
    public static void hideSystemUi(Window window, boolean hideStatusBar) {
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
        if (hideStatusBar) {
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        window.getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Shows the system bars again, keeping the layout that hideSystemUi used.
     */
    @SuppressWarnings("deprecation")
    public static void showSystemUi(Window window) {
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
}
