/*
 * Tests the slideshow delay dialog: pick opens it as the gallery does, sets its number picker and
 * presses a button. The test reads the stored delay through AppPreferences after each press,
 * expecting a default of 5, a change on OK only, and the picker to reopen on the stored value.
 */
package app.backup;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.NumberPicker;

import app.util.AppPreferences;

import eu.brisario.photomap.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SlideshowDelayTest {

    /** Opens the dialog as the gallery's menu does and sets the picker; OK or Cancel closes it. */
    private static void pick(Activity activity, int seconds, int button) {
        SlideshowDelayDialog delay = SlideshowDelayDialog.newInstance();
        delay.show(activity.getFragmentManager(), "Delay Dialog");
        // Idling the main looper lets the fragment build its dialog, so getDialog and the picker
        // are available.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) delay.getDialog();
        NumberPicker picker = dialog.findViewById(R.id.numberPicker);
        assertEquals(1, picker.getMinValue());
        assertEquals(600, picker.getMaxValue());
        // Both values the test sets, 42 and 7, lie within the range asserted just above.
        picker.setValue(seconds);
        dialog.getButton(button).performClick();
        // Idling again runs the button's handling before the caller reads the preferences.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void slideshowDelayIsKeptOnOkOnly() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // A fresh preferences file yields the default of 5 seconds.
        assertEquals(5, AppPreferences.getSlideshowDelay(prefs));
        pick(activity, 42, DialogInterface.BUTTON_POSITIVE);
        assertEquals(42, AppPreferences.getSlideshowDelay(prefs));
        pick(activity, 7, DialogInterface.BUTTON_NEGATIVE);
        // Cancel with 7 on the picker leaves the 42 saved by OK.
        assertEquals(42, AppPreferences.getSlideshowDelay(prefs));
        // The picker opens on the stored delay.
        SlideshowDelayDialog delay = SlideshowDelayDialog.newInstance();
        delay.show(activity.getFragmentManager(), "Delay Dialog");
        ShadowLooper.idleMainLooper();
        assertEquals(42, ((NumberPicker) delay.getDialog().findViewById(R.id.numberPicker)).getValue());
    }
}
