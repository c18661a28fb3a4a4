/*
 * Supplies the collage screen's page templates, photo list and popup menu on top of a map-based
 * collage base class. Templates come in four numbered sets, chosen in the popup and kept in the
 * activity's private preferences under templateSet. Sets 3 and 4 need an objectFolder extra, which
 * both onCreate and createPopupMenu account for. Photos and track locations come either straight
 * from intent extras or from stores queried with the folder's time range. Map-type menu items
 * change the map, save the choice and swap tile overlays, and onStart triggers the collage build.
 */
package eu.brisario.photomap;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import app.browser.DocumentBrowser;
import app.filelist.ObjectFolder;
import app.render.LayoutFactory;
import app.render.MapCollageActivity;
import app.render.ObjectLayouts;
import app.render.Page;
import app.render.PageLayouts;
import app.render.TrackLayouts;
import app.store2.ObjectStore;
import app.track.DistanceStore;
import app.track.TrackPoint;
import app.util.AppPreferences;

import com.google.android.gms.maps.GoogleMap;

import eu.brisario.photomap.pro.R;

import cursor.MediaCursor;
import tiles.TileProviders;
import sorting.ObjectCursor;
import sorting.DateComparator;
import theme.ThemeHelper;
import app.time.TimeRange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class CollageActivity extends MapCollageActivity implements PopupMenu.OnMenuItemClickListener {

	/**
	 * Set in onCreate from the global preferences and read by loadLocations and getPhotoUris, so
	 * both must run after onCreate.
	 */
	private TimeZone timeZone;

	public CollageActivity() {
		super(false, R.layout.activity_collage);
	}

	/**
	 * An explicit locations extra wins. Otherwise the folder's time range is read from the
	 * distance store and each point is converted. Returns null when there is no folder, no range,
	 * a read error or no points.
	 */
	private List<Location> loadLocations() {
		List<Location> locations = (List<Location>) getIntent().getSerializableExtra("locations");
		if (locations != null) {
			return locations;
		}

		ObjectFolder folder = (ObjectFolder) getIntent().getExtras().getParcelable("objectFolder");
		if (folder == null) {
			return null;
		}

		TimeRange range = DocumentBrowser.toTimeRange(folder, timeZone);
		if (range == null) {
			return null;
		}

		List<TrackPoint> points;
		try {
			points = DistanceStore.getInstance(this).readRange(range.getStart(), range.getEnd());
		}
		catch (IOException e) {
			points = null;
		}
		if (points == null) {
			return null;
		}

		locations = new ArrayList<Location>();
		for (TrackPoint point : points) {
			locations.add(point.toLocation());
		}

		return locations;
	}

	@Override
	protected List<Page> loadTemplates(int set) {
		// The set number picks the template family; any value outside 1 to 4 falls back to the
		// default pages, the same as set 2.
		switch (set) {
			case 1:
				return TrackLayouts.buildTrackPages(getScale(), loadLocations());
			case 2:
				return PageLayouts.buildDefaultPages(getScale());
			case 3: {
				// Sets 3 and 4 expect the folder extra to be present. When it is absent,
				// createPopupMenu disables them and onCreate moves a saved 3 or 4 down to 1 or 2.
				ObjectFolder folder = (ObjectFolder) getIntent().getExtras().getParcelable("objectFolder");
				return LayoutFactory.buildAllPages(this, getScale(), folder.getPath(),
						loadLocations());
			}
			case 4: {
				ObjectFolder folder = (ObjectFolder) getIntent().getExtras().getParcelable("objectFolder");
				return ObjectLayouts.buildObjectPages(this, getScale(), folder.getPath());
			}
			default:
				return PageLayouts.buildDefaultPages(getScale());
		}
	}

	@Override
	protected PopupMenu createPopupMenu(View anchor) {
		PopupMenu popup = new PopupMenu(this, anchor);
		popup.getMenuInflater().inflate(R.menu.popup_collage, popup.getMenu());
		popup.setOnMenuItemClickListener(this);

		Menu menu = popup.getMenu();

		if (hasMapLayer()) {
			if (getGoogleMap() != null) {
				boolean showTrack = getPreferences(Context.MODE_PRIVATE).getBoolean("showTrack", true);
				menu.findItem(R.id.menu_route).setChecked(showTrack);

				// 5 and 6 are the codes this class stores with setMapTypePref for the two
				// tile-overlay choices, alongside the map library's own type constants.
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
			}
		}
		else {
			// Without a map layer, the route and map-type entries are shown but disabled.
			menu.findItem(R.id.menu_route).setEnabled(false);
			menu.findItem(R.id.menu_map_type).setEnabled(false);
		}

		// The default of 1 matches the track-based set, used when nothing has been saved yet.
		int templateSet = getPreferences(Context.MODE_PRIVATE).getInt("templateSet", 1);
		ObjectFolder folder = (ObjectFolder) getIntent().getExtras().getParcelable("objectFolder");
		if (folder == null) {
			menu.findItem(R.id.set3).setEnabled(false);
			menu.findItem(R.id.set4).setEnabled(false);
		}
		switch (templateSet) {
			case 1:
				menu.findItem(R.id.set1).setChecked(true);
				break;
			case 2:
				menu.findItem(R.id.set2).setChecked(true);
				break;
			case 3:
				menu.findItem(R.id.set3).setChecked(true);
				break;
			case 4:
				menu.findItem(R.id.set4).setChecked(true);
				break;
		}

		return popup;
	}

	protected float getScale() {
		return 0.02f;
	}

	@Override
	protected ArrayList<Uri> getPhotoUris() {
		// The base class result wins. Only when it is null are photos gathered from the folder's
		// objects, sorted by date in the user's time zone.
		ArrayList<Uri> photos = super.getPhotoUris();
		if (photos == null) {
			ObjectFolder folder = (ObjectFolder) getIntent().getExtras().getParcelable("objectFolder");

			ObjectStore store = ObjectStore.getInstance(this);
			ObjectCursor cursor;
			cursor = new ObjectCursor(((MediaCursor) store.queryFor(folder, timeZone)).getWrappedCursor());
			cursor.sort(new DateComparator(true, timeZone));
			photos = new ArrayList<Uri>();
			while (cursor.moveToNext()) {
				// Each sorted entry is looked up again by id to get its stored path, which becomes
				// the Uri. Entries with no row are skipped, and each per-item cursor is closed.
				MediaCursor media = (MediaCursor) store.queryObjectById(cursor.getMediaObject());
				if (media.moveToFirst()) {
					Uri uri = Uri.parse(new String(media.getPathBytes()));
					photos.add(uri);
				}
				media.close();
			}
			cursor.close();
			// The store is released only after both cursors are closed.
			ObjectStore.release();
		}

		return photos;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so the base class builds its views with it.
		ThemeHelper.applyTheme(this);
		super.onCreate(savedInstanceState);

		SharedPreferences global = PreferenceManager.getDefaultSharedPreferences(this);
		timeZone = AppPreferences.getTimeZone(global);

		ObjectFolder folder = (ObjectFolder) getIntent().getExtras().getParcelable("objectFolder");
		// Without a folder, sets 3 and 4 are unusable, so the saved set is reduced by 2: a saved 3
		// becomes 1 and a saved 4 becomes 2.
		if (folder == null) {
			int templateSet = getPreferences(Context.MODE_PRIVATE).getInt("templateSet", 1);
			if (templateSet > 2) {
				getPreferences(Context.MODE_PRIVATE).edit()
						.putInt("templateSet", templateSet - 2)
						.apply();
			}
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		int resId = item.getItemId();

		if (resId == R.id.menu_route) {
			// Flips the route item itself, saves the result as showTrack, and shows or hides the
			// track if one exists.
			item.setChecked(!item.isChecked());
			getPreferences(Context.MODE_PRIVATE).edit().putBoolean("showTrack", item.isChecked()).apply();
			if (getTrack() != null) {
				getTrack().setVisible(item.isChecked());
			}
			return true;
		}
		if (resId == R.id.set1) {
			// Each set entry saves its number and reopens the template chooser filtered to that
			// set.
			getPreferences(Context.MODE_PRIVATE).edit()
					.putInt("templateSet", 1).apply();
			showTemplateChooser(filterTemplates(1));
			return true;
		}
		if (resId == R.id.set2) {
			getPreferences(Context.MODE_PRIVATE).edit()
					.putInt("templateSet", 2).apply();
			showTemplateChooser(filterTemplates(2));
			return true;
		}
		if (resId == R.id.set3) {
			getPreferences(Context.MODE_PRIVATE).edit()
					.putInt("templateSet", 3).apply();
			showTemplateChooser(filterTemplates(3));
			return true;
		}
		if (resId == R.id.set4) {
			getPreferences(Context.MODE_PRIVATE).edit()
					.putInt("templateSet", 4).apply();
			showTemplateChooser(filterTemplates(4));
			return true;
		}
		if (resId == R.id.menu_map_hybrid) {
			GoogleMap map = getGoogleMap();

			// With no map yet, the click is consumed without saving anything.
			if (map == null) {
				return true;
			}

			setMapTypePref(GoogleMap.MAP_TYPE_HYBRID);
			map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			// Built-in map types clear the zoom limit and any tile overlay left by the tile
			// choices.
			map.resetMinMaxZoomPreference();
			applyTileOverlay(null);
			item.setChecked(true);
			return true;
		}
		if (resId == R.id.menu_map_normal) {
			GoogleMap map = getGoogleMap();

			if (map == null) {
				return true;
			}

			setMapTypePref(GoogleMap.MAP_TYPE_NORMAL);
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			map.resetMinMaxZoomPreference();
			applyTileOverlay(null);
			item.setChecked(true);
			return true;
		}
		if (resId == R.id.menu_map_satellite) {
			GoogleMap map = getGoogleMap();

			if (map == null) {
				return true;
			}

			setMapTypePref(GoogleMap.MAP_TYPE_SATELLITE);
			map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			map.resetMinMaxZoomPreference();
			applyTileOverlay(null);
			item.setChecked(true);
			return true;
		}
		if (resId == R.id.menu_map_terrain) {
			GoogleMap map = getGoogleMap();

			if (map == null) {
				return true;
			}

			setMapTypePref(GoogleMap.MAP_TYPE_TERRAIN);
			map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			map.resetMinMaxZoomPreference();
			applyTileOverlay(null);
			item.setChecked(true);
			return true;
		}
		if (resId == R.id.menu_osm) {
			GoogleMap map = getGoogleMap();

			if (map == null) {
				return true;
			}

			setMapTypePref(5);
			// Tile choices hide the base map and draw tiles over it, capping zoom at 20 here and
			// at 14 for the next entry.
			map.setMapType(GoogleMap.MAP_TYPE_NONE);
			map.setMaxZoomPreference(20);
			applyTileOverlay(TileProviders.create("OSM"));
			item.setChecked(true);
			return true;
		}
		if (resId == R.id.menu_osm_watercolor) {
			GoogleMap map = getGoogleMap();

			if (map == null) {
				return true;
			}

			setMapTypePref(6);
			map.setMapType(GoogleMap.MAP_TYPE_NONE);
			map.setMaxZoomPreference(14);
			applyTileOverlay(TileProviders.create("Watercolor"));
			item.setChecked(true);
			return true;
		}

		// Unhandled ids fall through to the base class's options-item handler.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();

		setupCollage();
	}
}
