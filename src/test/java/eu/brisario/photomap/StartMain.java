/*
 * Renders MainActivity as one JUnit test whose inputs are system properties, drawing the whole
 * window into a bitmap and walking its views for text.
 */
package eu.brisario.photomap;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import eu.brisario.photomap.pro.R;

import java.io.FileOutputStream;
import java.io.PrintWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host of the README's start command: launches MainActivity in Robolectric with the action given
 * by -Daction (none for the launcher's start), opens the drawer with -Ddrawer=true, and writes the
 * screen to -Dout (a PNG) and its visible texts beside it (.txt).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartMain {

    @Test
    public void start() throws Exception {
        // Without -Daction the intent carries ACTION_MAIN, the launcher's action.
        Intent intent = new Intent(System.getProperty("action", Intent.ACTION_MAIN));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().visible().get();
        // Boolean.getBoolean reads the system property, so only "true" opens the drawer; false
        // skips its animation.
        if (Boolean.getBoolean("drawer"))
            ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        View root = activity.getWindow().getDecorView();
        // 1233 by 2673 pixels is 411 by 891 dp at the xxhdpi factor of 3, matching the configured
        // qualifiers.
        root.measure(View.MeasureSpec.makeMeasureSpec(1233, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2673, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1233, 2673);
        Bitmap bitmap = Bitmap.createBitmap(1233, 2673, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String out = System.getProperty("out", "target/screen.png");
        try (FileOutputStream png = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        // A trailing .png is replaced by .txt; any other name gets .txt appended.
        try (PrintWriter texts = new PrintWriter(out.replaceAll("\\.png$", "") + ".txt")) {
            texts.println(activity.getTitle());
            printTexts(root, texts);
        }
    }

    /**
     * Depth first in child order; a view that is not visible is skipped with all its children, and
     * empty texts are not printed.
     */
    private static void printTexts(View view, PrintWriter texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}
