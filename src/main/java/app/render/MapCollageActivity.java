/*
 * Builds a photo collage on screen from a chosen template and exports it as a JPEG. setupCollage
 * reads the photo URIs from the intent and waits for the container's first layout, then keeps only
 * templates with no more photo cells than photos, loads one and lists the rest as thumbnails;
 * onCreate here does not call it. loadTemplate sizes the collage and has buildLayout place
 * gallery, text and map cells, and each map cell starts a MapAreaInitializer thread. That thread
 * reads the track and photo geotags and posts marker, track and camera work to the main thread. A
 * generation counter, bumped on every template load, makes any pending step from an older template
 * return early. renderCollage draws every placed cell into one bitmap, and the asynchronous map
 * snapshot and the render loop agree through an AtomicBoolean on which of them saves.
 */
package app.render;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import eu.brisario.android.commons.gallery.GalleryListener;
import eu.brisario.android.commons.gallery.GalleryView;

import tiles.OverlayTileProvider;
import tiles.TileProviders;

import common.ExportFiles;

import app.bitmap.UriImageProvider;

import metadata.GeoTagReader;

import geo.GeoPoint;

import resourceIds.AppStrings;
import resourceIds.ColorIds;
import resourceIds.MenuIds;
import resourceIds.ViewIds;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class MapCollageActivity extends AppCompatActivity implements
	GalleryListener {
	/**
	 * Shared by all instances; used for the random first template and the random-template button.
	 */
	private static final Random random = new Random();
	/**
	 * When true, the first template after layout is picked at random; otherwise the first filtered
	 * template is used.
	 */
	private final boolean shuffleTemplates;
	private final int layoutResId;
	/**
	 * The overlay currently on the map; applyTileOverlay removes it before adding another, so at
	 * most one is kept here.
	 */
	protected TileOverlay tileOverlay = null;
	/**
	 * Set only by the map configuration callbacks and nulled by applyTemplate; while null,
	 * renderCollage refuses to export and onIndexChanged does nothing.
	 */
	private GoogleMap googleMap = null;
	/**
	 * Every map frame gets this same id, and both the fragment replace and findFragmentById in
	 * detachMapFragment look it up by it.
	 */
	private final static int mapFragmentId = ViewIds.mapFrame;
	/**
	 * Collage size in pixels, fixed by loadTemplate; renderCollage uses it for the bitmap and to
	 * turn cell fractions into offsets.
	 */
	private int collageWidth;
	private int collageHeight;
	private ArrayList<Uri> photoUris;
	/**
	 * Caption over the map cell that shows tile attribution; it is not in placedCells, so it
	 * reaches the export only through drawMapSnapshot.
	 */
	private PlacedCell captionEntry = null;
	private CollageTemplate currentTemplate = null;
	/**
	 * Rebuilt by each buildLayout, with media and text cells first and map cells last;
	 * renderCollage draws in this order.
	 */
	private final List<PlacedCell> placedCells = new ArrayList<>();
	/**
	 * Markers from both the initializer and onIndexChanged, so a photo change can remove them all.
	 */
	private List<Marker> markers = new ArrayList<>();
	private Polyline track = null;
	private boolean isMapFragmentAttached = false;
	/**
	 * Bumped by loadTemplate; each async step compares its captured value with this one and
	 * returns on mismatch.
	 */
	private AtomicInteger generation = new AtomicInteger(0);

	public MapCollageActivity(boolean shuffleTemplates, int layoutResId) {
		this.shuffleTemplates = shuffleTemplates;
		this.layoutResId = layoutResId;
	}

	/**
	 * Gives the templates of the set id stored in the "templateSet" preference; filterTemplates
	 * then drops those needing too many photos.
	 */
	protected abstract List<Page> loadTemplates(int setup);

	/**
	 * One-shot background thread per map cell that builds the map's bounds from the track and the
	 * shown photos' geotags, and then posts all map changes through the main-thread handler.
	 */
	private class MapAreaInitializer extends Thread {
		private final int generation;
		private final Handler handler;
		private final FolderGraph locationSource;
		private final MapFragment mapFragment;
		private final List<Uri> uris;
		private final int width;
		private final int height;
		/**
		 * Created lazily, so it stays null when there is neither a track point nor a geotag, which
		 * run uses to skip the camera fit.
		 */
		private LatLngBounds.Builder boundsBuilder = null;

		MapAreaInitializer(Handler handler,
			int generation,
			MapFragment mapFragment,
			List<Uri> uris,
			int width,
			int height,
			FolderGraph locationSource) {
			super("MapAreaInitializer");
			this.handler = handler;
			this.generation = generation;
			this.mapFragment = mapFragment;
			this.uris = uris;
			this.width = width;
			this.height = height;
			this.locationSource = locationSource;
		}

		@Override
		public void run() {
			// Return at once when a newer template was loaded before this thread started.
			if (generation != MapCollageActivity.this.generation.get())
				return;
			// The track comes from the map cell's own content; null or empty simply means no
			// polyline is drawn.
			List<Location> locations = locationSource.getLocations();
			if (locations != null && !locations.isEmpty()) {
				if (boundsBuilder == null)
					boundsBuilder = new LatLngBounds.Builder();
				PolylineOptions polylineOptions = new PolylineOptions();
				for (Location loc : locations) {
					LatLng latLng = new LatLng(loc.getLatitude(),
						loc.getLongitude());
					boundsBuilder.include(latLng);
					polylineOptions.add(latLng);
				}
				// The map type is read here so the track color matches the base map; 150 of 255
				// makes it translucent.
				int mapType = getMapType();
				styleTrack(polylineOptions, mapType, 150);
				if (generation != MapCollageActivity.this.generation.get())
					return;
				// Adding to the map must happen on the main thread, so the built options are
				// handed to the handler.
				handler.post(() -> drawTrackAsync(polylineOptions));
			}

			// Collect geotagged photos (runs on background thread)
			List<GeoPoint> geoPoints = new ArrayList<>();
			// One count per URI; each reader thread counts down whether or not it found a
			// location, so await returns once all are done.
			CountDownLatch countDownLatch = new CountDownLatch(uris.size());
			for (Uri uri : uris) {
				// One thread per photo reads its geotag in parallel; photos without a location or
				// with a read error are skipped.
				new Thread() {
					@Override
					public void run() {
						GeoPoint p = null;
						try {
							p = GeoTagReader.readLocation(MapCollageActivity.this, uri);
						} catch (IOException ignore) {
						}
						if (p != null) {
							// Several reader threads add to the same list, so additions are
							// serialized.
							synchronized (geoPoints) {
								geoPoints.add(p);
							}
						}
						countDownLatch.countDown();
					}
				}.start();
			}

			// On interrupt the thread stops before markers or camera work are posted, though a
			// track may already be posted.
			try {
				countDownLatch.await(); // wait for all photos to be processed
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt(); // restore interrupted state
				return;
			}
			if (generation != MapCollageActivity.this.generation.get())
				return;

			// Each geotag both widens the bounds and gets its own posted marker.
			for (GeoPoint p : geoPoints) {
				LatLng latLng = new LatLng(p.getLatitude(), p.getLongitude());
				if (boundsBuilder == null)
					boundsBuilder = new LatLngBounds.Builder();
				boundsBuilder.include(latLng);
				handler.post(() -> addMarkerAsync(latLng));
			}
			if (generation != MapCollageActivity.this.generation.get())
				return;

			// With bounds, the camera is fitted as well as the map type set; without them, only
			// the map type is configured.
			if (boundsBuilder != null) {
				// Final camera adjust: bounds are ready
				int widthPx = width;
				int heightPx = height;
				LatLngBounds bounds = boundsBuilder.build();
				handler.post(() -> fitMapAsync(widthPx, heightPx, bounds));
			} else if (this.mapFragment != null) {
				handler.post(this::configureMapAsync);
			}
		}

		// Add the marker once the map is available
		private void addMarkerAsync(LatLng latLng) {
			// Checked again on the main thread because a template may have been loaded while the
			// post was queued.
			if (generation != MapCollageActivity.this.generation.get())
				return;
			mapFragment
				.getMapAsync((map) -> addMarkerAt(latLng, map));
		}

		private void addMarkerAt(LatLng latLng, GoogleMap map) {
			if (generation != MapCollageActivity.this.generation.get())
				return;

			// Stored in the activity's list so onIndexChanged can remove these markers later.
			MapCollageActivity.this.markers.add(
				map.addMarker(new MarkerOptions().position(latLng)));
		}

		// Draw the track once the map is available
		private void drawTrackAsync(PolylineOptions polylineOptions) {
			if (generation != MapCollageActivity.this.generation.get())
				return;
			mapFragment.getMapAsync((map) -> drawTrack(polylineOptions, map));
		}

		private void drawTrack(PolylineOptions polylineOptions, GoogleMap map) {
			if (generation != MapCollageActivity.this.generation.get())
				return;
			// Kept in the field returned by getTrack; visibility follows the "showTrack"
			// preference, which defaults to shown.
			track = map.addPolyline(polylineOptions);
			track.setVisible(getPreferences(0).getBoolean("showTrack", true));
		}

		// Adjust the camera once the map is available
		private void fitMapAsync(int width, int height, LatLngBounds bounds) {
			if (generation != MapCollageActivity.this.generation.get())
				return;
			mapFragment.getMapAsync(
				(map) -> configureMapAndCamera(width, height, bounds, map));
		}

		private void configureMapAndCamera(int width,
			int height,
			LatLngBounds bounds,
			GoogleMap map) {
			if (generation != MapCollageActivity.this.generation.get())
				return;

			// Publishing the map here is what lets renderCollage snapshot it and onIndexChanged
			// add markers.
			googleMap = map;
			googleMap.getUiSettings().setMapToolbarEnabled(false);
			// Map type preference: 0 to 4 pick a built-in base map, clear the zoom cap and drop
			// any tile overlay; 5 and 6 hide the base map and draw tiles from a named provider
			// with a zoom cap of 20 or 14; other values leave the type as it was.
			switch (getMapType()) {
			case 0:
				googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
				googleMap.resetMinMaxZoomPreference();
				applyTileOverlay(null);
				break;
			case 1:
				googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				googleMap.resetMinMaxZoomPreference();
				applyTileOverlay(null);
				break;
			case 2:
				googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				googleMap.resetMinMaxZoomPreference();
				applyTileOverlay(null);
				break;
			case 3:
				googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				googleMap.resetMinMaxZoomPreference();
				applyTileOverlay(null);
				break;
			case 4:
				googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				googleMap.resetMinMaxZoomPreference();
				applyTileOverlay(null);
				break;
			case 5:
				// OpenStreetMap
				googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
				googleMap.setMaxZoomPreference(20);
				applyTileOverlay(TileProviders.forName("OSM"));
				break;
			case 6:
				// Watercolor
				googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
				googleMap.setMaxZoomPreference(14);
				applyTileOverlay(TileProviders.forName("Watercolor"));
				break;
			}
			// The width and height are the cell's layout size, as the map view may not be laid out
			// yet. Padding is the smallest of 120, width/3 and height/3: for 600 by 300 px it is
			// min(120, 200, 100) = 100.
			googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,
				width,
				height,
				Math.min(120, Math.min(width / 3, height / 3))));

		}

		// Configure the map type once the map is available
		private void configureMapAsync() {
			// Unlike the other posted steps this one has no check of its own; configureMapType
			// does it once the map is ready.
			mapFragment.getMapAsync((map) -> configureMapType(map));
		}

		/**
		 * Same map type setup as configureMapAndCamera, without a camera move, for maps with no
		 * track or geotag.
		 */
		private void configureMapType(GoogleMap map) {
			if (generation != MapCollageActivity.this.generation.get())
				return;

			googleMap = map;
			googleMap.getUiSettings().setMapToolbarEnabled(false);

			switch (getMapType()) {
			case 0:
				googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
				googleMap.resetMinMaxZoomPreference();
				applyTileOverlay(null);
				break;
			case 1:
				googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				googleMap.resetMinMaxZoomPreference();
				applyTileOverlay(null);
				break;
			case 2:
				googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				googleMap.resetMinMaxZoomPreference();
				applyTileOverlay(null);
				break;
			case 3:
				googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				googleMap.resetMinMaxZoomPreference();
				applyTileOverlay(null);
				break;
			case 4:
				googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				googleMap.resetMinMaxZoomPreference();
				applyTileOverlay(null);
				break;
			case 5:
				// OpenStreetMap
				googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
				googleMap.setMaxZoomPreference(20);
				applyTileOverlay(TileProviders.forName("OSM"));
				break;
			case 6:
				// Watercolor
				googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
				googleMap.setMaxZoomPreference(14);
				applyTileOverlay(TileProviders.forName("Watercolor"));
				break;
			}

		}
	}

	/**
	 * Track color and width per map type: types 1, 3 and 5 get red 200, blue 255 and width 6; type
	 * 6 gets a width of 12; all others get green and blue 255 at width 6.
	 */
	private void styleTrack(PolylineOptions polylineOptions,
		int mapType,
		int alpha) {

		switch (mapType) {
		case 1:
		case 3:
		case 5:
			polylineOptions.color(Color.argb(alpha, 200, 0x00, 0xFF)).width(6);
			break;
		case 6:
			polylineOptions.color(Color.argb(alpha, 150, 50, 200)).width(12);
			break;
		default:
			polylineOptions.color(Color.argb(alpha, 0x00, 0xFF, 0xFF)).width(6);
			break;
		}
	}

	/**
	 * Turns template cells into views sized from fractions of width and height, records each in
	 * placedCells and starts the map work; map views are added last so they sit above the media
	 * and text cells.
	 */
	private View buildLayout(CollageTemplate template,
		int width,
		int height) {
		placedCells.clear();

		RelativeLayout root = new RelativeLayout(this);
		root.setBackgroundColor(template.getBackgroundColor());

		RelativeLayout.LayoutParams textLayoutParams;

		// A shuffled permutation of photo positions: each gallery cell takes the next entry, so
		// photos are placed in random order without repeats, as long as there are no more gallery
		// cells than photos.
		List<Integer> mediaIndices = new ArrayList<>(
			template.getUris().length);
		for (int i = 0; i < template.getUris().length; ++i)
			mediaIndices.add(i);
		Collections.shuffle(mediaIndices);

		int mediaIndex = 0;
		// Collects the photos first shown in gallery cells; the initializer reads only these
		// geotags.
		List<Uri> uris = new ArrayList<>();
		// draw media first
		for (Map.Entry<LayoutCell, Integer> entry : template.getCells()
			.entrySet()) {
			final LayoutCell element = entry.getKey();
			switch (element.getContent().getType()) {
			case 1: // gallery
				// Each gallery gets a provider over every URI of the template, starting at its
				// shuffled index.
				GalleryView galleryView = new GalleryView(this, 2);
				galleryView.addListener(this);
				RelativeLayout.LayoutParams galleryLayoutParams = layoutParams(
					width,
					height,
					element);
				root.addView(galleryView, galleryLayoutParams);
				final int i = mediaIndices.get(mediaIndex);
				galleryView.setMediaSupplier(
					new UriImageProvider(template.getUris()), i);
				placedCells.add(new PlacedCell(element, galleryView));
				// Same index as the gallery start, so the list matches what is on screen.
				uris.add(template.getUris()[i]);
				++mediaIndex;
				break;
			case 2: // text
				TextContent textContent = (TextContent) element.getContent();
				TextView view = new TextView(this);
				textLayoutParams = layoutParams(width, height, element);
				view.setTextColor(textContent.getTextColor());
				view.setBackgroundColor(textContent.getBackgroundColor());
				view.setGravity(textContent.getGravity());
				view.setTypeface(textContent.getTypeface());
				view.setText(textContent.getText());
				view.setTextSize(textContent.getTextSize());
				root.addView(view, textLayoutParams);
				placedCells.add(new PlacedCell(element, view));
				break;
			default:
				break;
			}
		}

		// draw map layer at the end
		for (Map.Entry<LayoutCell, Integer> entry : template.getCells()
			.entrySet()) {
			final LayoutCell element = entry.getKey();
			if (element.getContent().getType() == 0) {
				FrameLayout frameLayout = new FrameLayout(this);
				frameLayout.setId(mapFragmentId);
				RelativeLayout.LayoutParams mapLayoutParams = layoutParams(
					width,
					height,
					element);
				root.addView(frameLayout, mapLayoutParams);
				// The fragment commit is asynchronous, so the initializer reaches the map only
				// through getMapAsync.
				MapFragment mapFragment = attachMapFragment();

				placedCells.add(new PlacedCell(element, mapFragment));
				// The handler is created here on the main thread, so every posted step runs there
				// after buildLayout has returned and captionEntry is already set.
				new MapAreaInitializer(new Handler(),
					generation.get(),
					mapFragment,
					uris,
					mapLayoutParams.width,
					mapLayoutParams.height,
					(FolderGraph) element.getContent()).start();
				// White text at size 10 with top-right gravity, holding the tile attribution that
				// applyTileOverlay writes.
				TextContent textContent1 = new TextContent("",
					Color.WHITE,
					10,
					null,
					0,
					Gravity.TOP | Gravity.RIGHT);
				// The caption covers exactly the map cell's area, so gravity puts the text in the
				// map's top-right corner.
				LayoutCell captionElement = new LayoutCell(textContent1,
					element.getLeft(),
					element.getTop(),
					element.getWidth(),
					element.getHeight());
				TextView mapCaption = new TextView(this);
				mapCaption.setTextColor(textContent1.getTextColor());
				mapCaption.setLinkTextColor(textContent1.getTextColor());
				mapCaption.setTextSize(textContent1.getTextSize());
				// The black shadow keeps the white text readable on light map tiles.
				mapCaption.setShadowLayer(10, 0, 0, Color.BLACK);
				mapCaption.setGravity(textContent1.getGravity());
				textLayoutParams = layoutParams(width,
					height,
					captionElement);
				root.addView(mapCaption, textLayoutParams);
				captionEntry = new PlacedCell(captionElement, mapCaption);
			}
		}
		return root;
	}

	private void detachMapFragment() {
		// Detach the MapFragment
		if (isMapFragmentAttached) {
			// The fragment is found through the shared frame id; if it is no longer there, the
			// flag stays set.
			FragmentManager fragmentManager = getFragmentManager();
			MapFragment mapFragment = (MapFragment) fragmentManager
				.findFragmentById(mapFragmentId);
			if (mapFragment != null) {
				fragmentManager.beginTransaction()
					.detach(mapFragment)
					.commit();
				isMapFragmentAttached = false;
			}
		}
	}

	/**
	 * Rounds a fraction of a pixel size, e.g. scale(1080, 0.25) gives 270.
	 */
	private static int scale(int a, double b) {
		return (int) Math.round(b * a);
	}

	/**
	 * Cell fractions become pixel size and margins: a cell at left 0.5, top 0, width 0.5 on a 1000
	 * by 800 collage gets 500 px width and a 500 px left margin.
	 */
	private RelativeLayout.LayoutParams layoutParams(int width,
		int height,
		LayoutCell element) {
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
			scale(width, element.getWidth()),
			scale(height, element.getHeight()));
		layoutParams.leftMargin = scale(width, element.getLeft());
		layoutParams.topMargin = scale(height, element.getTop());
		return layoutParams;
	}

	/**
	 * True when the current template has a map cell (type 0); false before any template is loaded.
	 */
	protected boolean hasMapLayer() {
		CollageTemplate template = currentTemplate;
		if (template != null) {
			for (LayoutCell cell : template.getCells().keySet()) {
				if (cell.getContent().getType() == 0) {
					return true;
				}
			}
		}
		return false;
	}

	protected abstract PopupMenu createPopupMenu(View view);

	private void showMenu(View anchorView) {
		PopupMenu popupMenu = createPopupMenu(anchorView);
		popupMenu.show();
	}

	/**
	 * The file is shared through the FileProvider with authority package name plus
	 * ".fileprovider", with read access granted to the receiving app.
	 */
	private void shareFile(File file) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		startActivity(Intent.createChooser(intent,
			getResources().getString(AppStrings.shareImage)));
	}

	/**
	 * Taps on gallery views have no effect here.
	 */
	@Override
	public void onTap() {

	}

	/**
	 * Keeps templates with no more gallery cells than photos: with three photos, templates with
	 * zero to three gallery cells stay. The layout callback in setupCollage needs at least one to
	 * remain.
	 */
	protected List<Page> filterTemplates(int setup) {
		List<Page> templates = loadTemplates(setup);
		List<Page> filteredTemplates = new ArrayList<>();
		for (Page template : templates) {
			int photoCells = template.countCellsOfType(1);
			if (photoCells <= photoUris.size()) {
				filteredTemplates.add(template);
			}
		}
		return filteredTemplates;
	}

	protected GoogleMap getGoogleMap() {
		return googleMap;
	}

	/**
	 * Map type 1, a normal base map, is the default when nothing is stored.
	 */
	protected int getMapType() {
		SharedPreferences settings = getPreferences(0);
		return settings.getInt("mapType", 1);
	}

	protected Polyline getTrack() {
		return track;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		// Requested before any content view is set, as window features must be.
		window.requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar()
			.setBackgroundDrawable(new ColorDrawable(getResources()
				.getColor(ColorIds.actionBarBackground)));
		getSupportActionBar()
			.setStackedBackgroundDrawable(new ColorDrawable(getResources()
				.getColor(ColorIds.actionBarBackground)));
		getSupportActionBar()
			.setSplitBackgroundDrawable(new ColorDrawable(getResources()
				.getColor(ColorIds.actionBarBackground)));
		SharedPreferences settings = getPreferences(0);
		boolean showInfoDialog = settings.getBoolean(
			"showGeoPhotoCollageDialog",
			true);
		// The info dialog appears once: the flag is cleared right after it is shown, and it cannot
		// be cancelled.
		if (showInfoDialog) {
			DialogFragment fragment = InfoDialogFragment.newInstance();
			fragment.setCancelable(false);
			fragment.show(getFragmentManager(), "Geo Photo Collage Dialog");
			settings.edit().putBoolean("showGeoPhotoCollageDialog", false)
				.apply();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(MenuIds.collage, menu);
		return true;
	}

	/**
	 * Replaces whatever fragment is in the map frame; the flag is what detachMapFragment checks
	 * later.
	 */
	private MapFragment attachMapFragment() {
		final FragmentManager fragmentManager = getFragmentManager();
		MapFragment mapFragment = new MapFragment();
		fragmentManager.beginTransaction()
			.replace(mapFragmentId, mapFragment)
			.commit();
		isMapFragmentAttached = true;
		return mapFragment;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		final int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		} else if (id == ViewIds.saveItem) {
			// Save renders with no listener; share passes shareFile, which runs only when the
			// saved file exists.
			renderCollage(null);
			return true;
		} else if (id == ViewIds.shareItem) {
			renderCollage(this::shareFile);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Writes the bitmap to a new file in the export folder; the listener is called only if the
	 * file still exists, and saveJpeg deletes it on failure.
	 */
	private void exportCollage(Bitmap bitmap, OnCollageSavedListener listener) {
		Uri fileUri = Uri.fromFile(ExportFiles.createFile(ExportFiles
			.getFolder(getResources().getString(AppStrings.exportFolder))));
		File toSave = new File(fileUri.getPath());
		saveJpeg(toSave, bitmap);
		if (listener != null && toSave.exists())
			listener.onSaved(toSave);
	}

	protected ArrayList<Uri> getPhotoUris() {
		// Reads the "uris" extra; setupCollage finishes the activity when this gives null or an
		// empty list.
		Bundle bundle = getIntent().getExtras();
		return (ArrayList<Uri>) bundle.getSerializable("uris");
	}

	/**
	 * Draws every placed cell at its scaled offset onto one bitmap of the collage size, then
	 * exports it now or, with a map cell, when the snapshot arrives.
	 */
	private void renderCollage(OnCollageSavedListener listener) {
		Bitmap bitmap = Bitmap.createBitmap(
			collageWidth,
			collageHeight,
			Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(currentTemplate.getBackgroundColor());

		boolean snapshotPending = false;
		// Handshake of this render alone with its own snapshot callback.
		final AtomicBoolean saveReady = new AtomicBoolean(false);
		for (PlacedCell placedCell : placedCells) {
			Object view = placedCell.view;
			LayoutCell element = placedCell.cell;

			switch (element.getContent().getType()) {
			case 0: // map
				// Without a configured map the render stops with a toast, and nothing is saved.
				GoogleMap googleMap = getGoogleMap();
				if (googleMap == null) {
					Toast.makeText(this, "Map not ready.", Toast.LENGTH_LONG)
						.show();
					return;
				}

				snapshotPending = true;

				// The snapshot arrives later; its getAndSet tells drawMapSnapshot whether the
				// render loop has already finished.
				googleMap.snapshot((mapImage) -> drawMapSnapshot(
					element,
					canvas,
					bitmap,
					listener,
					mapImage,
					saveReady.getAndSet(true)));
				break;
			case 1: // gallery
				Bitmap galleryBitmap = ((GalleryView) view).createSnapshot();
				// A gallery without a snapshot is left out, showing the background color there.
				if (galleryBitmap == null)
					continue;
				canvas.drawBitmap(galleryBitmap,
					scale(collageWidth, element.getLeft()),
					scale(collageHeight, element.getTop()),
					null);
				break;
			case 2: // text
				TextView textView = (TextView) view;
				// The text is drawn at the view's current on-screen size.
				Bitmap textBitmap = Bitmap.createBitmap(textView.getWidth(),
					textView.getHeight(),
					Bitmap.Config.ARGB_8888);
				Canvas textCanvas = new Canvas(textBitmap);
				textView.draw(textCanvas);
				canvas.drawBitmap(textBitmap,
					scale(collageWidth, element.getLeft()),
					scale(collageHeight, element.getTop()),
					null);
				break;
			}
		}

		// with a pending map snapshot, whichever of the two finishes last saves
		if (!snapshotPending) {
			exportCollage(bitmap, listener);
		} else if (saveReady.getAndSet(true)) {
			exportCollage(bitmap, listener);
		}
	}

	/**
	 * Called with the map image. The caption is drawn after the map so attribution stays on top,
	 * and the export then follows the same handshake as renderCollage: renderDone says that the
	 * render finished first, so this callback saves.
	 */
	private void drawMapSnapshot(LayoutCell mapCell,
		Canvas canvas,
		Bitmap bitmap,
		OnCollageSavedListener listener,
		Bitmap mapSnapshot,
		boolean renderDone) {
		canvas.drawBitmap(mapSnapshot,
			scale(collageWidth, mapCell.getLeft()),
			scale(collageHeight, mapCell.getTop()),
			null);

		// The caption is drawn at its on-screen size over the map snapshot.
		Bitmap mapCaption = Bitmap.createBitmap(
			((TextView) captionEntry.view).getWidth(),
			((TextView) captionEntry.view).getHeight(),
			Bitmap.Config.ARGB_8888);
		if (mapCaption == null) {
			return;
		}
		Canvas textCanvas = new Canvas(mapCaption);
		((TextView) captionEntry.view).draw(textCanvas);
		canvas.drawBitmap(mapCaption,
			scale(collageWidth, captionEntry.cell.getLeft()),
			scale(collageHeight, captionEntry.cell.getTop()),
			null);

		if (renderDone) {
			exportCollage(bitmap, listener);
		}
	}

	/**
	 * Quality is 90. After a successful write the media scanner is told of the file so gallery
	 * apps list it. A write failure shows a toast, removes the file and skips the scan.
	 */
	private synchronized void saveJpeg(File file, Bitmap bitmap) {
		try (OutputStream out = new BufferedOutputStream(
			new FileOutputStream(file))) {
			// A false result is turned into an exception so the catch path removes the partial
			// file.
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out))
				throw new IOException("JPEG not written.");
		} catch (Exception e) {
			Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG)
				.show();
			file.delete();
			return;
		}
		Toast.makeText(this, AppStrings.collageSaved, Toast.LENGTH_LONG)
			.show();
		MediaScannerConnection.scanFile(this,
			new String[]{ file.getPath() },
			null,
			null);
	}

	private void pickRandomTemplate(List<Page> templates, View v) {
		// Uniform over the filtered list, so the current template may be picked again.
		int randomIndex = random.nextInt(templates.size());
		Page randomTemplate = templates.get(randomIndex);
		applyTemplate(randomTemplate);
	}

	private void selectTemplate(Page selectedTemplate, View v) {
		applyTemplate(selectedTemplate);
	}

	/**
	 * Detaches the old map fragment and clears and drops the old map before building the new
	 * layout, so renders wait for the new map.
	 */
	private void applyTemplate(Page page) {
		detachMapFragment();
		if (googleMap != null) {
			googleMap.clear();
			googleMap = null;
		}

		// clear + load new template
		((ViewGroup) findViewById(ViewIds.collageContainer)).removeAllViews();
		loadTemplate(page);

		// refresh menu state after template/layout change
		invalidateOptionsMenu();
	}

	private void loadTemplate(Page source) {
		// Bumped before anything else so every pending step from the previous template returns
		// early.
		generation.incrementAndGet();

		// Every template gets a white background and all photo URIs, whatever the source page
		// holds.
		currentTemplate = new CollageTemplate(source.getScale(),
			Color.WHITE,
			photoUris.toArray(new Uri[0]));
		ViewGroup alignParent = findViewById(ViewIds.collageContainer);
		// Fits the aspect ratio (width over height) into the container: a 1080 by 1500 container
		// with ratio 1.5 gives 1080 by 720; with ratio 0.5 the height 2160 is too tall, so it
		// becomes 750 by 1500.
		collageWidth = alignParent.getWidth();
		collageHeight = (int) Math
			.round(collageWidth / currentTemplate.getAspectRatio());
		if (collageHeight > alignParent.getHeight()) {
			// chose the smaller resolution
			collageHeight = alignParent.getHeight();
			collageWidth = (int) Math
				.round(collageHeight * currentTemplate.getAspectRatio());
		}

		// Gallery cells get consecutive photo indices 0, 1, 2 in page order; other cells get -1.
		int uriIndex = 0;
		for (LayoutCell cell : source.getCells()) {
			if (cell.getContent().getType() == 1) {
				currentTemplate.addCell(cell, uriIndex++);
			} else {
				currentTemplate.addCell(cell, -1);
			}
		}

		View view = buildLayout(currentTemplate,
			collageWidth,
			collageHeight);
		FrameLayout.LayoutParams viewParams = new FrameLayout.LayoutParams(
			collageWidth,
			collageHeight);
		// The collage is centered when it is smaller than the container on one axis.
		viewParams.gravity = Gravity.CENTER;
		alignParent.addView(view, viewParams);
	}

	/**
	 * After a gallery changes photo, every marker is replaced by markers for the photos now shown,
	 * one thread per gallery reading its geotag; the track and camera stay as they are.
	 */
	@Override
	public void onIndexChanged(int i, int i2) {
		if (googleMap == null) {
			return;
		}

		for (Marker marker : markers) {
			marker.remove();
		}
		markers.clear();

		Handler handler = new Handler();

		for (PlacedCell placedCell : placedCells) {
			LayoutCell element = placedCell.cell;

			if (element.getContent().getType() != 1) {
				continue;
			}

			final GalleryView galleryView = (GalleryView) placedCell.view;
			final Uri uri = galleryView.getMediaSupplier()
				.getUri(galleryView.getCurrentIndex());

			// Captured on the main thread; applyTemplate nulls googleMap and loadTemplate bumps
			// the generation in the same call, so this check also keeps addMarkerFor away from a
			// cleared map.
			final int gen = generation.get();
			new Thread("CollageActivity") {

				private void addMarkerFor(int gen, GeoPoint geoPoint) {
					if (gen != generation.get()) {
						return;
					}
					markers.add(
						googleMap.addMarker(
							new MarkerOptions()
								.position(new LatLng(geoPoint.getLatitude(),
									geoPoint.getLongitude()))));
				}

				@Override
				public void run() {
					if (gen != generation.get()) {
						return;
					}
					GeoPoint geoPoint;
					try {
						geoPoint = GeoTagReader.readLocation(MapCollageActivity.this,
							uri);
						// Photos with no location or a read error add no marker.
						if (geoPoint == null) {
							return;
						}
					} catch (IOException e) {
						return;
					}
					if (gen != generation.get()) {
						return;
					}
					handler.post(() -> addMarkerFor(gen, geoPoint));
				}

			}.start();
		}
	}

	/**
	 * Entry point that builds the collage; with no photos the activity finishes before any content
	 * view is set.
	 */
	protected void setupCollage() {
		photoUris = getPhotoUris();
		if (photoUris == null || photoUris.isEmpty()) {
			finish();
			return;
		}

		setContentView(layoutResId);

		// Alpha 150 of 255 makes the overlay buttons translucent over the collage.
		findViewById(ViewIds.randomTemplateButton).getBackground().setAlpha(150);
		final View menu = findViewById(ViewIds.menuButton);
		menu.getBackground().setAlpha(150);
		menu.setOnClickListener(this::showMenu);

		// Delay drawing until layout size is known
		ViewGroup alignParent = findViewById(ViewIds.collageContainer);
		ViewTreeObserver vto = alignParent.getViewTreeObserver();
		// loadTemplate reads the container's width and height, which are known only after the
		// first layout pass.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int setup = getPreferences(0).getInt("templateSet", 1);
				final List<Page> templates = filterTemplates(setup);
				if (shuffleTemplates) {
					int randomIndex = random.nextInt(templates.size());
					loadTemplate(templates.get(randomIndex));
				} else {
					loadTemplate(templates.get(0));
				}

				// new template => update menu actions
				invalidateOptionsMenu();

				showTemplateChooser(templates);

				// remove listener to avoid repeated calls
				alignParent.getViewTreeObserver()
					.removeGlobalOnLayoutListener(this);
			}
		});
	}

	/**
	 * Wires the random button to this same filtered list and adds one 48 dp square thumbnail per
	 * template, e.g. 144 px at density 3; margins are 5 raw pixels.
	 */
	protected void showTemplateChooser(List<Page> templates) {
		findViewById(ViewIds.randomTemplateButton)
			.setOnClickListener((v) -> pickRandomTemplate(templates, v));
		ViewGroup templateList = findViewById(ViewIds.templateList);
		templateList.removeAllViews();
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
			48,
			getResources().getDisplayMetrics());
		LinearLayout.LayoutParams thumbnailLayoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
		thumbnailLayoutParams.width = px;
		thumbnailLayoutParams.height = px;
		thumbnailLayoutParams.setMargins(5, 0, 5, 0);
		for (final Page template : templates) {
			ImageView image = new ImageView(this);

			Bitmap bitmap = PageRenderer.render(template, px, px);
			image.setImageBitmap(bitmap);
			image.setBackgroundColor(Color.argb(0, 255, 255, 255));
			templateList.addView(image, thumbnailLayoutParams);
			image.setOnClickListener((v) -> selectTemplate(template, v));
		}
	}

	/**
	 * Only stores the value; the map picks it up the next time a map configuration callback runs.
	 */
	protected void setMapTypePref(int mapType) {
		SharedPreferences settings = getPreferences(0);
		settings.edit()
			.putInt("mapType", mapType)
			.apply();
	}

	/**
	 * Replaces the current overlay, or removes it when given null; a non-null provider needs
	 * googleMap set, and both cases need captionEntry. The caption shows the provider's
	 * attribution or is cleared.
	 */
	protected void applyTileOverlay(OverlayTileProvider overlayTileProvider) {
		if (tileOverlay != null) {
			tileOverlay.remove();
			tileOverlay = null;
		}
		if (overlayTileProvider == null) {
			((TextView) captionEntry.view).setText(null);
		} else {
			tileOverlay = googleMap.addTileOverlay(new TileOverlayOptions()
				.tileProvider(overlayTileProvider)
				.zIndex(-1));
			((TextView) captionEntry.view)
				.setText(overlayTileProvider.getAttribution());
		}
	}

	// A layout cell together with the view or fragment showing it
	private static class PlacedCell {
		/**
		 * The view is a GalleryView, a TextView or a MapFragment, matching the cell's content
		 * type, and is cast by that type.
		 */
		final LayoutCell cell;
		final Object view;

		PlacedCell(LayoutCell cell, Object view) {
			this.cell = cell;
			this.view = view;
		}
	}
}
