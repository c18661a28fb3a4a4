/*
 * Drives the main screen under Robolectric; every test builds a fresh MainActivity through
 * setup(), so the tests share no state. They check four things: the drawer's first row and the
 * start title, the screens that the rows after ACTIONS start, the result returned when the screen
 * was opened with ACTION_GET_CONTENT, and the adapter each widget action puts on the section list.
 * listShown polls because the section's adapter is set some time after the section opens, not
 * during setup().
 */
package eu.brisario.photomap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.browse.ObjectListAdapter;

import diary.DayListAdapter;

import eu.brisario.photomap.dranovio.ImportGeoFilesActivity;
import eu.brisario.photomap.pro.R;
import eu.brisario.photomap.trips.TripAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithItsDrawer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // False turns off the animation, so isDrawerOpen is already true without running the
        // looper.
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        RecyclerView list = activity.findViewById(R.id.navigation_drawer);
        // A RecyclerView creates no child rows until it is measured and laid out. The 800 by 2000
        // layout gives it room for at least the first row, so getChildAt(0) is not null.
        list.measure(0, 0);
        list.layout(0, 0, 800, 2000);
        TextView first = list.getChildAt(0).findViewById(R.id.title);
        assertEquals("Last photos", first.getText().toString());
        // The first drawer row and the title agree, which shows the screen starts in that row's
        // section.
        assertEquals("Last photos", activity.getTitle().toString());
    }

    @Test
    public void drawerRowsOpenTheirScreens() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The rows are addressed by position. The entry at ACTIONS.length + 1 opens settings, and
        // the next two open backup and import, so any change to ACTIONS or to the rows after it
        // moves these indexes.
        int settings = MainActivity.ACTIONS.length + 1;
        // Each getNextStartedActivity call takes the intent off the shadow's queue, so each assert
        // sees only the screen started by the click just before it.
        activity.onItemClicked(activity.drawerItems.get(settings));
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onItemClicked(activity.drawerItems.get(settings + 1));
        assertEquals(SettingsActivity.ACTION_BACKUP, shadowOf(activity).getNextStartedActivity().getAction());
        activity.onItemClicked(activity.drawerItems.get(settings + 2));
        assertEquals(ImportGeoFilesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPhotoPickedBelowGoesBackToTheAskingApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_GET_CONTENT)).setup().get();
        Intent picked = new Intent().setData(android.net.Uri.parse("file:///sdcard/DCIM/a.jpg"));
        // The map's forward button starts its pick with this same request code, as MapsTest
        // checks. A RESULT_OK with data, on a screen opened for ACTION_GET_CONTENT, finishes it
        // and passes the picked intent on unchanged.
        activity.onActivityResult(20484, android.app.Activity.RESULT_OK, picked);
        assertTrue(activity.isFinishing());
        assertEquals(picked, shadowOf(activity).getResultIntent());
    }

    /** The adapter that the section's list shows once its rows are loaded. */
    private static Class<?> listShown(MainActivity activity, Class<?> expected) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Polls at most 200 times, 20 ms apart, about 4 s in all. Sleeping lets background work go
        // on, and idling runs whatever that work posted to the main thread.
        for (int tries = 0; tries < 200 && (list.getAdapter() == null || list.getAdapter().getClass() != expected); tries++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // On timeout this returns whatever adapter is set, so the caller's assertEquals reports
        // the class actually found, or fails with a NullPointerException if there is none.
        return list.getAdapter().getClass();
    }

    @Test
    public void widgetActionsOpenTheirSection() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent("calendar")).setup();
        // The intent's action string is kept as the section.
        assertEquals("calendar", controller.get().section);
        assertEquals(DayListAdapter.class, listShown(controller.get(), DayListAdapter.class));
        // newIntent delivers the intent to the running instance, so the same activity switches its
        // section and title without being recreated.
        controller.newIntent(new Intent("trips"));
        assertEquals("Trips", controller.get().getTitle().toString());
        assertEquals(TripAdapter.class, listShown(controller.get(), TripAdapter.class));
        controller.newIntent(new Intent("surroundings"));
        assertEquals(ObjectListAdapter.class, listShown(controller.get(), ObjectListAdapter.class));
    }
}
