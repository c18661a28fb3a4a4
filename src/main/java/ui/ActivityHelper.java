package ui;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/**
 * Prepares the window of a screen that draws behind the system bars and takes the room they
 * cover from the window insets. Must be called before super.onCreate.
 */
public final class ActivityHelper {

    private ActivityHelper() {
    }

    /**
     * @param behindStatusBar     lay the content out behind a translucent status bar
     * @param behindNavigationBar lay the content out behind a translucent navigation bar
     */
    public static void apply(Activity activity, boolean behindStatusBar, boolean behindNavigationBar) {
        Window window = activity.getWindow();
        if (behindStatusBar) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (behindNavigationBar) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }
}
