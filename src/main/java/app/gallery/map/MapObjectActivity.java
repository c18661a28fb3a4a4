/*
 * Shows one media object at a time in a swipeable gallery beside a map, with a marker at the
 * object's stored coordinates or at a location derived from its date. onCreate reads the starting
 * object from the intent or saved state, and onServiceReady hands it to updateUi. updateUi
 * queries, sorts and positions a cursor on a background thread, then installs it as the adapter on
 * the UI thread. Gallery index changes go to onIndexChanged, which reloads the object's row,
 * places the marker, updates title and buttons, and refreshes the cluster overlays through
 * loadMapObjects. The map is created asynchronously, so marker code either uses the ready map or
 * defers to getMapAsync.
 */
package app.gallery.map;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import biz.pelterix.android.commons.video.VideoPlayerActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import dialogs.CaptionSaveHost;
import dialogs.DeleteObjectDialog;

import app.browser.DocumentBrowser;
import app.filelist.ObjectFolder;
import app.files.FileOpener;
import app.map.cluster.ClusterRenderer;
import app.store2.ObjectStore;

import app.base.BaseActivity;

import eu.brisario.android.commons.gallery.GalleryListener;
import eu.brisario.android.commons.gallery.GalleryView;

import app.db.ClusterDatabase;
import cursor.MediaCursor;

import tiles.OverlayTileProvider;
import tiles.TileProviders;

import sorting.NameComparator;
import sorting.DateComparator;
import sorting.SizeComparator;
import sorting.DistanceComparator;
import sorting.ObjectCursor;

import captions.CaptionListener;
import metadata.GeoTagReader;

import folder.FolderItem;

import mime.FileMimeLookup;

import geo.GeoPoint;

import media.MediaObject;

import res.IdRes;
import res.LayoutRes;
import res.StringIds;

import app.time.TimeRange;

import location.LocationSource;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Subclasses supply storage of locations and captions, the time zone, filter state, overlays and
 * the date-to-location lookup; this class handles layout, map setup, marker placement and cursor
 * loading.
 */
public abstract class MapObjectActivity<S> extends BaseActivity<S>
        implements CaptionSaveHost, GalleryListener, CaptionListener, GoogleMap.OnMarkerDragListener {
    /**
     * Gallery index of the shown object; it stays null until the first onIndexChanged, and
     * getCurrentUri and getCurrentObject return null until then.
     */
    private Integer position = null;
    protected GoogleMap map = null;
    private ObjectAdapter adapter = null;
    protected boolean captionVisible = true;
    protected float mapWeight;
    /**
     * When true, an object without coordinates still gets a marker at the location
     * getLocationForDate returns for its date.
     */
    protected boolean useDateLocation = true;
    protected Short objectType = null;
    /**
     * Set per object in onIndexChanged; updateMarkerIcon recolors only markers of objects for
     * which this is false.
     */
    protected boolean hasCoordinates = false;
    protected ClusterDatabase cursor = null;
    private Date date = null;
    private Marker marker = null;
    private ObjectStore database = null;
    /**
     * Starting object from onCreate: a MediaObject from extras or saved state, or a File for a
     * view intent; onServiceReady passes it to updateUi once and then clears it.
     */
    private Object currentObject;
    /**
     * Token of the latest updateUi request; each background step compares its own id with this so
     * that only the newest request installs a cursor. It is volatile because the refresh thread
     * reads it.
     */
    private volatile long loadId = 0L;
    private ObjectFolder objectFolder;
    /**
     * Set while loadMapObjects has a render pass running, so overlapping calls return at once
     * instead of rendering twice.
     */
    private final AtomicBoolean adding = new AtomicBoolean(false);
    private int sortMode;
    protected TileOverlay tileOverlay = null;

    public MapObjectActivity(Class<S> clazz) {
        super(clazz, 1);
    }

    /**
     * Map-ready callback target used by onIndexChanged; it stores the map and places the marker
     * from the objectType and date fields as they are when the callback runs.
     */
    private void showOnMap(GeoPoint gp, final GoogleMap map) {
        this.map = map;
        placeMarker(gp, objectType, date);
    }

    /**
     * Ignores captions for a URI other than the one shown, since a caption read may finish after
     * the user has moved on; showing a caption also reveals the save button.
     */
    private void showCaption(Uri uri, final String caption) {
        if(uri.equals(getCurrentUri())) {
            final TextView captionView = findViewById(IdRes.captionView);
            captionView.setText(caption);
            findViewById(IdRes.captionSaveButton).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Map-ready callback target used by refreshMarker; unlike showOnMap it takes type and date
     * captured from the cursor, not from fields.
     */
    private void showOnMapReady(GeoPoint gp, Short type, Date date, final GoogleMap map) {
        this.map = map;
        placeMarker(gp, type, date);
    }

    /**
     * Replaces any existing marker; stored coordinates win, and the date-derived location is used
     * only when there are none and useDateLocation is set. The marker is draggable only for object
     * type 3, and the camera pans to whichever position was chosen. With no position the map stays
     * put and no marker exists.
     */
    private void placeMarker(GeoPoint gp, Short type, Date date) {
        removeMarker();
        boolean draggable = type != null && type == 3;
        LatLng latLng = null;
        if(gp != null) {
            latLng = new LatLng(gp.getLatitude(), gp.getLongitude());
            marker = map.addMarker(new MarkerOptions()
                    .position(latLng)
                    .draggable(draggable)
                    .title(getString(StringIds.markerTitle))
                    .snippet(latLng.latitude + ", " + latLng.longitude));
        }
        else if(useDateLocation) {
            latLng = getLocationForDate(date);
            if(latLng != null) {
                marker = map.addMarker(new MarkerOptions()
                        .position(latLng)
                        .draggable(draggable)
                        .title(getString(StringIds.markerTitle))
                        .snippet(latLng.latitude + ", " + latLng.longitude));
                // Only date-derived markers get the colored icon; markers at stored coordinates
                // keep the default icon.
                updateMarkerIcon();
            }
        }
        if(latLng != null) map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
    }

    /**
     * Runs once the base activity's service is available, since updateUi queries the store.
     * Clearing currentObject makes later updateUi calls pass null, which keeps the current gallery
     * position.
     */
    @Override
    public void onServiceReady() {
        updateUi(currentObject);
        currentObject = null;
        findViewById(IdRes.videoButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = getCurrentUri();
                if (uri != null) {
                    // Local files go to FileOpener; any other scheme opens the built-in player,
                    // which receives the URI as a string extra named uri.
                    if (uri.getScheme().equals("file")) {
                        FileOpener.open(MapObjectActivity.this, new File(uri.getPath()));
                    } else {
                        Intent intent = new Intent(MapObjectActivity.this, VideoPlayerActivity.class);
                        intent.putExtra("uri", uri.toString());
                        startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Creates a marker at the current camera center when none exists, using the same draggability
     * rule as placeMarker, so callers can then move or save it.
     */
    protected void ensureMarker() {
        if(marker == null) {
            boolean draggable = objectType != null && objectType == 3;
            LatLng latLng = map.getCameraPosition().target;
            marker = map.addMarker(new MarkerOptions()
                    .position(latLng)
                    .draggable(draggable)
                    .title(getString(StringIds.markerTitle))
                    .snippet(latLng.latitude + ", " + latLng.longitude));
        }
    }

    protected LatLng getMarkerPosition() {
        if(marker == null) return null;
        return marker.getPosition();
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
        // nothing to do
    }

    @Override
    public void onMarkerDrag(Marker marker) {
        // nothing to do
    }

    /**
     * After a drag, re-reads the object's stored coordinates and asks for confirmation only if the
     * marker now differs, or if the object had no coordinates. Comparison is exact on doubles, so
     * any movement counts. Cancelling leaves the marker where it was dropped.
     */
    @Override
    public void onMarkerDragEnd(Marker marker) {
        MediaCursor cursor = database.queryObjectById(getCurrentObject());
        if(cursor.moveToFirst()) {
            GeoPoint gp = cursor.getGeoPoint();
            LatLng latLng = getMarkerPosition();
            if(gp == null || gp.getLatitude() != latLng.latitude || gp.getLongitude() != latLng.longitude) {
                new AlertDialog.Builder(this).setTitle(StringIds.confirmSaveTitle)
                        .setMessage(StringIds.confirmSaveMessage)
                        .setCancelable(false)
                        .setPositiveButton(StringIds.positiveButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                if (id == DialogInterface.BUTTON_POSITIVE) {
                                    saveMarkerLocation();
                                }
                            }
                        }).setNegativeButton(android.R.string.cancel, null).create().show();
            }
        }
        // The cursor is closed whether or not a row was found.
        cursor.close();
    }

    /**
     * Picks the starting object from one of three sources. Saved state wins when it holds a
     * MediaObject and this is not a view intent. A view intent turns the data URI's path into a
     * File, with no folder and sort mode 0. Otherwise the extras are used. Folder and sort mode
     * always come from the extras, not the saved state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = ObjectStore.getInstance(this);
        Intent intent = getIntent();
        if(intent == null) {
            finish();
            return;
        }
        if (savedInstanceState != null && savedInstanceState.getSerializable("objectReference") instanceof MediaObject && !Intent.ACTION_VIEW.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            currentObject = savedInstanceState.getSerializable("objectReference");
            objectFolder = (ObjectFolder) extras.getSerializable("objectFolder");
            sortMode = extras.getInt("sortMode");
        }
        else if(Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            currentObject = new File(uri.getPath());
            objectFolder =  null;
            sortMode = 0;
        }
        else {
            Bundle extras = intent.getExtras();
            currentObject = extras.getSerializable("objectReference");
            objectFolder = (ObjectFolder) extras.getSerializable("objectFolder");
            sortMode = extras.getInt("sortMode");
        }
        // Must come before setContentView, because window features cannot be requested after
        // content is set.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(LayoutRes.mapObject);
        MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(IdRes.mapFragment);
        // The map arrives asynchronously; until then map is null, and loadMapObjects and marker
        // placement either return or defer.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                MapObjectActivity.this.map = map;
                UiSettings uiSettings = map.getUiSettings();
                uiSettings.setAllGesturesEnabled(true);
                uiSettings.setMyLocationButtonEnabled(false);
                switch(getMapType()) {
                    case 0: // Google None
                        map.setMapType(GoogleMap.MAP_TYPE_NONE);
                        map.resetMinMaxZoomPreference();
                        setTileProvider(null);
                        break;
                    case 1: // Google Normal
                        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        map.resetMinMaxZoomPreference();
                        setTileProvider(null);
                        break;
                    case 2: // Google Satellite
                        map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        map.resetMinMaxZoomPreference();
                        setTileProvider(null);
                        break;
                    case 3: // Google Terrain
                        map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                        map.resetMinMaxZoomPreference();
                        setTileProvider(null);
                        break;
                    case 4: // Google Hybrid
                        map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        map.resetMinMaxZoomPreference();
                        setTileProvider(null);
                        break;
                    case 5: // OSM tiles
                        map.setMapType(GoogleMap.MAP_TYPE_NONE);
                        map.setMaxZoomPreference(20.0f);
                        setTileProvider(TileProviders.create("OSM"));
                        break;
                    case 6: // Watercolor tiles
                        map.setMapType(GoogleMap.MAP_TYPE_NONE);
                        map.setMaxZoomPreference(14.0f);
                        setTileProvider(TileProviders.create("Watercolor"));
                        break;
                }
                // Default zoom is seven levels below the map's maximum, clamped at 0; e.g. max 21
                // gives 14 and max 5 gives 0. It is used only when no zoom was saved by onPause.
                float defaultZoom = map.getMaxZoomLevel() - 7.0f;
                if(defaultZoom < 0f) defaultZoom = 0f;
                // Camera state is shared with other screens through the preferences file named
                // PhotoGalleryActivity; with nothing saved the camera starts at 0,0 with no tilt
                // or bearing.
                final SharedPreferences settings = getSharedPreferences("PhotoGalleryActivity", MODE_PRIVATE);
                LatLng latLng = new LatLng(settings.getFloat("latitude", 0f), settings.getFloat("longitude", 0f));
                map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng,
                        settings.getFloat("zoom", defaultZoom), settings.getFloat("tilt", 0f), settings.getFloat("bearing", 0f))));
                map.setOnMarkerDragListener(MapObjectActivity.this);
                // The first overlay load happens here, not in onCreate, because it needs the map.
                loadMapObjects(true, true);
                invalidateOptionsMenu();
            }
        });
        findViewById(IdRes.deleteButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeleteObjectDialog.newInstance(getCurrentObject()).show(getFragmentManager(), "Delete Object Dialog");
            }
        });
        findViewById(IdRes.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, getCurrentUri());
                startActivity(Intent.createChooser(shareIntent, getResources().getString(StringIds.shareTitle)));
            }
        });
        findViewById(IdRes.captionSaveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView captionView = findViewById(IdRes.captionView);
                String caption = captionView.getText().toString();
                saveCaption(getCurrentUri(), caption);
            }
        });
        // A tap on the divider collapses the map pane to weight 0; setMapWeight does not persist a
        // zero weight.
        final View view = findViewById(IdRes.dividerView);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapWeight = 0f;
                setMapWeight(mapWeight);
                invalidateOptionsMenu();
            }
        });
        // Drags the divider to resize the panes, along the width in landscape and the height
        // otherwise. Sizes are taken at touch-down, and each move sets the map weight to v2 / (v1
        // + v2). For example, left 600, right 400 and a move of 100 give 500 / 1000 = 0.5. The
        // weight is clamped to 0.2 through 0.8.
        view.setOnTouchListener(new View.OnTouchListener() {
            private boolean horizontal, dragging;
            private float startX, startY;
            private float size1, size2;
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                float currentX = motionEvent.getRawX();
                float currentY = motionEvent.getRawY();
                switch(motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        horizontal = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                        startX = currentX;
                        startY = currentY;
                        View leftPane = findViewById(IdRes.leftPane);
                        View rightPane = findViewById(IdRes.rightPane);
                        if(horizontal) {
                            size1 = leftPane.getWidth();
                            size2 = rightPane.getWidth();
                        }
                        else {
                            size1 = leftPane.getHeight();
                            size2 = rightPane.getHeight();
                        }
                        dragging = true;
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        float diff;
                        if(horizontal) diff = currentX - startX;
                        else diff = currentY - startY;
                        float v1 = size1 - diff;
                        float v2 = size2 + diff;
                        float newWeight = v2 / (v1 + v2);
                        if(newWeight < 0.2) newWeight = 0.2f;
                        else if(newWeight > 0.8) {
                            newWeight = 0.8f;
                            // Reaching the upper clamp counts as a drag, so lifting the finger
                            // there is not treated as a tap.
                            dragging = false;
                        }
                        // Weights are compared in whole percent, so sub-percent jitter neither
                        // relayouts nor cancels the tap. The first real change clears dragging, so
                        // ACTION_UP performs a click only when the finger never resized the panes.
                        if((int) (newWeight * 100) != (int) (mapWeight * 100)) {
                            dragging = false;
                            mapWeight = newWeight;
                            setMapWeight(mapWeight);
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                        if(dragging) {
                            view.performClick();
                        }
                }
                // Consuming every event keeps the move and up events coming to this listener after
                // touch-down.
                return true;
            }
        });
        setMapWeight(mapWeight);
        GalleryView galleryView = findViewById(IdRes.galleryView);
        galleryView.addListener(this);
        setCaptionVisible(captionVisible);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shared ClusterDatabase owns the last installed cursor and is closed here; the store
        // instance from onCreate is released too.
        if(cursor != null) cursor.close();
        ObjectStore.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the camera so the next launch, or another screen using the same preferences file,
        // restores it in onMapReady.
        if(map != null) {
            CameraPosition position = map.getCameraPosition();
            final SharedPreferences settings = getSharedPreferences("PhotoGalleryActivity", MODE_PRIVATE);
            settings.edit().putFloat("bearing", position.bearing).putFloat("latitude", (float) position.target.latitude).
                    putFloat("longitude", (float) position.target.longitude).putFloat("tilt", position.tilt).
                    putFloat("zoom", position.zoom).apply();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the shown item so a recreated activity reopens on it; nothing is stored before
        // the first index change.
        if(position != null) savedInstanceState.putSerializable("objectReference", adapter.getItem(position));
    }

    protected abstract void saveLocation(Uri uri, GeoPoint geoPoint);

    /**
     * Re-reads the current object and redraws its marker, removing it when the row is gone. The
     * cursor is closed before any map work, and a map not yet ready is handled through
     * getMapAsync.
     */
    protected void refreshMarker() {
        final MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(IdRes.mapFragment);
        if(mapFragment == null) return;
        final MediaObject currentObject = getCurrentObject();
        if(currentObject == null) return;
        final MediaCursor cursor = database.queryObjectById(currentObject);
        if(!cursor.moveToFirst()) {
            removeMarker();
            cursor.close();
            return;
        }
        final GeoPoint gp = cursor.getGeoPoint();
        final Short type = cursor.getObjectType();
        final Date date = cursor.getDate(getTimeZone());
        cursor.close();
        if(map != null) placeMarker(gp, type, date);
        else mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                showOnMapReady(gp, type, date, map);
            }
        });
    }

    protected Uri getCurrentUri() {
        if(adapter != null && position != null) return adapter.getUri(position);
        else return null;
    }

    protected MediaObject getCurrentObject() {
        if(adapter != null && position != null) return adapter.getItem(position);
        else return null;
    }

    /**
     * Restyles every overlay on a worker thread and renders each on the UI thread. The latch lets
     * the adding flag clear only after every render has run. Calls made while a pass is running,
     * or before the map exists, do nothing. The day range is taken on the calling thread before
     * the worker starts.
     */
    protected void loadMapObjects(boolean updateIcons, final boolean updateLabels) {
        if(map == null) return;
        if(adding.getAndSet(true)) return;
        final TimeRange dayRange = getDayRange();
        new Thread("Map Object Adder") {
            @Override
            public void run() {
                try {
                    final Collection<ClusterRenderer> overlays = getOverlays();
                    final CountDownLatch signal = new CountDownLatch(overlays.size());
                    for (final ClusterRenderer overlay : overlays) {
                        // Only styling runs off the UI thread; map drawing must happen on the UI
                        // thread, so render is posted.
                        overlay.applyStyle(getMapType(), updateIcons, updateLabels, dayRange);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                overlay.render(map);
                                signal.countDown();
                            }
                        });
                    }
                    signal.await();
                    adding.set(false);
                } catch(InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }.start();
    }

    /**
     * Caption readers call this from their own thread, so display is posted to the UI thread.
     */
    @Override
    public void onCaption(final Uri uri, final String caption) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showCaption(uri, caption);
            }
        });
    }

    protected FolderItem getObjectFolder() {
        return objectFolder;
    }

    protected abstract void setCaption(Spanned caption);

    protected abstract void saveCaption(Uri uri, String caption);

    protected abstract boolean isFilterEnabled();

    /**
     * Satellite and hybrid map types (2 and 4) get a cyan marker, the rest violet. Objects with
     * stored coordinates are skipped.
     */
    protected void updateMarkerIcon() {
        if(marker != null && !hasCoordinates) {
            int mapType = getMapType();
            float hue = mapType == 2 || mapType == 4 ? BitmapDescriptorFactory.HUE_CYAN : BitmapDescriptorFactory.HUE_VIOLET;
            marker.setIcon(BitmapDescriptorFactory.defaultMarker(hue));
        }
    }

    /**
     * Saves the marker position for the current URI, or null coordinates when there is no marker.
     */
    protected void saveMarkerLocation() {
        final Uri uri = getCurrentUri();
        LatLng latLng = getMarkerPosition();
        if(latLng == null) saveLocation(uri, null);
        else saveLocation(uri, new GeoPoint(latLng.latitude, latLng.longitude));
    }

    protected abstract Collection<ClusterRenderer> getOverlays();

    protected void removeMarker() {
        if(marker != null) {
            marker.remove();
            marker = null;
        }
    }

    protected boolean hasMarker() {
        return marker != null;
    }

    /**
     * Removes any previous tile overlay first, so at most one exists. A null provider clears the
     * attribution caption; otherwise the tiles are drawn at z-index -1 and the provider's
     * attribution is shown. It needs a ready map, which is why it is called from onMapReady.
     */
    protected void setTileProvider(OverlayTileProvider provider) {
        if(tileOverlay != null) {
            tileOverlay.remove();
            tileOverlay = null;
        }
        if(provider == null) setCaption(null);
        else {
            tileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(provider).zIndex(-1));
            setCaption(provider.getAttribution());
        }
    }

    /**
     * Clears the caption and hides its save button first, so nothing from the previous object
     * stays visible while this one's caption is read. It then reloads the object's row and updates
     * marker, title and buttons. If the row is gone, the actions and title are cleared instead.
     */
    @Override
    public void onIndexChanged(int oldIndex, final int newIndex) {
        if(adapter == null) return;
        position = newIndex;
        View captionSaveButton = findViewById(IdRes.captionSaveButton);
        captionSaveButton.setVisibility(View.INVISIBLE);
        TextView captionView = findViewById(IdRes.captionView);
        captionView.setText(null);
        MediaObject item = adapter.getItem(newIndex);
        final MediaCursor cursor = database.queryObjectById(item);
        if(cursor.moveToFirst()) {
            objectType = cursor.getObjectType();
            hasCoordinates = cursor.getGeoPoint() != null;
            final GeoPoint gp = cursor.getGeoPoint();
            final TimeZone timeZone = getTimeZone();
            date = cursor.getDate(timeZone);
            MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(IdRes.mapFragment);
            if(mapFragment != null) {
                if(map != null) placeMarker(gp, objectType, date);
                else mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap map) {
                        showOnMap(gp, map);
                    }
                });
            }
            // The title needs the date read above; place and country come from the same row.
            updateTitle(newIndex, timeZone, date, cursor.getPlaceName(), cursor.getCountryName());
            final Uri uri = adapter.getUri(newIndex);
            if(uri == null) {
                findViewById(IdRes.deleteButton).setVisibility(View.INVISIBLE);
                findViewById(IdRes.shareButton).setVisibility(View.INVISIBLE);
            }
            else {
                findViewById(IdRes.deleteButton).setVisibility(View.VISIBLE);
                String scheme = uri.getScheme();
                // Sharing is offered only for URIs with a scheme outside this list; a null scheme
                // also hides it.
                if(scheme == null || scheme.equals("dbx") || scheme.equals("smb") || scheme.equals("onedrv") ||
                        scheme.equals("gdrive") || scheme.equals("ftp"))
                    findViewById(IdRes.shareButton).setVisibility(View.INVISIBLE);
                else findViewById(IdRes.shareButton).setVisibility(View.VISIBLE);
                // Only type 3 objects get a caption read, on its own thread, with the result
                // delivered to onCaption.
                if(objectType == 3) {
                    Thread thread = new Thread("IPTCCaptionAbstract") {
                        @Override
                        public void run() {
                            GeoTagReader.readCaption(MapObjectActivity.this, uri, MapObjectActivity.this);
                        }
                    };
                    thread.start();
                }
            }
            findViewById(IdRes.videoButton).setVisibility(objectType == 5 ? View.VISIBLE : View.INVISIBLE);
            cursor.close();
            // Overlays are restyled without new icons or labels, since only the selection changed.
            loadMapObjects(false, false);
        }
        else {
            findViewById(IdRes.deleteButton).setVisibility(View.INVISIBLE);
            findViewById(IdRes.shareButton).setVisibility(View.INVISIBLE);
            ActionBar actionBar = getSupportActionBar();
            if(actionBar != null) {
                actionBar.setTitle("");
                actionBar.setSubtitle("");
            }
            objectType = null;
            hasCoordinates = false;
            cursor.close();
        }
    }

    /**
     * Loads, sorts and positions the object cursor off the UI thread, then installs it on the UI
     * thread. A new call replaces loadId, and the worker stops at each checkpoint once the id no
     * longer matches, closing its cursor. A File object first becomes a folder for its parent
     * directory, so a file opened from outside browses its siblings.
     */
    protected void updateUi(final Object object) {
        final boolean filterEnabled = isFilterEnabled();
        final int sortMode = this.sortMode;
        // elapsedRealtime serves as the request id; a later call gets a newer value and makes
        // older requests stale.
        final long requestId = loadId = SystemClock.elapsedRealtime();
        new Thread("Refresh") {
            public void run() {
                if(object instanceof File) {
                    File file = (File) object;
                    try {
                        // Canonical paths resolve links and relative parts before the parent
                        // folder is built; on failure the path is used as given.
                        file = file.getCanonicalFile();
                    } catch (IOException e) {
                        file = (File) object;
                    }
                    try {
                        getActivityLogger().logFile(file);
                    } catch (IOException e) {
                        // ignore
                    }
                    final StringBuilder b = new StringBuilder();
                    b.append(Uri.fromFile(file.getParentFile()).toString());
                    b.append("/");
                    final String path = b.toString();
                    objectFolder = new ObjectFolder(1, path, FileMimeLookup.lookup(path),
                            1, 0, null);
                }
                // The query runs before sorting, so a stale request is dropped before the sort is
                // paid for.
                final ObjectCursor objectCursor = new ObjectCursor(database.queryFiltered(objectFolder, filterEnabled, getTimeZone()).getWrappedCursor());
                if(requestId != loadId) {
                    objectCursor.close();
                    return;
                }
                // Modes 0 and 1 sort by date, 2 and 3 by distance from the current location, 4 and
                // 5 by name, and 6 by size. The boolean picks the direction; any other mode keeps
                // query order.
                switch(sortMode) {
                    case 0:
                        objectCursor.sort(new DateComparator(false, getTimeZone()));
                        break;
                    case 1:
                        objectCursor.sort(new DateComparator(true, getTimeZone()));
                        break;
                    case 2:
                        objectCursor.sort(new DistanceComparator(LocationSource.getLocation(MapObjectActivity.this), true));
                        break;
                    case 3:
                        objectCursor.sort(new DistanceComparator(LocationSource.getLocation(MapObjectActivity.this), false));
                        break;
                    case 4:
                        objectCursor.sort(new NameComparator(true));
                        break;
                    case 5:
                        objectCursor.sort(new NameComparator(false));
                        break;
                    case 6:
                        objectCursor.sort(new SizeComparator(false));
                        break;
                }
                if(requestId != loadId) {
                    objectCursor.close();
                    return;
                }
                int pos = 0;
                // A MediaObject is found directly, and a File by scanning titles for its name.
                // With no match the position stays 0.
                if(object instanceof MediaObject) {
                    objectCursor.moveToObject((MediaObject)object);
                    pos = objectCursor.getPosition();
                }
                else if(object instanceof File) {
                    String targetName = ((File) object).getName();
                    while(objectCursor.moveToNext()) {
                        if(targetName.equals(objectCursor.getTitle())) {
                            pos = objectCursor.getPosition();
                            break;
                        }
                    }
                }
                if(requestId != loadId) {
                    objectCursor.close();
                    return;
                }
                final int pos2 = pos;
                runOnUiThread(() -> applyCursor(requestId, objectCursor, object, pos2));
            }

            // Runs on the UI thread and checks the id again, since a newer request may have
            // started while this was queued. An empty result finishes the activity. A null object
            // keeps the current position, and a position past the end clamps to the last row; e.g.
            // position 7 with 5 rows shows row 4.
            private void applyCursor(long requestId, ObjectCursor objectCursor, Object object, int pos) {
                if(requestId != loadId) {
                    objectCursor.close();
                    return;
                }
                if(objectCursor.getCount() == 0) {
                    objectCursor.close();
                    finish();
                    return;
                }
                if(object == null) {
                    if(position != null) pos = position;
                    else pos = 0;
                }
                if(pos < objectCursor.getCount()) objectCursor.moveToPosition(pos);
                else objectCursor.moveToLast();
                int index = objectCursor.getPosition();
                // The existing ClusterDatabase is kept and given the new cursor, so holders of it
                // see the new data; a new one is made only the first time.
                if(MapObjectActivity.this.cursor != null) {
                    MapObjectActivity.this.cursor.setCursor(objectCursor);
                }
                else MapObjectActivity.this.cursor = new ClusterDatabase(objectCursor);
                adapter = new ObjectAdapter(cursor, database);
                GalleryView galleryView = findViewById(IdRes.galleryView);
                galleryView.setMediaSupplier(adapter, index);
                // Icons are rebuilt because the object set may have changed.
                loadMapObjects(true, false);
            }
        }.start();
    }

    protected abstract TimeZone getTimeZone();

    /**
     * Prefers the folder's own time range. Otherwise, it uses the calendar day of the current
     * object's date in getTimeZone, from midnight to one millisecond before the next midnight;
     * e.g. 14:30 gives 00:00:00.000 to 23:59:59.999. With neither, it returns null.
     */
    protected TimeRange getDayRange() {
        TimeRange timeRange = null;
        TimeZone timeZone = getTimeZone();
        if(objectFolder != null) {
            timeRange = DocumentBrowser.toTimeRange(objectFolder, timeZone);
        }
        if(timeRange == null) {
            if(date != null) {
                GregorianCalendar start = new GregorianCalendar(timeZone);
                start.setTime(date);
                start.set(Calendar.HOUR_OF_DAY, 0);
                start.set(Calendar.MINUTE, 0);
                start.set(Calendar.SECOND, 0);
                start.set(Calendar.MILLISECOND, 0);
                GregorianCalendar end = (GregorianCalendar) start.clone();
                end.add(Calendar.DAY_OF_MONTH, 1);
                timeRange = new TimeRange(start.getTimeInMillis(), end.getTimeInMillis() - 1);
            }
        }
        return timeRange;
    }

    protected abstract LatLng getLocationForDate(Date date);

    /**
     * Landscape shows a long date and time with "index/count: " in front, e.g. "3/12: ..." for
     * position 2 of 12. Portrait shows a short date with a medium time and no count.
     */
    protected void updateTitle(int pos, TimeZone timeZone, Date date, String placeName, String countryName) {
        // determine orientation
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // get date String
        String date_string;
        if(date != null) {
            DateFormat dateFormat;
            if(landscape) dateFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
            else dateFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
            dateFormat.setTimeZone(timeZone);
            date_string = dateFormat.format(date);
        }
        else date_string = getResources().getString(StringIds.noDate);
        // get location String
        String location;
        // Both names null gives the no-caption text, and two non-empty names are joined with a
        // comma. A single non-empty name is used alone when the other is null. Any other mix, such
        // as an empty place name, gives an empty subtitle.
        if(placeName == null && countryName == null) location = getResources().getString(StringIds.noCaption);
        else if(placeName != null && !placeName.isEmpty() && countryName != null && !countryName.isEmpty())
            location = placeName + ", " + countryName;
        else if(placeName == null && countryName != null && !countryName.isEmpty()) location = countryName;
        else if(placeName != null && !placeName.isEmpty() && countryName == null) location = placeName;
        else location = "";
        // set title and subtitle
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            // The adapter count is read here, so the title needs the adapter set, which holds
            // whenever onIndexChanged is called.
            int size = adapter.getCount();
            if (!landscape)
                actionBar.setTitle(date_string);
            else
                actionBar.setTitle((pos + 1) + "/" + size + ": " + date_string);
            actionBar.setSubtitle(location);
        }
    }

    /**
     * Weight of the map pane from default preferences, 0.375 when nothing was stored.
     */
    protected float getSavedMapSize() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getFloat("prefMapSize", 0.375f);
    }

    /**
     * Stored in this activity's own preferences, apart from the camera and pane-size settings; the
     * default equals GoogleMap.MAP_TYPE_NORMAL, which is 1 and maps to the normal case in
     * onMapReady.
     */
    protected int getMapType() {
        return getPreferences(MODE_PRIVATE).getInt("mapType", GoogleMap.MAP_TYPE_NORMAL);
    }



    /**
     * Only positive weights are saved, so collapsing the map is not remembered. The gallery pane
     * gets the rest of the weight, e.g. 0.375 leaves 0.625. Moving the gallery to its current
     * index lays the shown item out again at the new size.
     */
    protected void setMapWeight(float mapWeight) {
        if(mapWeight > 0) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            prefs.edit().putFloat("prefMapSize", mapWeight).apply();
        }
        View leftPane = findViewById(IdRes.leftPane);
        View rightPane = findViewById(IdRes.rightPane);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) leftPane.getLayoutParams();
        layoutParams.weight = 1.0f - mapWeight;
        leftPane.setLayoutParams(layoutParams);
        layoutParams = (LinearLayout.LayoutParams) rightPane.getLayoutParams();
        layoutParams.weight = mapWeight;
        rightPane.setLayoutParams(layoutParams);
        GalleryView galleryView = findViewById(IdRes.galleryView);
        galleryView.moveTo(galleryView.getCurrentIndex());
    }

    /**
     * INVISIBLE rather than GONE, so the caption keeps its space and the layout does not shift.
     */
    protected void setCaptionVisible(boolean panelVisible) {
        View captionView = findViewById(IdRes.captionView);
        if(panelVisible) captionView.setVisibility(View.VISIBLE);
        else captionView.setVisibility(View.INVISIBLE);
    }

    /**
     * Takes effect the next time onMapReady reads it; the current map is not changed here.
     */
    protected void setMapType(int mapType) {
        getPreferences(MODE_PRIVATE).edit().putInt("mapType", mapType).apply();
    }
}
