/*
 * Background loop that keeps the main map in step with what the main activity reports as visible.
 * The activity places new data in visibleItems and may notify it. The thread wakes at least once a
 * second, takes and clears that data, and rebuilds tracks or markers only when they differ from
 * what was last shown. It then posts work to the UI thread and blocks on a latch until the map has
 * been updated, so only one update is in flight at a time.
 */
package eu.brisario.photomap;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import app.backup.BackupData;
import app.format.FormatUtils;
import app.dranovio.settings.PhotoMarkers;
import app.dranovio.settings.TrackSet;
import app.track.DistanceStore;
import app.util.AppPreferences;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLngBounds;

import eu.brisario.photomap.pro.R;

import display.DisplayUtils;

import media.MediaObject;

import app.time.TimeRange;

import java.util.List;
import java.util.concurrent.CountDownLatch;

class MapUpdateThread extends Thread {
	final MainActivity mainActivity;
	MapUpdateThread(MainActivity activity, String name) {
		super(name);
		this.mainActivity = activity;
	}

	/**
	 * Runs once the map is ready. It draws tracks and updates the distance label, draws markers,
	 * then fits the camera to the union of track and marker bounds. Counting down the latch last
	 * releases the waiting worker.
	 */
	private void applyMapUpdate(boolean updateTracks, TrackSet trackSet, List<TimeRange> allRanges,
		boolean updateMarkers, PhotoMarkers markers, boolean animate, CountDownLatch latch, GoogleMap map) {

		if (updateTracks) {
			trackSet.showTracks(map);
			TextView tv = (TextView) mainActivity.findViewById(R.id.distance);
			if (tv != null) {
				if (allRanges == null) {
					tv.setVisibility(View.GONE);
				} else {
					Double length = trackSet.getLength();
					// A missing or zero length hides the label instead of showing 0.
					if (length == null || length == 0.0) {
						tv.setVisibility(View.GONE);
					} else {
						tv.setVisibility(View.VISIBLE);
						if (AppPreferences.isMilesUnits(PreferenceManager.getDefaultSharedPreferences(mainActivity))) {
							// The stored length is in metres, and dividing by 1609.344 gives
							// miles: 3218.688 m becomes 2 before formatting.
							tv.setText(FormatUtils.formatDistanceImperial(length / 1609.344));
						}
						else {
							tv.setText(FormatUtils.formatDistanceMetric(length));
						}
					}
				}
			}
		}

		if (updateMarkers) {
			markers.showMarkers(map);
		}
		LatLngBounds bounds = trackSet.getBounds();
		LatLngBounds markerBounds = markers.getBounds();
		if (markerBounds != null) {
			if (bounds == null) {
				bounds = markerBounds;
			} else {
				// Extending the bounds by the two corners of the marker bounds covers the whole
				// marker box.
				bounds = bounds.including(markerBounds.northeast).including(markerBounds.southwest);
			}
		}
		if (bounds != null) {
			int padding = DisplayUtils.getMapPadding(mainActivity.getResources(), mainActivity.initialOrientationIndex);
			if (animate) {
				map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
			} else {
				map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
			}
		}

		latch.countDown();
	}

	private void requestMapUpdate(MapFragment mapFragment, boolean updateTracks, TrackSet trackSet,
			List<TimeRange> allRanges, boolean updateMarkers, PhotoMarkers markers, boolean animate,
			CountDownLatch latch) {

		mapFragment.getMapAsync(map -> applyMapUpdate(updateTracks, trackSet, allRanges, updateMarkers, markers,
			animate, latch, map));
	}

	@Override
	public void run() {
		TrackSet trackSet = new TrackSet(DistanceStore.getInstance(mainActivity));
		PhotoMarkers markers = new PhotoMarkers(this.mainActivity.dataStore);

		BackupData currentData;
		List<TimeRange> ranges, lastRanges = null;
		List<MediaObject> photos, lastPhotos = null;
		boolean tracksChanged, markersChanged, firstRun = true;
		// The loop stops when the activity is destroyed or the thread is interrupted.
		while (!mainActivity.isDestroyed()) {
			synchronized (mainActivity.visibleItems) {
				try {
					mainActivity.visibleItems.wait(1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
			// getAndSet(null) takes the pending data and clears it, so each snapshot is handled
			// once. A timeout with nothing new just loops again.
			currentData = mainActivity.visibleItems.getAndSet(null);
			if (currentData == null) {
				continue;
			}
			ranges = currentData.getTracks();
			photos = currentData.getPhotos();
			// Counts as changed when the data newly became null or differs from the last shown
			// list; null after null counts as unchanged.
			tracksChanged = (ranges == null && lastRanges != null) || ranges != null && !ranges.equals(lastRanges);
			if (tracksChanged) {
				trackSet.buildTracks(1, ranges);
			}
			markersChanged = (photos == null && lastPhotos != null) || photos != null && !photos.equals(lastPhotos);
			if (markersChanged) {
				markers.buildMarkers(photos);
			}
			if (tracksChanged || markersChanged) {
				MapFragment mapFragment = (MapFragment) mainActivity.getFragmentManager().findFragmentById(R.id.map);
				if (mapFragment == null) {
					// With no map fragment the update is skipped, and the last shown values are
					// kept so the next snapshot is compared against them.
					continue;
				}
				CountDownLatch latch = new CountDownLatch(1);
				// Animation is off on the first update, so the initial camera move is instant.
				mainActivity.runOnUiThread(new MapLoadTask(this, mapFragment, tracksChanged, trackSet, ranges, markersChanged, markers, !firstRun, latch));
				try {
					latch.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
				lastRanges = ranges;
				lastPhotos = photos;
				firstRun = false;
			}
		}
	}

	public static void runMapUpdate(MapUpdateThread thread, MapFragment mapFragment, boolean updateTracks,
			TrackSet trackSet, List<TimeRange> allRanges, boolean updateMarkers, PhotoMarkers markers,
			boolean animate, CountDownLatch latch) {
		thread.requestMapUpdate(mapFragment, updateTracks, trackSet, allRanges, updateMarkers, markers, animate,
				latch);
	}
}
