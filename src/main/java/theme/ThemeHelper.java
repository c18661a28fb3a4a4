package theme;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import eu.brisario.photomap.pro.R;

/**
 * Gives every screen the app theme and its translucent action bar background.
 */
public final class ThemeHelper {

    /**
     * Shown until a screen has applied the theme: black at half opacity.
     */
    private static final int DEFAULT_ACTION_BAR_COLOR = 0x80000000;

    private static volatile Resources resources = null;

    private ThemeHelper() {
    }

    /**
     * Sets the app theme. Must be called before super.onCreate, so that the views are inflated
     * with it.
     */
    public static void applyTheme(Activity activity) {
        // Screens on the platform Activity (backup import, logging settings) need a platform theme.
        activity.setTheme(activity instanceof AppCompatActivity ? R.style.AppTheme : R.style.AppTheme_Platform);
        resources = activity.getApplicationContext().getResources();
    }

    /**
     * A new drawable of the translucent action bar colour, for screens whose action bar lies over
     * their content (map, gallery, grids).
     */
    public static Drawable getActionBarBackground() {
        Resources res = resources;
        int color = res == null ? DEFAULT_ACTION_BAR_COLOR
                : ResourcesCompat.getColor(res, R.color.transparent_action_bar, null);
        return new ColorDrawable(color);
    }
}
