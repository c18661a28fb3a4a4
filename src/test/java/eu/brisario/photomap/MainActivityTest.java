package eu.brisario.photomap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import eu.brisario.photomap.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithItsDrawer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        RecyclerView list = activity.findViewById(R.id.navigation_drawer);
        list.measure(0, 0);
        list.layout(0, 0, 800, 2000);
        TextView first = list.getChildAt(0).findViewById(R.id.title);
        assertEquals("Last photos", first.getText().toString());
        assertEquals("Last photos", activity.getTitle().toString());
    }

    @Test
    public void widgetActionsOpenTheirSection() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent("calendar")).setup();
        assertEquals("calendar", controller.get().section);
        controller.newIntent(new Intent("trips"));
        assertEquals("trips", controller.get().section);
        assertEquals("Trips", controller.get().getTitle().toString());
    }
}
