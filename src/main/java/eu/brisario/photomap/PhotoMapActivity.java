/*
 * Shows a media folder on a Google map, with extra map layers drawn from logged positions and an
 * optional list of those positions under the map. onCreate reads the persisted toggles and any
 * saved stage selection, wires the toolbar buttons, and calls refreshList. refreshList decides
 * whether the list is shown, builds one of three list adapters and sets the map's layout weight.
 * initMap then turns the window insets and that weight into margins and map padding.
 * getMarkerSources creates the named renderers in the layers map once and then only toggles their
 * visibility. Selected positions are exported in two steps: they are staged in a static list, then
 * written to GPX or KML in onActivityResult once a target document is picked. The share button
 * takes a map snapshot, which is finished in onSnapshotReady.
 */
package eu.brisario.photomap;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.browser.DocumentBrowser;
import app.map.cluster.CircleClusterRenderer;
import app.map.cluster.ClusterManager;
import app.map.cluster.ClusterRenderer;
import app.map.cluster.PhotoMapActivity2;
import app.map.cluster.PolylineRoute;
import ui.ActivityHelper;
import display.DisplayUtils;
import common.ExportFiles;
import cursor.MediaCursor;
import app.filelist.ObjectFolder;
import app.format.FormatUtils;
import app.filter.CenterFilter;
import geo.GeoPoint;
import app.dranovio.settings.DeleteDialogFactory;
import app.dranovio.settings.PhotoMapListener;
import app.dranovio.settings.StageLayer;
import app.dranovio.settings.StaysLayer;
import app.dranovio.settings.TrackPolylines;
import media.MediaObject;
import app.util.AppPreferences;
import app.store2.ObjectStore;
import theme.ThemeHelper;
import tiles.TileProviders;
import app.time.TimeRange;
import app.track.AdapterClickListener;
import app.track.AdapterLongClickListener;
import app.track.DistanceStore;
import app.track.DurationComparator;
import app.track.ExportListener;
import app.track.ItemClickListener;
import app.track.ItemLongClickListener;
import app.track.RecordClickListener;
import app.track.RecordLongClickListener;
import app.track.SimpleTrackItem;
import app.track.SummaryStats;
import app.track.TrackAdapter;
import app.track.TrackAdapter2;
import app.track.TrackBuilder;
import app.track.TrackExporter;
import app.track.TrackGroup;
import app.track.TrackListAdapter;
import app.track.TrackPoint;
import app.track.TrackSegment;
import app.track.TrackSegment2;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import eu.brisario.photomap.ar.PhotoCompassActivity;
import eu.brisario.photomap.pro.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implementing SnapshotReadyCallback lets the share button pass this activity to map.snapshot, so
 * the rendered bitmap arrives in onSnapshotReady.
 */
public class PhotoMapActivity extends PhotoMapActivity2<PhotoMapService> implements GoogleMap.SnapshotReadyCallback, PhotoMapListener {

	/* Position before export */
	private final static List<TrackPoint> exportPositions = new ArrayList<>();

	/**
	 * The app-wide zone from the default preferences. It is used for DocumentBrowser.toTimeRange
	 * and shiftEntry, and as the fallback wherever DocumentBrowser.getTimeZone returns null for
	 * the folder.
	 */
	private TimeZone timeZone;

	/**
	 * Set by refreshList: true when positions were found for the folder's range, or when the
	 * folder type is 18. onPrepareOptionsMenu uses it together with showList to decide whether the
	 * list-mode item is visible.
	 */
	private boolean hasListItems = false;
	/**
	 * Renderers keyed by the names "Surroundings", "Photos", "DranoVio", "Stage" and "Stays".
	 * getMarkerSources creates each one at most once. The only removal is of "Stage", in the
	 * section click handler, so that a new StageLayer is built for a new selection.
	 */
	private final Map<String, ClusterRenderer> layers = new ConcurrentHashMap<>();

	/* Visual checks in menu or not */
	private boolean showPhotos, showPolylinePhotos, showGeoLogging, showDurationOfStay, showList;
	/* List */
	private TimeRange selectedStage;
	/* Show selected position on map */
	private Marker positionMarker = null;
	/* Make map snapshot */
	private Bitmap attributionBitmap = null;
	/* Active track list selection */
	private ActionMode actionMode = null;
	/* What do we show to the user: granularity */
	private boolean listLoggedPositions = false, listSections = false, listDurationOfStay = false;

	/* Sizes of insets */
	Integer insetLeft = null, insetTop = null, insetRight = null, insetBottom = null;

	/**
	 * Hands the service class and the layout to the base class, which uses the layout for the
	 * views looked up below.
	 */
	public PhotoMapActivity() {
		super(PhotoMapService.class, R.layout.activity_photo_map);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme and activity helpers run before super.onCreate, so they are in place before
		// the base class sets up the layout.
		ThemeHelper.applyTheme(this);
		ActivityHelper.apply(this, true, true);

		// The zone must be loaded before refreshList runs at the end of onCreate, because the time
		// range and the adapters depend on it.
		timeZone = AppPreferences.getTimeZone(PreferenceManager
				.getDefaultSharedPreferences(this));

		// The toggles live in a private preferences file of their own, and onPause writes back the
		// same eight keys. On a first start, photos, photo path, logging, stays and sections are
		// on, while the list and the other two list modes are off.
		SharedPreferences settings = getSharedPreferences("PhotoMapActivity",
				Context.MODE_PRIVATE);
		showPhotos = settings.getBoolean("showPhotos", true);
		showPolylinePhotos = settings.getBoolean("showPolylinePhotos", true);
		showGeoLogging = settings.getBoolean("showGeoLogging", true);
		showDurationOfStay = settings
				.getBoolean("showDurationOfStay", true);
		showList = settings.getBoolean("showList", false);
		listSections = settings.getBoolean("showListOfSections", true);
		listLoggedPositions = settings.getBoolean("showListOfLoggedPositions", false);
		listDurationOfStay = settings.getBoolean("showListOfDurationOfStay", false);

		// The selected stage comes back from the saved state after a recreation and is null on a
		// fresh start. It is set before super.onCreate, so getMarkerSources sees the right value
		// if markers load during that call.
		if (savedInstanceState != null) {
			selectedStage = ((TimeRange) savedInstanceState
					.getSerializable("selectedStage"));
		} else
			selectedStage = null;

		super.onCreate(savedInstanceState);

		// The insets are only known once the system dispatches them. They are stored in the four
		// fields, and initMap is run again so the toolbar, attribution and map padding follow
		// them. Until that dispatch, the fields are null and initMap treats them as 0.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mapLayout),
				new OnApplyWindowInsetsListener() {
					@Override
					public WindowInsetsCompat onApplyWindowInsets(View v,
					                                              WindowInsetsCompat insets) {
						insetLeft = insets.getSystemWindowInsetLeft();
						insetTop = insets.getSystemWindowInsetTop();
						insetRight = insets.getSystemWindowInsetRight();
						insetBottom = insets.getSystemWindowInsetBottom();

						initMap();

						return insets;
					}
				});

		// The link movement method makes links inside the spanned attribution text (set in
		// setSubtitle) respond to taps.
		TextView attribution = findViewById(R.id.attribution);
		attribution.setMovementMethod(LinkMovementMethod.getInstance());

		// Both expand buttons start hidden, and refreshList decides which one to show. This button
		// opens the list: it sets showList, rebuilds the layout, and refreshes the menu so the
		// list-mode item can appear.
		View mapExpandLess = findViewById(R.id.map_expand_less);
		mapExpandLess.setVisibility(View.GONE);
		mapExpandLess.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showList = true;
				refreshList();
				invalidateOptionsMenu();
			}
		});
		// This button closes the list. The layout is rebuilt so the map takes the full weight
		// again.
		View mapExpandMore = findViewById(R.id.map_expand_more);
		mapExpandMore.setVisibility(View.GONE);
		mapExpandMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showList = false;
				refreshList();
				invalidateOptionsMenu();
			}
		});
		// A GoogleMap snapshot holds only the map itself, so the attribution view is drawn into
		// its own bitmap first, for onSnapshotReady to paste in. When the view is hidden or has
		// zero size, no bitmap is made, since Bitmap.createBitmap rejects a zero width or height.
		findViewById(R.id.map_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (map == null) return;

				View attribution = findViewById(R.id.attribution);
				if (attribution.getVisibility() != View.VISIBLE || attribution.getWidth() == 0 || attribution.getHeight() == 0)
					attributionBitmap = null;
				else {

					attributionBitmap = Bitmap.createBitmap(attribution.getWidth(),
							attribution.getHeight(), Bitmap.Config.ARGB_8888);
					attribution.draw(new Canvas(attributionBitmap));
				}
				map.snapshot(PhotoMapActivity.this);
			}
		});

		View forward = findViewById(R.id.menu_forward);
		// Only folder types 14 to 17 get the forward and backward buttons; for all other types
		// both are hidden. The folder is captured as final so the click listeners can move
		// relative to it.
		final ObjectFolder folder = getFolder();
		switch (folder.getType()) {
			case 14:
			case 15:
			case 16:
			case 17:
				forward.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// The timezones are fetched and the store is released at once, before
						// moving to the folder one entry forward (+1). When this activity was
						// started to pick content, the next activity is started for result 20484,
						// and onActivityResult passes its result on; otherwise this activity is
						// replaced.
						Map<String, String> timezones = ObjectStore.getInstance(PhotoMapActivity.this).getTimezones();
						ObjectStore.release();
						ObjectFolder nextFolder = DocumentBrowser.shiftEntry(folder,
								PhotoMapActivity.this, timeZone, 1, timezones);
						Intent intent = new Intent(PhotoMapActivity.this, PhotoMapActivity.class);
						intent.putExtra("objectFolder", (Parcelable) nextFolder);
						if (Intent.ACTION_GET_CONTENT.equals(getIntent().getAction())) {
							intent.setAction(Intent.ACTION_GET_CONTENT);
							startActivityForResult(intent, 20484);
						} else {
							startActivity(intent);
							finish();
						}
					}
				});
				break;
			default:
				forward.setVisibility(View.GONE);
		}

		View backward = findViewById(R.id.menu_backward);
		switch (folder.getType()) {
			case 14:
			case 15:
			case 16:
			case 17:
				backward.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Same steps as the forward button, but shiftEntry is given -1, so the
						// previous entry is opened.
						Map<String, String> timezones = ObjectStore.getInstance(PhotoMapActivity.this).getTimezones();
						ObjectStore.release();
						ObjectFolder nextFolder = DocumentBrowser.shiftEntry(folder,
								PhotoMapActivity.this, timeZone, -1, timezones);
						Intent intent = new Intent(PhotoMapActivity.this, PhotoMapActivity.class);
						intent.putExtra("objectFolder", (Parcelable) nextFolder);
						if (Intent.ACTION_GET_CONTENT.equals(getIntent().getAction())) {
							intent.setAction(Intent.ACTION_GET_CONTENT);
							startActivityForResult(intent, 20484);
						} else {
							startActivity(intent);
							finish();
						}
					}
				});
				break;
			default:
				backward.setVisibility(View.GONE);
		}

		// prepare list
		final RecyclerView recyclerView = findViewById(R.id.recyclerView);
		// The list starts hidden, and refreshList shows it only when there are items and showList
		// is set. A one-column grid gives it a plain vertical layout.
		recyclerView.setVisibility(View.GONE);
		recyclerView.setLayoutManager(new GridLayoutManager(this, 1));

		// The same themed drawable is used for the main, stacked and split action bars, so they
		// all match.
		ActionBar actionBar = getSupportActionBar();
		Drawable actionBarIcon = ThemeHelper.getActionBarBackground();
		actionBar.setBackgroundDrawable(actionBarIcon);
		actionBar.setStackedBackgroundDrawable(actionBarIcon);
		actionBar.setSplitBackgroundDrawable(actionBarIcon);

		// The list is built after the views are wired, and the menu is invalidated so
		// onPrepareOptionsMenu sees the hasListItems value set by that pass.
		refreshList();

		invalidateOptionsMenu();
	}

	/**
	 * Rebuilds the split between map and list and ends each path in initMap, because the margins
	 * depend on the weight set here. A folder with no time range, or with no positions in its
	 * range, gets the full-weight map and no expand buttons. When items exist but showList is off,
	 * the full map is shown with the expand_less button. Otherwise the list-mode flags choose the
	 * adapter, and the map drops to weight 0.5.
	 */
	private void refreshList() {
		final ObjectFolder folder = getFolder();
		int type = folder.getType();

		final View mapLayout = findViewById(R.id.mapLayout);
		LinearLayout.LayoutParams mapLayoutParams = (LinearLayout.LayoutParams) mapLayout.getLayoutParams();
		// do we show a list at all
		// determine position records
		List<TrackPoint> points;
		final TimeRange stage;
		// Type 18 folders use no time range. Their list is built from the stored summaries in the
		// last branch below, so points stays empty.
		if (type == 18) {
			points = new ArrayList<>();
			stage = null;
		} else {
			// The folder is turned into a start/end range, and the logged positions inside it are
			// read from the DistanceStore. A read failure gives an empty list, which hides the
			// list like an empty range does.
			stage = DocumentBrowser.toTimeRange(folder, timeZone);
			if (stage != null) {
				try {
					points = DistanceStore.getInstance(this).readRange(stage.getStart(), stage.getEnd());
				} catch (IOException e) {
					points = new ArrayList<>();
				}
			} else {
				hasListItems = false;
				mapLayoutParams.weight = 1;
				mapLayout.setLayoutParams(mapLayoutParams);
				findViewById(R.id.recyclerView).setVisibility(View.GONE);
				findViewById(R.id.map_expand_less).setVisibility(View.GONE);
				findViewById(R.id.map_expand_more).setVisibility(View.GONE);
				initMap();
				return;
			}
			if (points.isEmpty()) {
				hasListItems = false;
				mapLayoutParams.weight = 1;
				mapLayout.setLayoutParams(mapLayoutParams);
				findViewById(R.id.recyclerView).setVisibility(View.GONE);
				findViewById(R.id.map_expand_less).setVisibility(View.GONE);
				findViewById(R.id.map_expand_more).setVisibility(View.GONE);
				initMap();
				return;
			}
		}
		// From here on the folder has list content, so the list-mode menu item can be shown when
		// the list is visible.
		hasListItems = true;

		// toggle list visibility
		if (!showList) {
			// The list is collapsed, but there is something to show, so only the expand_less
			// button is offered to open it.
			mapLayoutParams.weight = 1;
			mapLayout.setLayoutParams(mapLayoutParams);
			findViewById(R.id.recyclerView).setVisibility(View.GONE);
			findViewById(R.id.map_expand_less).setVisibility(View.VISIBLE);
			findViewById(R.id.map_expand_more).setVisibility(View.GONE);
			initMap();
			return;
		}

		final RecyclerView recyclerView = findViewById(R.id.recyclerView);
		// Each branch builds an adapter only when the current one is of a different class, so a
		// refresh in the same mode keeps the existing adapter and its selection. Because && binds
		// tighter than ||, the last branch reads as type == 18 || (listDurationOfStay && not a
		// TrackAdapter). A type 18 folder therefore gets a new adapter on every call. If no mode
		// flag is set, no branch runs and the recycler keeps its current adapter.
		RecyclerView.Adapter adapter = (RecyclerView.Adapter) recyclerView.getAdapter();
		if (type != 18
				&& listLoggedPositions
				&& !(adapter instanceof TrackAdapter2))
				{
			// The folder's own zone is preferred for formatting times, and the app-wide zone is
			// the fallback.
			TimeZone tz = DocumentBrowser.getTimeZone(getFolder());
			if (tz == null) tz = timeZone;

			adapter = new TrackAdapter2(points, stage, tz, isImperial(),
					new ItemClickListener() {
						@Override
						public void onItemClick(View view, TrackAdapter2 adapter, int position) {
							// Outside selection mode, a tap moves the single position marker to
							// this point and pans the camera there. Tapping the point that already
							// holds the marker removes it. Inside selection mode, a tap toggles
							// the point's selection and updates the title count instead.
							TrackPoint position1 = (TrackPoint) adapter.getTracks().get(position);
							if (actionMode == null) {
								// show position on map
								if (map != null) {
									LatLng latLng = new LatLng(position1.getLatitude(), position1.getLongitude());
									if (positionMarker != null && positionMarker.getPosition().equals(latLng)) {
										// remove
										positionMarker.remove();
										positionMarker = null;
									} else {
										if (positionMarker != null)
											positionMarker.remove();
										positionMarker = map.addMarker(new MarkerOptions().position(latLng).zIndex(2.0f));
										map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
									}
								}
							} else {
								// toggle selected
								if (adapter.getSelected().contains(position1)) {
									adapter.getSelected().remove(position1);
									adapter.notifyDataSetChanged();
									if (positionMarker != null) {
										positionMarker.remove();
										positionMarker = null;
									}
								} else {
									adapter.getSelected().add(position1);
									adapter.notifyDataSetChanged();
									if (positionMarker != null) {
										positionMarker.remove();
									}
									LatLng latLng = new LatLng(position1.getLatitude(), position1.getLongitude());
									positionMarker = map.addMarker(new MarkerOptions().position(latLng).zIndex(2.0f));
									map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
								}
								// For example, with three points selected the title reads "3 "
								// followed by the part_positions string.
								actionMode.setTitle(adapter
										.getSelected().size()
										+ " "
										+ getResources().getString(R.string.part_positions));
							}
						}
					}, new ItemLongClickListener() {
				@Override
				public boolean onItemLongClick(View view, final TrackAdapter2 adapter, final int position) {
					// Only one selection mode can run at a time. While one is active, the long
					// press is left unhandled, and a plain click toggles selection instead.
					if (actionMode != null)
						return false;


					// Start the CAB using the ActionMode.Callback
					actionMode = startActionMode(new ActionMode.Callback() {

						@Override
						public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
							// Delete only opens a dialog that cannot be cancelled by tapping
							// outside it; no records are removed here.
							if (menuItem.getItemId() == R.id.menu_delete) {
								DialogFragment dialogFragment = DeleteDialogFactory.create();
								dialogFragment.setCancelable(false);
								dialogFragment.show(getFragmentManager(), "Geologgger Delete Dialog");
								return true;
							}
							if (menuItem.getItemId() == R.id.menu_select_all) {
								adapter.getSelected().addAll(adapter.getTracks());
								adapter.notifyDataSetChanged();
								actionMode.setTitle(adapter.getSelected().size()
										+ " "
										+ getResources().getString(R.string.part_positions));
								return true;
							}
							if (menuItem.getItemId() == R.id.menu_export_gpx) {
								// The selection is copied into the static list and sorted by
								// TrackPoint's natural order before the document picker opens.
								// onActivityResult reads that list under request 3848. The
								// suggested file name is today's date in yyyy-MM-dd form plus
								// ".gpx".
								exportPositions.clear();
								exportPositions.addAll(adapter.getSelected());
								Collections.sort(exportPositions);
								Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
										.addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
										.putExtra(Intent.EXTRA_TITLE, new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".gpx");
								startActivityForResult(intent, 3848);
								return true;
							}
							if (menuItem.getItemId() == R.id.menu_export_kml) {
								// Same as the GPX export, but with a ".kml" name and request 4985,
								// which onActivityResult routes to the KML writer.
								exportPositions.clear();
								exportPositions.addAll(adapter.getSelected());
								Collections.sort(exportPositions);
								Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
										.addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
										.putExtra(Intent.EXTRA_TITLE, new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".kml");
								startActivityForResult(intent, 4985);
								return true;
							}
							return false;
						}

						// The selection starts with the row that was long-pressed, so the title
						// shows a count of 1 right away.
						@Override
						public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
							// start selection mode

							TrackPoint position1 = (TrackPoint) adapter.getTracks().get(position);
							adapter.getSelected().add(position1);
							adapter.notifyDataSetChanged();

							MenuInflater inflater = actionMode.getMenuInflater();
							inflater.inflate(R.menu.action_mode_locations, menu);
							actionMode.setTitle(adapter.getSelected().size()
									+ " "
									+ getResources().getString(R.string.part_positions));
							return true;
						}

						@Override
						public void onDestroyActionMode(ActionMode actionMode) {
							// Clearing the field lets the next long press start a new selection
							// mode. Clearing the selection and removing the marker return the list
							// and map to their plain state.
							PhotoMapActivity.this.actionMode = null;
							adapter.getSelected().clear();
							adapter.notifyDataSetChanged();
							if (positionMarker != null) {
								positionMarker.remove();
								positionMarker = null;
							}
						}

						@Override
						public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
							// Both export items are forced visible each time the menu is prepared.
							MenuItem item = menu.findItem(R.id.menu_export_gpx);
							item.setVisible(true);
							item = menu.findItem(R.id.menu_export_kml);
							item.setVisible(true);
							return false;
						}
					});
					return true;
				}
			});

			recyclerView.setAdapter(adapter);
		} else if (type != 18
				&& listSections
				&& !(adapter instanceof TrackListAdapter))
				{
			// The sections are built from the same points the positions list would show.
			List<TrackSegment> sections = TrackBuilder.buildTimeline(points);

			TimeZone tz = DocumentBrowser.getTimeZone(getFolder());
			if (tz == null) tz = timeZone;

			adapter = new TrackListAdapter(sections, stage, tz, isImperial(),
					new RecordClickListener() {

						@Override
						public void onRecordClick(View view, TrackListAdapter adapter, int position) {
							// A section tap toggles the highlighted stage. The key is the item's
							// first-to-last point time range. The old "Stage" renderer is cleared
							// and removed from layers, so that loadMarkers makes getMarkerSources
							// build a fresh StageLayer for the new key, or none when the same
							// section is tapped again and selectedStage becomes null.
							if (map == null) return;

							TrackSegment item = (TrackSegment) adapter.getItems().get(position);
							final TimeRange key = new TimeRange(item.getFirstPointTime(), item.getLastPointTime());
							ClusterRenderer rend = layers.get("Stage");
							if (rend != null) {
								((StageLayer) rend).clear();
								layers.remove("Stage");
							}
							if (key.equals(selectedStage))
								selectedStage = null;
							else
								selectedStage = key;
							loadMarkers(false, false);

							// A single position keeps the zoom within 16 to 17. For example, zoom
							// 12 animates to 16, zoom 18.5 to 17, and zoom 16.4 only pans.
							if (item instanceof SimpleTrackItem) {
								/* Simple position */
								GeoPoint point = ((SimpleTrackItem) item).getPoint();
								LatLng latLng = new LatLng(point.getLatitude(), point.getLongitude());
								float zoom = map.getCameraPosition().zoom;
								if (zoom < 16)
									map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
								else if (zoom > 17)
									map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
								else
									map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
							} else if (item instanceof SummaryStats) {
								// A summary item fits its bounds with 20 dp of padding. When its
								// bounds are null, the camera is left as it is.
								LatLngBounds bounds = ((SummaryStats) item).getBounds();
								if (bounds != null)
									map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds,
											DisplayUtils.dpToPx(getResources(), 20)));
							}
						}
					},
					new RecordLongClickListener() {
						// Returning true consumes the long press, and nothing else happens.
						@Override
						public boolean onRecordLongClick(View view, TrackListAdapter adapter, int position) {
							return true;
						}
					}
			);
			recyclerView.setAdapter(adapter);
		} else if (type == 18
				|| listDurationOfStay
				&& !(adapter instanceof TrackAdapter)) {

			// Type 18 folders take every stored summary and keep only those whose center passes
			// the folder's CenterFilter; a read failure gives an empty list. Other folders find
			// segments in the points already loaded for the range.
			List<TrackSegment2> segments;
			if (folder.getType() == 18) {
				try {
					segments = DistanceStore.getInstance(this).getSummaries();
					Iterator<TrackSegment2> iterator = segments.iterator();
					CenterFilter filter = (CenterFilter) folder.getFilter();
					while (iterator.hasNext()) {
						if (!filter.accept(iterator.next().getCenter()))
							iterator.remove();
					}
				} catch (IOException e) {
					segments = Collections.emptyList();
				}
			} else {
				segments = TrackBuilder.findSegments(points);
			}

			List<TrackGroup> groups = TrackBuilder.clusterSegments(segments);

			// filter out short positions
			Iterator<TrackGroup> it = groups.iterator();
			while (it.hasNext()) {
				TrackGroup group = it.next();
				// 5 * 60 * 1000 = 300000 ms. A group lasting 4 min 59 s is dropped, while one of
				// exactly 5 min is kept.
				if (group.getDuration() < (5 * 60 * 1000)) // filter out less than 5 min
					it.remove();
			}

			// order positions
			Collections.sort(groups, new DurationComparator());

			// The groups were sorted with DurationComparator on the line above, so the list shows
			// them in that order.
			TimeZone tz = DocumentBrowser.getTimeZone(getFolder());
			if (tz == null) tz = timeZone;

			adapter = new TrackAdapter(groups,
					tz,
					new AdapterClickListener() {
						@Override
						public void onAdapterClick(View view, TrackAdapter adapter, int position) {
							// Toggles a marker at the group's center, titled with its formatted
							// duration. Tapping the same group again removes the marker.
							TrackGroup actionItem = (TrackGroup) adapter.getTracks().get(position);

							if (map != null) {
								GeoPoint point = actionItem.getCenter();
								LatLng latLng = new LatLng(point.getLatitude(), point.getLongitude());
								if (positionMarker != null && positionMarker.getPosition().equals(latLng)) {
									// remove
									positionMarker.remove();
									positionMarker = null;
								} else {
									if (positionMarker != null)
										positionMarker.remove();
									positionMarker = map.addMarker(new MarkerOptions().position(latLng)
											.title(FormatUtils.formatDurationLong(actionItem.getDuration()))
											.zIndex(2.0f));
									map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
								}
							}
						}
					},
					new AdapterLongClickListener() {

						@Override
						public boolean onAdapterLongClick(View view, TrackAdapter adapter, int position) {
							return true;
						}
					});
			recyclerView.setAdapter(adapter);
		}

		// The list is visible, so the map drops to half weight and the expand_more button is
		// offered to collapse the list. initMap then reads the 0.5 weight and applies the list
		// layout's margins.
		mapLayoutParams.weight = 0.5f;
		mapLayout.setLayoutParams(mapLayoutParams);
		findViewById(R.id.recyclerView).setVisibility(View.VISIBLE);
		findViewById(R.id.map_expand_less).setVisibility(View.GONE);
		findViewById(R.id.map_expand_more).setVisibility(View.VISIBLE);
		initMap();
	}

	/**
	 * Only the logged-positions adapter supports deletion. The records are removed from the
	 * DistanceStore first and from the adapter only afterwards, so a failed store write leaves the
	 * list as it was and shows the error. Markers are then reloaded, and finishing the selection
	 * mode clears the selection through onDestroyActionMode.
	 */
	@Override
	public void deleteSelectedPositions() {
		// remove positions from list
		final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		final RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter instanceof TrackAdapter2) {
			// Do actual deletion
			try {
				DistanceStore.getInstance(this).removeRecords(((TrackAdapter2) adapter).getSelected());
				((TrackAdapter2) adapter).deleteSelected();
				adapter.notifyDataSetChanged();
			} catch (IOException e) {
				Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			}
		}

		loadMarkers(true, false);
		if (actionMode != null)
			actionMode.finish();
	}

	@Override
    protected int getZoomPadding() {
        // Returns ClusterManager.minClusterSize while photos are shown, and
        // ClusterManager.lastZoom otherwise.
        return showPhotos? ClusterManager.minClusterSize : ClusterManager.lastZoom;
    }

    @Override
    protected TimeZone getTimeZone() {
        return timeZone;
    }

    @Override
    protected Collection<ClusterRenderer> getMarkerSources() {
        // Every call sets the visibility of each cached renderer from the current toggles, so
        // flipping a toggle and calling loadMarkers is enough to show or hide a layer. A renderer
        // whose toggle is off is created only once the toggle is on, and after that it is hidden
        // rather than removed.
        final ObjectFolder folder = getFolder();

        // Get layers
        // Surroundings
        ClusterRenderer renderer = layers.get("Surroundings");
        // The surroundings circle only exists for type 18 folders and is drawn with the folder's
        // CenterFilter. For any other folder, a cached circle is hidden.
        if (folder != null && folder.getType() == 18) {
            if (renderer == null) {
                renderer = new CircleClusterRenderer((CenterFilter)folder.getFilter());
                layers.put("Surroundings", renderer);
            }
            renderer.setVisible(true);
        } else if (renderer != null)
            renderer.setVisible(false);

        // Photos
        renderer = layers.get("Photos");
        if (showPolylinePhotos && renderer == null) {
            TimeZone tz = DocumentBrowser.getTimeZone(folder);
            if (tz == null) tz = timeZone;
            // The photo path renderer is built from the base class's items, using the folder zone
            // or the app zone as a fallback.
            renderer = new PolylineRoute(items, tz);
            layers.put("Photos", renderer);
        }
        if (renderer != null)
            renderer.setVisible(showPolylinePhotos);

        // Logged positions
        renderer = layers.get("DranoVio");
        if (showGeoLogging && renderer == null) {
            renderer = new TrackPolylines(DistanceStore.getInstance(this));
            layers.put("DranoVio", renderer);
        }
        if (renderer != null)
            renderer.setVisible(showGeoLogging);

        // List record
        renderer = layers.get("Stage");
        // The stage layer needs both the list to be visible and a selected section. Since the
        // section click handler removes the old "Stage" entry, a new selection always produces a
        // new StageLayer here.
        if (showList && renderer == null && selectedStage != null) {
            renderer = new StageLayer(selectedStage, DistanceStore.getInstance(this));
            layers.put("Stage", renderer);
        }
        if (renderer != null)
            renderer.setVisible(showList);

        // Duration of stay
        renderer = layers.get("Stays");
        if (showDurationOfStay && renderer == null) {
            // The stays layer gets 24 dp of padding, converted to pixels for the current screen
            // density.
            int padding = DisplayUtils.dpToPx(getResources(), 24);
            renderer = new StaysLayer(folder, DistanceStore.getInstance(this), padding);
            layers.put("Stays", renderer);
        }
        if (renderer != null)
            renderer.setVisible(showDurationOfStay);

        // This is the live values view of the concurrent map, and hidden renderers are included.
        return layers.values();
    }

	@Override
    protected boolean isImperial() {
		// The units preference is read again on each call, so a changed setting reaches adapters
		// built later.
		return AppPreferences.isMilesUnits(PreferenceManager.getDefaultSharedPreferences(this));
	}

	@Override
	public void showList(List<MediaObject> items) {
		// With more than one item, a grid of just those items opens. In pick mode it is started
		// for result 20484, so its choice is forwarded by onActivityResult.
		if (items.size() > 1) {
			final Intent intent = new Intent(this, PhotoGridBalloonActivity.class);
			intent.putExtra("objectFolder", (Parcelable)new ObjectFolder(getFolder().getName(), items, 0));
			if (Intent.ACTION_GET_CONTENT.equals(getIntent().getAction())) {
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, 20484);
			} else
				startActivity(intent);
		} else {
			// When picking content, the stored Uri of the single object is returned and
			// this activity finishes. If the cursor has no row, the activity stays open. The
			// cursor and store are released either way.
			if (Intent.ACTION_GET_CONTENT.equals(getIntent().getAction())) {
				Intent intent = new Intent();
				ObjectStore store = ObjectStore.getInstance(this);
				MediaCursor cursor = store.queryObjectById(items.get(0));
				if (cursor.moveToFirst()) {
					// The stored path bytes are decoded with the platform default charset and
					// parsed as the result Uri.
					intent.setData(Uri.parse(new String(cursor.getPathBytes())));
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
				cursor.close();
				ObjectStore.release();
			} else {
				// Outside pick mode, the single item opens in the gallery, wrapped in a new folder
				// that keeps the current folder's name.
				Intent intent = new Intent(this, MediaGalleryActivity.class);
				intent.putExtra("objectFolder", (Parcelable)new ObjectFolder(getFolder().getName(), items, 0));
				startActivity(intent);
			}
		}
	}

	@Override
	protected void setSubtitle(Spanned subtitle) {
		TextView attribution = (TextView) findViewById(R.id.attribution);
		if (subtitle == null) {
			attribution.setVisibility(View.INVISIBLE);
			return;
		}
		attribution.setVisibility(View.VISIBLE);
		attribution.setText(subtitle);
	}

	@Override
	protected void initMap() {
		View mapToolbar = findViewById(R.id.map_toolbar);
		RelativeLayout.LayoutParams mapToolbarLayoutParams = (RelativeLayout.LayoutParams) mapToolbar
				.getLayoutParams();
		View view = findViewById(R.id.attribution);
		RelativeLayout.LayoutParams attributionParams = (RelativeLayout.LayoutParams) view
				.getLayoutParams();

		// resize elements for insets
		LinearLayout.LayoutParams mapLayoutParams = (LinearLayout.LayoutParams) findViewById(
				R.id.mapLayout).getLayoutParams();
		// The exact comparison is enough because refreshList sets the weight to exactly 1 or 0.5.
		if (mapLayoutParams.weight == 1) {
			mapToolbarLayoutParams.leftMargin = insetLeft == null ? 0 : insetLeft;
			mapToolbarLayoutParams.topMargin = insetTop == null ? 0 : insetTop;
			mapToolbarLayoutParams.rightMargin = insetRight == null ? 0 : insetRight;
			mapToolbarLayoutParams.bottomMargin = insetBottom == null ? 0
					: insetBottom;

			attributionParams.leftMargin = insetLeft == null ? 0 : insetLeft;
			attributionParams.topMargin = insetTop == null ? 0 : insetTop;
			attributionParams.rightMargin = insetRight == null ? 0 : insetRight;
			attributionParams.bottomMargin = insetBottom == null ? 0
					: insetBottom;

			// The map padding keeps the map's own controls and camera centering clear of the
			// system bars. It is skipped until the map exists.
			if (map != null) {
				map.setPadding(insetLeft == null ? 0 : insetLeft,
						insetTop == null ? 0 : insetTop,
						insetRight == null ? 0 : insetRight,
						insetBottom == null ? 0 : insetBottom);
			}
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mapToolbarLayoutParams.leftMargin = insetLeft == null ? 0 : insetLeft;
			mapToolbarLayoutParams.topMargin = insetTop == null ? 0 : insetTop;
			mapToolbarLayoutParams.rightMargin = 0;
			mapToolbarLayoutParams.bottomMargin = insetBottom == null ? 0
					: insetBottom;

			attributionParams.leftMargin = insetLeft == null ? 0 : insetLeft;
			attributionParams.topMargin = insetTop == null ? 0 : insetTop;
			attributionParams.rightMargin = 0;
			attributionParams.bottomMargin = insetBottom == null ? 0
					: insetBottom;

			if (map != null) {
				map.setPadding(insetLeft == null ? 0 : insetLeft,
						insetTop == null ? 0 : insetTop,
						0,
						insetBottom == null ? 0 : insetBottom);
			}
		} else {
			mapToolbarLayoutParams.leftMargin = insetLeft == null ? 0 : insetLeft;
			mapToolbarLayoutParams.topMargin = insetTop == null ? 0 : insetTop;
			mapToolbarLayoutParams.rightMargin = insetRight == null ? 0 : insetRight;
			mapToolbarLayoutParams.bottomMargin = 0;

			attributionParams.leftMargin = insetLeft == null ? 0 : insetLeft;
			attributionParams.topMargin = insetTop == null ? 0 : insetTop;
			attributionParams.rightMargin = insetRight == null ? 0 : insetRight;
			attributionParams.bottomMargin = 0;

			if (map != null) {
				map.setPadding(insetLeft == null ? 0 : insetLeft,
						insetTop == null ? 0 : insetTop,
						insetRight == null ? 0 : insetRight,
						0);
			}

			findViewById(R.id.recyclerView).setPadding(
					(insetLeft == null ? 0 : insetLeft),
					0,
					(insetRight == null ? 0 : insetRight),
					(insetBottom == null ? 0 : insetBottom));
		}
		// Setting the params again is what applies the changed margins to the two views.
		mapToolbar.setLayoutParams(mapToolbarLayoutParams);
		view.setLayoutParams(attributionParams);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are handled, and super is called in every case. Request 20484
		// comes back from an activity started in pick mode; its result is passed straight up and
		// this activity finishes, so the pick reaches the original caller.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 20484) {
				setResult(resultCode, data);
				finish();
			} else if (requestCode == 4229) {
				// A place search moves the camera to the place's viewport when it has one, or else
				// centers on its point. These are the two fields asked for in the search menu
				// item.
				final Place place = Autocomplete.getPlaceFromIntent(data);
				if (map != null) {
					final LatLngBounds viewport = place.getViewport();
					if (viewport != null)
						map.moveCamera(CameraUpdateFactory.newLatLngBounds(viewport, 0));
					else
						map.moveCamera(CameraUpdateFactory.newLatLng(place.getLatLng()));
				}
			} else if (requestCode == 3848/*EXPORT_GPX*/) {
				if (data != null) {
					Uri uri = data.getData();
					if (uri != null) {
						Toast.makeText(PhotoMapActivity.this, R.string.message_exporting, Toast.LENGTH_LONG).show();
						// The staged positions are written to the chosen document and cleared on
						// both success and failure, so a later export does not include them. The
						// error toast is posted to the UI thread, whatever thread calls onError.
						TrackExporter.exportGpx(PhotoMapActivity.this, uri, exportPositions, new ExportListener() {
							@Override
							public void onSuccess() {
								exportPositions.clear();
							}

							@Override
							public void onError(final Exception error) {
								exportPositions.clear();
								runOnUiThread(() -> showExportError(error));
							}

							private void showExportError(Exception error) {
								Toast.makeText(PhotoMapActivity.this,
										"Cannot export GPX file. " + error.getLocalizedMessage(),
										Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			} else if (requestCode == 4985) {
				if (data != null) {
					Uri uri = data.getData();
					if (uri != null) {
						Toast.makeText(PhotoMapActivity.this, R.string.message_exporting, Toast.LENGTH_LONG).show();
						// Same flow as the GPX export, using the KML writer and its own error
						// text.
						TrackExporter.exportKml(PhotoMapActivity.this, uri, exportPositions, new ExportListener() {
							@Override
							public void onSuccess() {
								exportPositions.clear();
							}

							@Override
							public void onError(final Exception error) {
								exportPositions.clear();
								runOnUiThread(() -> showExportError(error));
							}

							private void showExportError(Exception error) {
								Toast.makeText(PhotoMapActivity.this,
										"Cannot export KML file. " + error.getLocalizedMessage(),
										Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// UI Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.activity_photo_map, menu);
		// Inflated once. onPrepareOptionsMenu sets the check states each time the menu is shown.
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The list-mode item is hidden for type 18 folders. For other folders it shows only while
		// the list is open and has items.
		int type = getFolder().getType();
		if (type == 18)
			menu.findItem(R.id.menu_list_mode).setVisible(false);
		else
			menu.findItem(R.id.menu_list_mode).setVisible(showList && hasListItems);
		// At most one list mode is checked, with the priority sections, then logged positions,
		// then duration of stay.
		if (listSections)
			menu.findItem(R.id.menu_list_sections).setChecked(true);
		else if (listLoggedPositions)
			menu.findItem(R.id.menu_list_logged_positions).setChecked(true);
		else if (listDurationOfStay)
			menu.findItem(R.id.menu_list_duration_of_stay).setChecked(true);

		// Update checkboxes
		menu.findItem(R.id.menu_map).setChecked(true);
		menu.findItem(R.id.menu_show_photos).setChecked(showPhotos);
		menu.findItem(R.id.menu_show_path).setChecked(showPolylinePhotos);
		menu.findItem(R.id.menu_show_geo_logging).setChecked(showGeoLogging);
		menu.findItem(R.id.menu_show_duration_of_stay).setChecked(showDurationOfStay); // Duration of stay
		// Codes 5 and 6 are the values this activity itself passes to setMapType for the two tile
		// layers. MAP_TYPE_NONE leaves every map type item unchecked.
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
		case GoogleMap.MAP_TYPE_NONE:
			// unchecked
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
	public boolean onOptionsItemSelected(MenuItem item) {

		// Each list-mode item sets exactly one flag and rebuilds the list. The new mode needs a
		// different adapter class, so refreshList replaces the adapter.
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
			return true;
		}
		else if (itemId == R.id.menu_list_logged_positions) {
			listLoggedPositions = true;
			listSections = false;
			listDurationOfStay = false;
			refreshList();
			item.setChecked(true);
			return true;
		}
		else if (itemId == R.id.menu_list_sections) {
			listLoggedPositions = false;
			listSections = true;
			listDurationOfStay = false;
			refreshList();
			item.setChecked(true);
			return true;
		}
		else if (itemId == R.id.menu_list_duration_of_stay) {
			listLoggedPositions = false;
			listSections = false;
			listDurationOfStay = true;
			refreshList();
			item.setChecked(true);
			return true;
		}
		else if (itemId == R.id.menu_search) {
			// Set the fields to specify which types of place data to return
			List<Place.Field> fields = new ArrayList<>();
			// Only the point and the viewport are requested, which are the two fields
			// onActivityResult reads under request 4229.
			fields.add(Place.Field.LAT_LNG);
			fields.add(Place.Field.VIEWPORT);
			// Start the autocomplete intent.
			Intent intent = new Autocomplete.IntentBuilder(
					AutocompleteActivityMode.OVERLAY, fields).build(this);
			// The result comes back to onActivityResult under request 4229.
			startActivityForResult(intent, 4229);
			return true;
		}
		else if (itemId == R.id.menu_tiles) {
			// This activity finishes once the grid starts. FLAG_ACTIVITY_FORWARD_RESULT in pick
			// mode sends the grid's result straight to whoever started this activity.
			Intent intent = new Intent(this, PhotoGridActivity.class);
			intent.putExtra("objectFolder", (Parcelable)getFolder());
			if (Intent.ACTION_GET_CONTENT.equals(getIntent().getAction())) {
				intent.setAction(Intent.ACTION_GET_CONTENT);
				intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			}
			startActivity(intent);
			finish();
			return true;
		}
		else if (itemId == R.id.menu_ar) {
            // Opens the compass view of the same folder, with the same pick-mode forwarding as the
            // grid.
            Intent intent = new Intent(this, PhotoCompassActivity.class);
            intent.putExtra("objectFolder", (Parcelable)getFolder());
            if (Intent.ACTION_GET_CONTENT.equals(getIntent().getAction())) {
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            }
            startActivity(intent);
            finish();
            return true;
        }
		else if (itemId == R.id.menu_show_photos) {
			// Each layer toggle flips its flag, updates the check mark and reloads the markers,
			// and getMarkerSources applies the new visibility. The photo toggle alone passes true
			// as the second argument to loadMarkers.
			item.setChecked(showPhotos = !showPhotos);
			loadMarkers(false, true);
			return true;
		}
		else if (itemId == R.id.menu_show_path) {
			item.setChecked(showPolylinePhotos = !showPolylinePhotos);
			loadMarkers(false, false);
			return true;
		}
		else if (itemId == R.id.menu_show_geo_logging) {
			item.setChecked(showGeoLogging = !showGeoLogging);
			loadMarkers(false, false);
			return true;
		}
		else if (itemId == R.id.menu_show_duration_of_stay) {
			item.setChecked(showDurationOfStay = !showDurationOfStay);
			loadMarkers(false, false);
			return true;
		}
		else if (itemId == R.id.menu_map) {
			return true;
		}
		else if (itemId == R.id.menu_map_normal) {
			// Each map type item stores the choice with setMapType, applies it to the map, resets
			// any zoom limit left by a tile layer, removes the custom tile provider and reloads
			// the markers. All of this is skipped while the map is not ready.
			if (map == null)
				return true;
			setMapType(GoogleMap.MAP_TYPE_NORMAL);
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			map.resetMinMaxZoomPreference();
			setTileProvider(null);
			item.setChecked(true);
			loadMarkers(true, false);
			return true;
		}
		else if (itemId == R.id.menu_map_satellite) {
			if (map == null)
				return true;
			setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			map.resetMinMaxZoomPreference();
			setTileProvider(null);
			item.setChecked(true);
			loadMarkers(true, false);
			return true;
		}
		else if (itemId == R.id.menu_map_terrain) {
			if (map == null)
				return true;
			setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			map.resetMinMaxZoomPreference();
			setTileProvider(null);
			item.setChecked(true);
			loadMarkers(true, false);
			return true;
		}
		else if (itemId == R.id.menu_map_hybrid) {
			if (map == null)
				return true;
			setMapType(GoogleMap.MAP_TYPE_HYBRID);
			map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			map.resetMinMaxZoomPreference();
			setTileProvider(null);
			item.setChecked(true);
			loadMarkers(true, false);
			return true;
		}
		else if (itemId == R.id.menu_osm) {
			if (map == null)
				return true;
			// The tile layers use the app's own codes 5 and 6 and set the map type to NONE, so
			// only the tiles are drawn. OSM is capped at zoom 20 and Watercolor at zoom 14.
			setMapType(5);
			map.setMapType(GoogleMap.MAP_TYPE_NONE);
			map.setMaxZoomPreference(20);
			setTileProvider(TileProviders.create("OSM"));
			item.setChecked(true);
			loadMarkers(true, false);
			return true;
		}
		else if (itemId == R.id.menu_osm_watercolor) {
			if (map == null)
				return true;
			setMapType(6);
			map.setMapType(GoogleMap.MAP_TYPE_NONE);
			map.setMaxZoomPreference(14);
			setTileProvider(TileProviders.create("Watercolor"));
			item.setChecked(true);
			loadMarkers(true, false);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// The toggles are saved on every pause with apply, which writes in the background, under
		// the keys that onCreate reads.
		super.onPause();

		getSharedPreferences("PhotoMapActivity", Context.MODE_PRIVATE).edit()
				.putBoolean("showPhotos", showPhotos)
				.putBoolean("showPolylinePhotos", showPolylinePhotos)
				.putBoolean("showGeoLogging", showGeoLogging)
				.putBoolean("showDurationOfStay", showDurationOfStay)
				.putBoolean("showList", showList)
				.putBoolean("showListOfSections", listSections)
				.putBoolean("showListOfLoggedPositions", listLoggedPositions)
				.putBoolean("showListOfDurationOfStay", listDurationOfStay)
				.apply();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The stage is stored only when one is selected. Otherwise the key is absent, and onCreate
		// gets null back.
		super.onSaveInstanceState(outState);

		if (selectedStage != null)
			outState.putSerializable("selectedStage", selectedStage);
	}

	@Override
	public void onSnapshotReady(Bitmap bitmap) {
		// The attribution is pasted into the bottom-right corner. For example, on a 1080x1920
		// snapshot, a 400x50 attribution is drawn at (680, 1870). Its bitmap is then recycled and
		// cleared, so the next share starts fresh.
		if (attributionBitmap != null) {
			Canvas canvas = new Canvas(bitmap);
			canvas.drawBitmap(attributionBitmap, canvas.getWidth()
					- attributionBitmap.getWidth(), canvas.getHeight()
					- attributionBitmap.getHeight(), null);
			attributionBitmap.recycle();
			attributionBitmap = null;
		}

		// The snapshot is written as a JPEG at quality 90 to a new file in the PhotoMap export
		// directory. If the file cannot be opened, a toast is shown and nothing is shared. The
		// stream is closed in finally, and close errors are ignored.
		Uri uri = Uri.fromFile(ExportFiles
				.getExportFile(ExportFiles
						.getExportDirectory("PhotoMap")));
		File file = new File(uri.getPath());
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (final FileNotFoundException e) {
			Toast.makeText(PhotoMapActivity.this,
					e.getLocalizedMessage(), Toast.LENGTH_LONG)
					.show();
			return;
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException ignored) {
			}
		}
		// Scanning registers the new image with the media store so it appears in galleries.
		MediaScannerConnection.scanFile(PhotoMapActivity.this,
				new String[] { Uri.fromFile(file).getPath() }, null,
				null);

		// The file is shared through the FileProvider authority, which is the package name plus
		// ".fileprovider", with a read permission grant. The subject is the folder name.
		if (file.isFile()) {
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("image/jpeg");
			sharingIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file));
			sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getFolder()
					.getName());
			sharingIntent.putExtra(
					Intent.EXTRA_TEXT,
					"Shared via "
							+ getResources().getString(R.string.app_name) + " for Android");
			startActivity(Intent.createChooser(sharingIntent,
					getResources().getString(R.string.title_share)));
		} else
			Toast.makeText(PhotoMapActivity.this,
					"Snapshot not found.", Toast.LENGTH_LONG).show();
	}

	@Override
	public int getMarkerIconResource() {
		// The drawable resource used as this activity's marker icon.
		return R.drawable.photomap;
	}
}
