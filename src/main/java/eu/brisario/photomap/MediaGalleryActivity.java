/*
 * Drives a screen that shows a photo gallery next to a map, adding menus for editing, copying,
 * moving, rotating, geotagging and slideshows to what the inherited map and gallery code already
 * does. Each menu choice either acts at once on the current object, opens a dialog fragment, or
 * starts another activity whose result comes back through onActivityResult under a matching
 * request code. A slideshow runs on a single-thread scheduler that counts 100 ms ticks and posts
 * each page turn back to the UI thread. Display choices are read from a private preferences file
 * in onCreate and written back under the same keys in onPause. Fullscreen, slideshow and action
 * bar state survive recreation through the saved instance bundle.
 */
package eu.brisario.photomap;

import app.backup.CaptionDialogFragment;
import app.backup.FileOperationDialogFragment;
import app.backup.SlideshowDelayDialog;

import android.app.DialogFragment;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import app.files.FileOperationHost;

import app.store2.ObjectStore;

import app.gallery.map.MapObjectActivity;

import eu.brisario.android.commons.gallery.GalleryView;
import eu.brisario.photomap.pro.R;

import app.browser.DocumentBrowser;

import app.filelist.ObjectFolder;

import app.dranovio.settings.TrackPolylines;

import app.map.cluster.ClusterRenderer;
import app.map.cluster.PolylineRoute;

import app.track.DistanceStore;
import app.track.TrackPoint;

import app.util.AppPreferences;
import app.util.NameDialogs;
import app.util.ObjectDialogs;

import cursor.MediaCursor;

import maputil.NavigationIntents;
import tiles.TileProviders;

import ui.ActivityHelper;
import display.DisplayUtils;
import androidutil.ExifOrientation;

import theme.ThemeHelper;

import threads.NamedThreadFactory;

import geo.GeoPoint;


import media.MediaObject;

import interaction.MapInteractionListener;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Passes PhotoMapService.class to the generic base, and takes file operation callbacks and map tap
 * events through the two interfaces it implements.
 */
public class MediaGalleryActivity extends MapObjectActivity<PhotoMapService> implements FileOperationHost, MapInteractionListener {

    /**
     * Handle of the repeating slideshow tick; stopSlideshow and onPause cancel it along with the
     * executor that owns it.
     */
    private ScheduledFuture<?> slideshowTask;
    /**
     * Volatile because the scheduler thread reads it on every tick while the UI thread sets and
     * clears it.
     */
    private volatile boolean slideshowRunning = false;
    /**
     * Milliseconds counted since the last page turn; the scheduler thread adds to it and the UI
     * thread resets it, hence the atomic type.
     */
    private final AtomicInteger slideshowElapsed = new AtomicInteger(0);
    private boolean showGeoLogging = true;
    private boolean showPolylinePhotos = false;
    /**
     * Non-null only while a slideshow scheduler exists; the null checks in stopSlideshow and
     * onPause rely on it being set back to null after shutdown.
     */
    private ScheduledExecutorService slideshowExecutor = null;
    private boolean fullscreen = false;
    private boolean actionBarHidden = false;
    private ActionMode actionMode = null;
    /**
     * Map overlays keyed by the names "Photos" and "DranoVio"; getOverlays creates each layer once
     * and later only switches its visibility.
     */
    private final Map<String, ClusterRenderer> layers = new HashMap<>();
    private ObjectStore database2 = null;
    /**
     * System window insets of the map view, still null until the first insets arrive;
     * updateMapPadding treats null as 0.
     */
    Integer paddingLeft = null;
    Integer paddingTop = null;
    Integer paddingRight = null;
    Integer paddingBottom = null;

    public MediaGalleryActivity() {
        super(PhotoMapService.class);
    }

    /**
     * All three refresh helpers call updateUi(null), so which callback fires only changes the
     * helper name, not the work done.
     */
    private void refreshPhotoOverlay() {
        updateUi(null);
    }

    private void refreshPhotoMarkers() {
        updateUi(null);
    }

    private void refreshPhotoGallery() {
        updateUi(null);
    }

    @Override
    public void onObjectsChanged(final int position) {
        // Posted with runOnUiThread so updateUi runs on the main thread whichever thread delivers
        // the callback.
        runOnUiThread(this::refreshPhotoOverlay);
    }

    @Override
    public void onFolderCreated(final int position) {
    }

    @Override
    public void onObjectChanged(final int position, final Uri uri) {
        runOnUiThread(this::refreshPhotoGallery);
    }

    @Override
    public void onOperationCancelled(final int position) {
        runOnUiThread(this::refreshPhotoMarkers);
    }

    private void showRotateDialog(final Uri uri, final short orientation) {
        // Non-cancelable so the save dialog cannot be dismissed by back or an outside touch while
        // the new orientation value is written.
        DialogFragment dialog = FileOperationDialogFragment.newOrientationOperation(8, uri, orientation);
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(), "Save Orientation Dialog");
    }

    @Override
    public void showCaptionSaveDialog(final Uri uri, final String caption) {
        // Shown as the second step after the caption editor; like the other file operation dialogs
        // it cannot be cancelled.
        DialogFragment dialog = FileOperationDialogFragment.newCaptionOperation(4, uri, caption);
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(), "Save Caption Dialog");
    }

    @Override
    protected void saveLocation(final Uri uri, final GeoPoint geoPoint) {
        DialogFragment dialog = FileOperationDialogFragment.newGeoPositionOperation(5, uri, geoPoint);
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(), "Save Geo Position Dialog");
    }

    @Override
    protected void setCaption(Spanned caption) {
        // INVISIBLE rather than GONE keeps the caption view's space in the layout when there is no
        // caption to show.
        TextView view = (TextView) findViewById(R.id.attribution);
        if (caption == null) {
            view.setVisibility(View.INVISIBLE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(caption);
        }
    }

    @Override
    protected void saveCaption(final Uri uri, String caption) {
        final CaptionDialogFragment dialog = CaptionDialogFragment.newInstance(uri, caption, R.layout.dialog_edit_caption);
        dialog.show(getFragmentManager(), "Caption Dialog");
    }

    private void startSlideshow() {
        // Set before the task is scheduled so the first tick does not return early.
        slideshowRunning = true;
        // The home icon and the system UI are hidden for the whole slideshow; stopSlideshow
        // restores both.
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        enterFullscreen(true);
        slideshowExecutor = Executors.newScheduledThreadPool(1, new NamedThreadFactory("PhotoGalleryActivity"));
        // Runs every 100 ms on the scheduler thread. It only turns a page once the counter reaches
        // the preferred delay, read fresh on each tick so a change in the delay dialog takes
        // effect without a restart. With a delay of 3 seconds the threshold is 3000, so the 30th
        // tick brings the counter to 3000, which is no longer below it, and the page turn is
        // posted.
        Runnable task = new Runnable() {

            @Override
            public void run() {
                // The flag is checked because stopSlideshow may clear it between a tick being
                // scheduled and it running.
                if (!slideshowRunning) {
                    return;
                }
                int delay = AppPreferences.getSlideshowDelay(PreferenceManager
                        .getDefaultSharedPreferences(MediaGalleryActivity.this)) * 1000;
                if (slideshowElapsed.addAndGet(100) < delay) {
                    return;
                }
                // GalleryView is a view and is moved only from the UI thread, so the page turn is
                // posted there.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Checked again because the slideshow may have stopped between posting and
                        // running.
                        if (slideshowRunning) {
                            final GalleryView gallery = (GalleryView) findViewById(R.id.gallery_view);
                            // advance to the next picture, wrap to the first, else stop
                            if (!gallery.moveTo(gallery.getCurrentIndex() + 1)
                                    && !gallery.moveTo(0)) {
                                stopSlideshow();
                            }
                        }
                    }
                });
            }
        };
        // Resetting here and in onIndexChanged makes every wait start from zero once a new picture
        // is shown.
        slideshowElapsed.set(0);
        // The first run waits 100 ms and each later one follows 100 ms after the previous run
        // ends, so one tick stands for roughly 100 ms.
        slideshowTask = slideshowExecutor.scheduleWithFixedDelay(task, 100, 100, TimeUnit.MILLISECONDS);
        // Rebuilds the options menu so onPrepareOptionsMenu can show the stop and delay items and
        // hide the map and photo menus.
        invalidateOptionsMenu();
    }

    private void stopSlideshow() {
        slideshowRunning = false;
        MediaGalleryActivity.this.exitFullscreen();
        getSupportActionBar().show();
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // A slideshow may have been stopped already by onPause, which also shuts the executor
        // down; the null check avoids a second shutdown.
        if (slideshowExecutor != null) {
            // Passing false lets a tick that is running finish instead of interrupting it.
            slideshowTask.cancel(false);
            slideshowExecutor.shutdown();
            slideshowExecutor = null;
        }
        invalidateOptionsMenu();
    }

    private void exitFullscreen() {
        // Restores the system UI and the toolbar and expand controls that enterFullscreen hid.
        fullscreen = false;
        DisplayUtils.showSystemUi(getWindow());
        findViewById(R.id.map_expand_less).setVisibility(View.VISIBLE);
        findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
    }

    /**
     * hideStatusBar is passed to DisplayUtils; the slideshow and onTap during a slideshow pass
     * true, while an ordinary tap passes false.
     */
    private void enterFullscreen(boolean hideStatusBar) {
        fullscreen = true;
        DisplayUtils.hideSystemUi(getWindow(), hideStatusBar);
        findViewById(R.id.map_expand_less).setVisibility(View.INVISIBLE);
        // GONE frees the toolbar's space so the content takes the full height, while the expand
        // control only turns INVISIBLE and keeps its place.
        findViewById(R.id.toolbar).setVisibility(View.GONE);
    }

    @Override
    protected Collection<ClusterRenderer> getOverlays() {
        // The photo path layer is built only when it is wanted, not yet built and a cursor exists.
        // Once built it stays in the map and a later toggle only hides it.
        ClusterRenderer photoOverlay = layers.get("Photos");
        if (showPolylinePhotos && photoOverlay == null && this.cursor != null) {
            photoOverlay = new PolylineRoute(this.cursor, getTimeZone());
            layers.put("Photos", photoOverlay);
        }
        if (photoOverlay != null) {
            // Visibility follows the current flag each time, so turning the path off hides an
            // existing layer without removing it.
            photoOverlay.setVisible(showPolylinePhotos);
        }
        ClusterRenderer trackOverlay = layers.get("DranoVio");
        // The track layer reads from the shared DistanceStore instance and needs no cursor, so it
        // is built on the first call where geo logging is on.
        if (showGeoLogging && trackOverlay == null) {
            trackOverlay = new TrackPolylines(DistanceStore.getInstance(this));
            layers.put("DranoVio", trackOverlay);
        }
        if (trackOverlay != null) {
            trackOverlay.setVisible(showGeoLogging);
        }
        // Returns the live values view of the map, so it holds only the layers created so far,
        // from none up to two.
        return layers.values();
    }

    protected void updateMapPadding() {
        // Returns early when the layout has no map fragment.
        final MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.gallery_map_fragment);
        if (mapFragment == null) {
            return;
        }
        // The padding is applied inside the callback because the GoogleMap object is only handed
        // out once the map is ready.
        mapFragment.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap map) {
                // With the action bar hidden the map uses its full area. Otherwise the stored
                // insets are used, leaving out the right inset in landscape and the bottom inset
                // in portrait. For example, with insets left 0, top 63, right 0 and bottom 126 in
                // portrait, the padding becomes 0, 63, 0, 0.
                if (actionBarHidden) {
                    map.setPadding(0, 0, 0, 0);
                } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    int left = paddingLeft == null ? 0 : paddingLeft;
                    int top = paddingTop == null ? 0 : paddingTop;
                    int bottom = paddingBottom == null ? 0 : paddingBottom;
                    map.setPadding(left, top, 0, bottom);
                } else {
                    int left = paddingLeft == null ? 0 : paddingLeft;
                    int top = paddingTop == null ? 0 : paddingTop;
                    int right = paddingRight == null ? 0 : paddingRight;
                    map.setPadding(left, top, right, 0);
                }
            }
        });
    }

    @Override
    protected LatLng getLocationForDate(Date date) {
        // A null date gives no estimated position.
        if (date == null) {
            return null;
        }
        // Picks the track point closest in time to the date among those read within six hours
        // either side; any read failure gives null.
        final List<TrackPoint> trackPoints;
        try {
            // six hours before and after the date
            trackPoints = DistanceStore.getInstance(this).readRange(date.getTime() - 21600000, date.getTime() + 21600000);
        } catch (IOException e) {
            return null;
        }
        TrackPoint minTrackPoint = null;
        // Walks the points as if they are in ascending time. It keeps the last point at or before
        // the date, then at the first later point keeps whichever of the two lies nearer in time,
        // and stops. For example, with a date of 12:00 and points at 11:50 and 12:05, the 10
        // minutes before is more than the 5 minutes after, so 12:05 wins. If no point comes after
        // the date, the last earlier one is kept.
        for (TrackPoint trackPoint: trackPoints) {
            if (trackPoint.getTime() <= date.getTime()) {
                minTrackPoint = trackPoint;
            } else {
                if (minTrackPoint == null
                        || date.getTime() - minTrackPoint.getTime() > trackPoint.getTime()
                        - date.getTime()) {
                    minTrackPoint = trackPoint;
                }
                break;
            }
        }
        if (minTrackPoint != null) {
            return new LatLng(minTrackPoint.getLatitude(), minTrackPoint.getLongitude());
        }
        return null;
    }

    @Override
    protected TimeZone getTimeZone() {
        // A time zone set on the current folder wins; otherwise the zone from the app preferences
        // is used.
        final ObjectFolder folder = (ObjectFolder) getObjectFolder();
        if (folder != null) {
            TimeZone timeZone =  DocumentBrowser.getTimeZone(folder);
            if (timeZone != null) {
                return timeZone;
            }
        }
        return AppPreferences.getTimeZone(PreferenceManager.getDefaultSharedPreferences(this));
    }

    @Override
    protected boolean isFilterEnabled() {
        // Whether only geotagged objects are shown comes from the shared preferences on each call.
        return AppPreferences.isGeoOnly(PreferenceManager.getDefaultSharedPreferences(this));
    }

    @Override
    public void onIndexChanged(final int index, int id) {
        // A new picture restarts the slideshow wait, whether the slideshow or the user changed the
        // index.
        slideshowElapsed.set(0);
        super.onIndexChanged(index, id);
        // Both the options menu and any open geotagging action mode are rebuilt, since their items
        // depend on the current object.
        invalidateOptionsMenu();
        if (actionMode != null) {
            actionMode.invalidate();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Every result, handled here or not, still reaches the base class in the last line.
        if (resultCode != RESULT_OK) {
            // cancelled or failed: only the base class handles it
        } else if (requestCode == 3846) {
            // The folder picker hands back the same objects it was given plus the chosen target
            // folder's uri under "uri"; 3846 is the code used to start a copy.
            @SuppressWarnings("unchecked") final Collection<MediaObject> objects = (Collection<MediaObject>) data.getSerializableExtra("objects");
            final String destinUri = data.getStringExtra("uri");
            ObjectDialogs.showCopyDialog(getFragmentManager(), objects, destinUri);
        } else if (requestCode == 3847) {
            // 3847 is the code used when the picker was started for a move.
            @SuppressWarnings("unchecked") final Collection<MediaObject> objects = (Collection<MediaObject>) data.getSerializableExtra("objects");
            final String destinUri = data.getStringExtra("uri");
            ObjectDialogs.showMoveDialog(getFragmentManager(), objects, destinUri);
        } else if (requestCode == 3898) {
            // 3898 comes back from the external editor; the gallery is reloaded so the edited
            // image shows.
            updateUi(null);
        } else if (requestCode == 4229) {
            // 4229 comes back from the place search. The camera fits the place's viewport when one
            // is given, else it centers on the place's coordinates; without a ready map the result
            // is dropped.
            Place place = Autocomplete.getPlaceFromIntent(data);
            if (map != null) {
                LatLngBounds bounds = place.getViewport();
                if (bounds != null) {
                    // Padding 0 lets the viewport fill the map area.
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
                } else {
                    map.moveCamera(CameraUpdateFactory.newLatLng(place.getLatLng()));
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Theme and activity setup happen before super.onCreate, so they are in place before the
        // base class builds the views.
        ThemeHelper.applyTheme(this);
        ActivityHelper.apply(this, true, true);
        // These keys and the file name "PhotoGalleryActivity" must match those written in onPause,
        // or the saved choices are lost. The inherited fields are set before super.onCreate so
        // they already hold the saved values while the base class is created.
        SharedPreferences prefs = getSharedPreferences("PhotoGalleryActivity", Context.MODE_PRIVATE);
        // A map weight of 0 means the map pane starts collapsed; menu handlers read that as the
        // map being hidden.
        mapWeight = prefs.getFloat("mapSize", 0.0f);
        captionVisible = prefs.getBoolean("showCaption", true);
        showPolylinePhotos = prefs.getBoolean("showPolylinePhotos", true);
        showGeoLogging = prefs.getBoolean("showGeoLogging", true);
        useDateLocation = prefs.getBoolean("showEstimatedGeoPosition", true);
        super.onCreate(savedInstanceState);
        // Paired with ObjectStore.release() in onDestroy.
        database2 = ObjectStore.getInstance(this);
        // Keeps the caption toolbar clear of the system bars by copying the left, right and bottom
        // insets into its frame margins.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.captionToolbar), new OnApplyWindowInsetsListener() {

            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
                params.leftMargin = insets.getSystemWindowInsetLeft();
                params.rightMargin = insets.getSystemWindowInsetRight();
                params.bottomMargin = insets.getSystemWindowInsetBottom();
                return insets;
            }
        });
        // Stores the map view's insets and pushes them into the map padding at once, so the map
        // controls stay clear of the system bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.gallery_map), new OnApplyWindowInsetsListener() {

            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                paddingLeft = insets.getSystemWindowInsetLeft();
                paddingTop = insets.getSystemWindowInsetTop();
                paddingRight = insets.getSystemWindowInsetRight();
                paddingBottom = insets.getSystemWindowInsetBottom();
                updateMapPadding();
                return insets;
            }
        });
        ActionBar bar = getSupportActionBar();
        Drawable background = ThemeHelper.getActionBarBackground();
        bar.setBackgroundDrawable(background);
        bar.setStackedBackgroundDrawable(background);
        bar.setSplitBackgroundDrawable(background);
        // On recreation the bundle written in onSaveInstanceState decides the state; on a fresh
        // start only the intent's "slideshow" extra can start a slideshow.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("fullscreen")) {
                // slideshowRunning is still false here, since startSlideshow below has not yet
                // run, so this call keeps the status bar; a restored slideshow then hides it in
                // its own enterFullscreen(true).
                enterFullscreen(slideshowRunning);
            }
            if (savedInstanceState.getBoolean("slideshow")) {
                MediaGalleryActivity.this.startSlideshow();
            }
            if (savedInstanceState.getBoolean("hideActionBar")) {
                actionBarHidden = true;
                bar.hide();
            }
        } else if (getIntent().getBooleanExtra("slideshow", false)) {
            startSlideshow();
        }
        findViewById(R.id.details).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the metadata screen for the current uri, and does nothing when there is
                // none.
                Uri uri = getCurrentUri();
                if (uri == null) {
                    return;
                }
                Intent intent = new Intent(MediaGalleryActivity.this, PhotoMetadataActivity.class);
                intent.putExtra("uri", uri);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.activity_media_gallery, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // The base class is torn down first, then this activity's hold on the object store is
        // released.
        super.onDestroy();
        ObjectStore.release();
    }

    @Override
    public void onDelete(Collection<MediaObject> objects) {
        ObjectDialogs.showDeleteDialog(getFragmentManager(), objects);
    }

    @Override
    public void onMarkerDragEnd(final Marker marker) {
        // While the geotagging action mode is open, a dragged marker only refreshes that mode's
        // menu and title, so the save item can show; outside it, the base class handles the drag.
        if (actionMode != null) {
            actionMode.invalidate();
        } else {
            super.onMarkerDragEnd(marker);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        // Each branch handles one menu item and falls through to the return true at the end;
        // unknown items go to the base class.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.menu_edit) {
            // Starts any app that can edit an image at the current uri; if none is installed, the
            // exception text is shown in a toast.
            final Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setDataAndType(getCurrentUri(), "image/*");
            try {
                startActivityForResult(intent, 3898);
            } catch (final ActivityNotFoundException e) {
                Toast.makeText(MediaGalleryActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG)
                    .show();
            }
        } else if (id == R.id.menu_collage) {
            Intent intent = new Intent(this, CollageActivity.class);
            // The collage screen gets a list with just the current picture.
            ArrayList<Uri> uris = new ArrayList<>();
            uris.add(getCurrentUri());
            intent.putExtra("uris", uris);
            startActivity(intent);
        } else if (id == R.id.menu_set_as_wallpaper) {
            // Streams the current image into the system wallpaper. An open failure ends here with
            // a toast; a set failure shows a toast too, and the stream is closed in both of those
            // later cases.
            final WallpaperManager wpMan = WallpaperManager.getInstance(this);
            InputStream inputStream = null;
            try {
                inputStream = getContentResolver().openInputStream(getCurrentUri());
            } catch (final FileNotFoundException e) {
                Toast.makeText(MediaGalleryActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG)
                    .show();
                return true;
            }
            try {
                wpMan.setStream(inputStream);
            } catch (IOException e) {
                Toast.makeText(MediaGalleryActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG)
                    .show();
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // ignored, the stream is no longer needed
                }
            }
        } else if (id == R.id.menu_copy) {
            // Copy and move differ only in the "action" extra and the request code, which
            // onActivityResult uses to choose between the copy and move dialogs.
            final Set<MediaObject> objects = new HashSet<MediaObject>(1);
            objects.add(getCurrentObject());
            final Intent copyIntent = new Intent(this, FolderPickerActivity.class);
            copyIntent.putExtra("action", "copy");
            // The cast to HashSet picks the Serializable overload of putExtra.
            copyIntent.putExtra("objects", (HashSet<MediaObject>) objects);
            startActivityForResult(copyIntent, 3846);
        } else if (id == R.id.menu_move) {
            final Set<MediaObject> objects = new HashSet<MediaObject>(1);
            objects.add(getCurrentObject());
            final Intent moveIntent = new Intent(this, FolderPickerActivity.class);
            moveIntent.putExtra("action", "move");
            moveIntent.putExtra("objects", (HashSet<MediaObject>) objects);
            startActivityForResult(moveIntent, 3847);
        } else if (id == R.id.menu_start_navigation) {
            final MediaObject place = getCurrentObject();
            // The stored position is read from the object store, not from the map marker; the
            // navigation intent starts only when the object has a geo point, and the cursor is
            // closed either way.
            MediaCursor cursor = database2.queryObjectById(place);
            if (cursor.moveToFirst()) {
                GeoPoint geoPoint = cursor.getGeoPoint();
                if (geoPoint != null) {
                    NavigationIntents.startNavigation(this, geoPoint.getLatitude(), geoPoint.getLongitude());
                }
            }
            cursor.close();
        } else if (id == R.id.menu_rotate_90) {
            // A null EXIF orientation leaves the picture alone; otherwise ExifOrientation computes
            // the rotated value and the save dialog writes it.
            final GalleryView view = (GalleryView) findViewById(R.id.gallery_view);
            Short orientation = view.getExifOrientation();
            if (orientation == null) {
                return true;
            }
            showRotateDialog(getCurrentUri(), ExifOrientation.rotate90(orientation));
        } else if (id == R.id.menu_rotate_180) {
            final GalleryView view = (GalleryView) findViewById(R.id.gallery_view);
            Short orientation = view.getExifOrientation();
            if (orientation == null) {
                return true;
            }
            showRotateDialog(getCurrentUri(), ExifOrientation.rotate180(orientation));
        } else if (id == R.id.menu_rotate_270) {
            final GalleryView view = (GalleryView) findViewById(R.id.gallery_view);
            Short orientation = view.getExifOrientation();
            if (orientation == null) {
                return true;
            }
            showRotateDialog(getCurrentUri(), ExifOrientation.rotate270(orientation));
        } else if (id == R.id.menu_set_place_name) {
            // The name dialogs take a list, here holding only the current object.
            List<MediaObject> objects = new ArrayList<MediaObject>();
            objects.add(getCurrentObject());
            NameDialogs.showPlaceNameDialog(MediaGalleryActivity.this, getFragmentManager(), objects);
        } else if (id == R.id.menu_set_country_name) {
            List<MediaObject> objects = new ArrayList<MediaObject>();
            objects.add(getCurrentObject());
            NameDialogs.showCountryNameDialog(MediaGalleryActivity.this, getFragmentManager(), objects);
        } else if (id == R.id.menu_geotagging_mode) {
            // Geotagging needs the map, so a collapsed map is first expanded to its saved size.
            if (mapWeight == 0.0f) {
                mapWeight = getSavedMapSize();
                setMapWeight(mapWeight);
            }
            // The action mode is kept in actionMode so onIndexChanged and onMarkerDragEnd can
            // refresh it; onDestroyActionMode clears it again.
            actionMode = startActionMode(new ActionMode.Callback() {

                // Syncs the checkable items with the current flags and map type, and shows the
                // position items only for object type 3.
                private void updateMenu(Menu menu) {
                    menu.findItem(R.id.menu_show_path).setChecked(showPolylinePhotos);
                    menu.findItem(R.id.menu_show_geo_logging).setChecked(showGeoLogging);
                    menu.findItem(R.id.menu_show_estimated_geo_position).setChecked(useDateLocation);
                    // Map types 5 and 6 are the values stored when the OSM and watercolor items
                    // are picked; they are not GoogleMap constants.
                    switch (getMapType()) {
                    case GoogleMap.MAP_TYPE_NORMAL:
                        menu.findItem(R.id.menu_map_normal).setChecked(true);
                        break;
                    case GoogleMap.MAP_TYPE_SATELLITE:
                        menu.findItem(R.id.menu_map_satellite).setChecked(true);
                        break;
                    case GoogleMap.MAP_TYPE_TERRAIN:
                        menu.findItem(R.id.menu_map_terrain).setChecked(true);
                        break;
                    case GoogleMap.MAP_TYPE_HYBRID:
                        menu.findItem(R.id.menu_map_hybrid).setChecked(true);
                        break;
                    case 5:
                        menu.findItem(R.id.menu_osm).setChecked(true);
                        break;
                    case 6:
                        menu.findItem(R.id.menu_osm_watercolor).setChecked(true);
                        break;
                    }
                    if (objectType != null && objectType.shortValue() == 3) {
                        boolean showSavePosition = false;
                        // The save item appears only when the stored geo point and the marker
                        // position differ. That covers one of them existing without the other, or
                        // both existing with a different latitude or longitude; both missing hides
                        // it.
                        MediaCursor cursor = database2.queryObjectById(getCurrentObject());
                        if (cursor.moveToFirst()) {
                            GeoPoint geoPoint = cursor.getGeoPoint();
                            LatLng latLng = getMarkerPosition();
                            if ((geoPoint != null && latLng == null)
                                    || (geoPoint == null && latLng != null)
                                    || (geoPoint != null && (geoPoint.getLatitude() != latLng.latitude || geoPoint.getLongitude() != latLng.longitude))) {
                                showSavePosition = true;
                            }
                        }
                        cursor.close();
                        menu.findItem(R.id.menu_save_position).setVisible(showSavePosition);
                        // Exactly one of add and remove is visible, depending on whether a marker
                        // exists.
                        if (hasMarker()) {
                            menu.findItem(R.id.menu_add_position).setVisible(false);
                            menu.findItem(R.id.menu_remove_position).setVisible(true);
                        } else {
                            menu.findItem(R.id.menu_add_position).setVisible(true);
                            menu.findItem(R.id.menu_remove_position).setVisible(false);
                        }
                    } else {
                        menu.findItem(R.id.menu_save_position).setVisible(false);
                        menu.findItem(R.id.menu_add_position).setVisible(false);
                        menu.findItem(R.id.menu_remove_position).setVisible(false);
                    }
                }

                private void updateTitle(ActionMode mode) {
                    // The title shows the current object's date in the resolved time zone: long
                    // date and time in landscape, short date with medium time in portrait, or the
                    // no-date message. When the object is not found the title is left as it was.
                    final MediaCursor cursor = database2.queryObjectById(getCurrentObject());
                    if (cursor.moveToFirst()) {
                        final TimeZone timeZone = getTimeZone();
                        final Date date = cursor.getDate(timeZone);
                        String dateString = "";
                        if (date != null) {
                            DateFormat format;
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                format = SimpleDateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
                            } else {
                                format =  SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
                            }
                            format.setTimeZone(timeZone);
                            dateString = format.format(date);
                        } else {
                            Resources res = getResources();
                            dateString = res.getString(R.string.message_no_date);
                        }
                        mode.setTitle(dateString);
                    }
                    cursor.close();
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // Restores the expand control hidden in onCreateActionMode and forgets the
                    // mode so later refreshes skip it.
                    findViewById(R.id.map_expand_less).setVisibility(View.VISIBLE);
                    actionMode = null;
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    findViewById(R.id.map_expand_less).setVisibility(View.INVISIBLE);
                    getMenuInflater().inflate(R.menu.activity_media_gallery_geo_tagging, menu);
                    updateMenu(menu);
                    updateTitle(mode);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    updateMenu(menu);
                    updateTitle(mode);
                    return true;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    int itemId = item.getItemId();
                    if (itemId == R.id.menu_search) {
                        // Only the coordinates and viewport are asked for, which are the two
                        // fields the 4229 branch of onActivityResult reads.
                        final List<Place.Field> fields = new ArrayList<Place.Field>(2);
                        fields.add(Place.Field.LAT_LNG);
                        fields.add(Place.Field.VIEWPORT);
                        Intent intent =  new Autocomplete
                                .IntentBuilder(AutocompleteActivityMode.OVERLAY, fields)
                                .build(MediaGalleryActivity.this);
                        startActivityForResult(intent, 4229);
                        return true;
                    } else if (itemId == R.id.menu_add_position) {
                        // Each position change calls mode.invalidate(), so updateMenu swaps the
                        // add and remove items and rechecks the save item.
                        ensureMarker();
                        mode.invalidate();
                        return true;
                    } else if (itemId == R.id.menu_remove_position) {
                        removeMarker();
                        mode.invalidate();
                        return true;
                    } else if (itemId == R.id.menu_save_position) {
                        saveMarkerLocation();
                        mode.invalidate();
                        return true;
                    } else if (itemId == R.id.menu_show_path) {
                        // The overlay toggles rebuild the map objects, and getOverlays applies the
                        // new flags to the layers.
                        showPolylinePhotos = !showPolylinePhotos;
                        item.setChecked(showPolylinePhotos);
                        loadMapObjects(false, false);
                        return true;
                    } else if (itemId == R.id.menu_show_geo_logging) {
                        showGeoLogging = !showGeoLogging;
                        item.setChecked(showGeoLogging);
                        loadMapObjects(false, false);
                        return true;
                    } else if (itemId == R.id.menu_show_estimated_geo_position) {
                        // The estimated position flag is passed to the base class through
                        // useDateLocation; the marker is redrawn and the menu refreshed to match.
                        useDateLocation = !useDateLocation;
                        item.setChecked(useDateLocation);
                        refreshMarker();
                        mode.invalidate();
                        return true;
                    } else if (itemId == R.id.menu_map_normal) {
                        setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        if (map != null) {
                            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            map.resetMinMaxZoomPreference();
                            setTileProvider(null);
                            loadMapObjects(false, true);
                            updateMarkerIcon();
                        }
                        item.setChecked(true);
                        return true;
                    } else if (itemId == R.id.menu_osm) {
                        // The tile choices store type 5 or 6, blank the base map with
                        // MAP_TYPE_NONE, draw tiles from the named provider and cap zoom at 20 for
                        // OSM or 14 for watercolor. The built-in types reset the zoom limits and
                        // clear the tile provider.
                        setMapType(5);
                        if (map != null) {
                            map.setMapType(GoogleMap.MAP_TYPE_NONE);
                            map.setMaxZoomPreference(20.0f);
                            setTileProvider(TileProviders.forName("OSM"));
                            loadMapObjects(false, true);
                            updateMarkerIcon();
                        }
                        item.setChecked(true);
                        return true;
                    } else if (itemId == R.id.menu_osm_watercolor) {
                        setMapType(6);
                        if (map != null) {
                            map.setMapType(GoogleMap.MAP_TYPE_NONE);
                            map.setMaxZoomPreference(14.0f);
                            setTileProvider(TileProviders.forName("Watercolor"));
                            loadMapObjects(false, true);
                            updateMarkerIcon();
                        }
                        item.setChecked(true);
                        return true;
                    } else if (itemId == R.id.menu_map_satellite) {
                        setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        if (map != null) {
                            map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                            map.resetMinMaxZoomPreference();
                            setTileProvider(null);
                            loadMapObjects(false, true);
                            updateMarkerIcon();
                        }
                        item.setChecked(true);
                        return true;
                    } else if (itemId == R.id.menu_map_hybrid) {
                        setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        if (map != null) {
                            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                            map.resetMinMaxZoomPreference();
                            setTileProvider(null);
                            loadMapObjects(false, true);
                            updateMarkerIcon();
                        }
                        item.setChecked(true);
                        return true;
                    } else if (itemId == R.id.menu_map_terrain) {
                        setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                        if (map != null) {
                            map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                            map.resetMinMaxZoomPreference();
                            setTileProvider(null);
                            loadMapObjects(false, true);
                            updateMarkerIcon();
                        }
                        item.setChecked(true);
                        return true;
                    }
                    return false;
                }
            });
        } else if (id == R.id.menu_map_normal) {
            // setMapType records the choice even before the map is ready; the live map is changed
            // only when one exists.
            setMapType(GoogleMap.MAP_TYPE_NORMAL);
            if (map != null) {
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                map.resetMinMaxZoomPreference();
                setTileProvider(null);
                loadMapObjects(false, true);
                updateMarkerIcon();
            }
            item.setChecked(true);
        } else if (id == R.id.menu_osm) {
            setMapType(5);
            if (map != null) {
                map.setMapType(GoogleMap.MAP_TYPE_NONE);
                map.setMaxZoomPreference(20.0f);
                setTileProvider(TileProviders.forName("OSM"));
                loadMapObjects(false, true);
                updateMarkerIcon();
            }
            item.setChecked(true);
        } else if (id == R.id.menu_osm_watercolor) {
            setMapType(6);
            if (map != null) {
                map.setMapType(GoogleMap.MAP_TYPE_NONE);
                map.setMaxZoomPreference(14.0f);
                setTileProvider(TileProviders.forName("Watercolor"));
                loadMapObjects(false, true);
                updateMarkerIcon();
            }
            item.setChecked(true);
        } else if (id == R.id.menu_map_satellite) {
            setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            if (map != null) {
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                map.resetMinMaxZoomPreference();
                setTileProvider(null);
                loadMapObjects(false, true);
                updateMarkerIcon();
            }
            item.setChecked(true);
        } else if (id == R.id.menu_map_hybrid) {
            setMapType(GoogleMap.MAP_TYPE_HYBRID);
            if (map != null) {
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                map.resetMinMaxZoomPreference();
                setTileProvider(null);
                loadMapObjects(false, true);
                updateMarkerIcon();
            }
            item.setChecked(true);
        } else if (id == R.id.menu_map_terrain) {
            setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            if (map != null) {
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                map.resetMinMaxZoomPreference();
                setTileProvider(null);
                loadMapObjects(false, true);
                updateMarkerIcon();
            }
            item.setChecked(true);
        } else if (id == R.id.menu_view_in_google_maps) {
            // Works like the navigation branch: the stored geo point is read, the external map
            // view opens only when one exists, and the cursor is closed.
            final MediaObject object = getCurrentObject();
            MediaCursor cursor = database2.queryObjectById(object);
            if (cursor.moveToFirst()) {
                GeoPoint geoPoint = cursor.getGeoPoint();
                if (geoPoint != null) {
                    NavigationIntents.showInGoogleMaps(this, geoPoint.getLatitude(), geoPoint.getLongitude());
                }
            }
            cursor.close();
        } else if (id == R.id.menu_view_in_street_view) {
            final MediaObject object = getCurrentObject();
            MediaCursor cursor = database2.queryObjectById(object);
            if (cursor.moveToFirst()) {
                GeoPoint geoPoint = cursor.getGeoPoint();
                if (geoPoint != null) {
                    NavigationIntents.showInStreetView(this, geoPoint.getLatitude(), geoPoint.getLongitude());
                }
            }
            cursor.close();
        } else if (id == R.id.menu_slideshow) {
            startSlideshow();
        } else if (id == R.id.menu_slideshow_stop) {
            stopSlideshow();
        } else if (id == R.id.menu_show_abstract) {
            // The caption flag is kept here so onPause can save it under "showCaption".
            captionVisible = !captionVisible;
            setCaptionVisible(captionVisible);
            item.setChecked(captionVisible);
        } else if (id == R.id.menu_show_path) {
            showPolylinePhotos = !showPolylinePhotos;
            item.setChecked(showPolylinePhotos);
            loadMapObjects(false, false);
        } else if (id == R.id.menu_show_geo_logging) {
            showGeoLogging = !showGeoLogging;
            item.setChecked(showGeoLogging);
            loadMapObjects(false, false);
        } else if (id == R.id.menu_show_estimated_geo_position) {
            useDateLocation = !useDateLocation;
            item.setChecked(useDateLocation);
            refreshMarker();
        } else if (id == R.id.menu_expand_map) {
            // Expands the collapsed map to its saved size, then rebuilds the menu so the expand
            // item hides and the map items enable.
            mapWeight = getSavedMapSize();
            setMapWeight(mapWeight);
            item.setChecked(true);
            invalidateOptionsMenu();
        } else if (id == R.id.menu_slideshow_delay) {
            SlideshowDelayDialog.newInstance().show(getFragmentManager(), "Delay Dialog");
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the ticks while the activity is not in front; slideshowRunning is left as it is.
        if (slideshowExecutor != null) {
            slideshowTask.cancel(false);
            slideshowExecutor.shutdown();
            slideshowExecutor = null;
        }
        // Saved with apply, which writes in the background, so pausing does not wait on storage.
        getSharedPreferences("PhotoGalleryActivity", Context.MODE_PRIVATE)
        .edit()
        .putFloat("mapSize", mapWeight)
        .putBoolean("showCaption", captionVisible)
        .putBoolean("showPolylinePhotos", showPolylinePhotos)
        .putBoolean("showGeoLogging", showGeoLogging)
        .putBoolean("showEstimatedGeoPosition", useDateLocation)
        .apply();
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Path, track and map type items need a visible map, so they are disabled while the map
        // weight is 0.
        menu.findItem(R.id.menu_show_path).setEnabled(mapWeight > 0.0f);
        menu.findItem(R.id.menu_show_path).setChecked(showPolylinePhotos);
        menu.findItem(R.id.menu_show_geo_logging).setEnabled(mapWeight > 0.0f);
        menu.findItem(R.id.menu_show_geo_logging).setChecked(showGeoLogging);
        menu.findItem(R.id.menu_show_estimated_geo_position).setChecked(useDateLocation);
        menu.findItem(R.id.menu_map_normal).setEnabled(mapWeight > 0.0f);
        menu.findItem(R.id.menu_map_satellite).setEnabled(mapWeight > 0.0f);
        menu.findItem(R.id.menu_map_terrain).setEnabled(mapWeight > 0.0f);
        menu.findItem(R.id.menu_map_hybrid).setEnabled(mapWeight > 0.0f);
        menu.findItem(R.id.menu_osm).setEnabled(mapWeight > 0.0f);
        menu.findItem(R.id.menu_osm_watercolor).setEnabled(mapWeight > 0.0f);
        // What is visible depends on objectType: null and the values 5 and 3 each get their own
        // set, and any other value leaves those items as they were inflated. During a slideshow
        // the map and photo menus hide and the stop and delay items show.
        if (objectType == null) {
            menu.findItem(R.id.menu_map_mode).setVisible(!slideshowRunning && mapWeight > 0.0f);
            menu.findItem(R.id.menu_expand_map).setVisible(!slideshowRunning && mapWeight == 0.0f);
            menu.findItem(R.id.menu_photo).setVisible(false);
            menu.findItem(R.id.menu_slideshow_stop).setVisible(slideshowRunning);
            menu.findItem(R.id.menu_slideshow_delay).setVisible(slideshowRunning);
        } else if (objectType.shortValue() == 5) {
            menu.findItem(R.id.menu_collage).setVisible(false);
            menu.findItem(R.id.menu_rotate).setVisible(false);
            menu.findItem(R.id.menu_show_in).setVisible(false);
            menu.findItem(R.id.menu_start_navigation).setVisible(false);
            menu.findItem(R.id.menu_set_as_wallpaper).setVisible(false);
            menu.findItem(R.id.menu_map_mode).setVisible(!slideshowRunning && mapWeight > 0.0f);
            menu.findItem(R.id.menu_expand_map).setVisible(!slideshowRunning && mapWeight == 0.0f);
            menu.findItem(R.id.menu_photo).setVisible(!slideshowRunning);
            menu.findItem(R.id.menu_slideshow_stop).setVisible(slideshowRunning);
            menu.findItem(R.id.menu_slideshow_delay).setVisible(slideshowRunning);
            menu.findItem(R.id.menu_show_abstract).setChecked(captionVisible);
        } else if (objectType.shortValue() == 3) {
            menu.findItem(R.id.menu_collage).setVisible(true);
            menu.findItem(R.id.menu_rotate).setVisible(true);
            // The "show in" and navigation items follow hasCoordinates, which is set outside this
            // class.
            menu.findItem(R.id.menu_show_in).setVisible(hasCoordinates);
            menu.findItem(R.id.menu_start_navigation).setVisible(hasCoordinates);
            menu.findItem(R.id.menu_set_as_wallpaper).setVisible(true);
            menu.findItem(R.id.menu_map_mode).setVisible(!slideshowRunning && mapWeight > 0.0f);
            menu.findItem(R.id.menu_expand_map).setVisible(!slideshowRunning && mapWeight == 0.0f);
            menu.findItem(R.id.menu_photo).setVisible(!slideshowRunning);
            menu.findItem(R.id.menu_slideshow_stop).setVisible(slideshowRunning);
            menu.findItem(R.id.menu_slideshow_delay).setVisible(slideshowRunning);
            menu.findItem(R.id.menu_show_abstract).setChecked(captionVisible);
        }
        // Without a uri the scheme stays null and both the edit and wallpaper items are disabled.
        final Uri uri = getCurrentUri();
        String scheme = null;
        if (uri != null) {
            scheme = uri.getScheme();
        }
        // editing and wallpaper only for local content
        if (scheme != null && !scheme.equals("dbx") && !scheme.equals("smb")
                && !scheme.equals("onedrv") && !scheme.equals("gdrive")
                && !scheme.equals("ftp")) {
            menu.findItem(R.id.menu_edit).setEnabled(true);
            menu.findItem(R.id.menu_set_as_wallpaper).setEnabled(true);
        } else {
            menu.findItem(R.id.menu_edit).setEnabled(false);
            menu.findItem(R.id.menu_set_as_wallpaper).setEnabled(false);
        }
        switch (getMapType()) {
        case GoogleMap.MAP_TYPE_NORMAL:
            menu.findItem(R.id.menu_map_normal).setChecked(true);
            break;
        case GoogleMap.MAP_TYPE_SATELLITE:
            menu.findItem(R.id.menu_map_satellite).setChecked(true);
            break;
        case GoogleMap.MAP_TYPE_TERRAIN:
            menu.findItem(R.id.menu_map_terrain).setChecked(true);
            break;
        case GoogleMap.MAP_TYPE_HYBRID:
            menu.findItem(R.id.menu_map_hybrid).setChecked(true);
            break;
        case 5:
            menu.findItem(R.id.menu_osm).setChecked(true);
            break;
        case 6:
            menu.findItem(R.id.menu_osm_watercolor).setChecked(true);
            break;
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(final Bundle savedInstanceState) {
        // Read back in onCreate under the same three keys.
        savedInstanceState.putBoolean("fullscreen", fullscreen);
        savedInstanceState.putBoolean("slideshow", slideshowRunning);
        savedInstanceState.putBoolean("hideActionBar", actionBarHidden);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onTap() {
        // Each tap toggles the action bar and refits the map padding to the new state.
        actionBarHidden = !actionBarHidden;
        if (actionBarHidden) {
            getSupportActionBar().hide();
        } else {
            getSupportActionBar().show();
        }
        updateMapPadding();
        // During a slideshow a tap keeps fullscreen with the status bar hidden; otherwise it
        // switches fullscreen, entering it with the status bar still shown.
        if (slideshowRunning) {
            enterFullscreen(true);
        } else if (fullscreen) {
            exitFullscreen();
        } else {
            enterFullscreen(false);
        }
    }
}
