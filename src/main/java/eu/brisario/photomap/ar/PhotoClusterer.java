/*
 * Groups the geotagged objects that would overlap on the camera view into clusters and renders a
 * balloon marker and a distance label for each one. requestUpdate runs at most one pass at a time.
 * A request that arrives during a pass replaces any pending one, so only the latest is kept, and
 * finishUpdate starts it on a new thread. updateClusters reads the ClusterDatabase cursor,
 * projects each object through the CameraProjection, merges nearby screen positions and then
 * renders the markers on a separate thread before handing them to ARClusterView.setClusters.
 */
package eu.brisario.photomap.ar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.location.Location;

import app.bitmap.BitmapUtils;
import app.format.FormatUtils;
import app.store2.ObjectStore;

import app.db.ClusterDatabase;
import cursor.MediaCursor;

import cursors.ClusterCursor;

import geo.GeoPoint;

import geometry.PointMath;
import geometry.ProjectedPoint;

import media.MediaObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class PhotoClusterer
{
	final ARClusterView clusteringView;
	final ObjectStore store;
	final ClusterDatabase clusters;
	private final int mergeDistance;
	final boolean useImperial;
	private final int badgeOffset;
	private final int badgeSpacing;
	/**
	 * True while a pass is running or one is queued to follow. It also serves as the lock for
	 * pendingRequest.
	 */
	private final AtomicBoolean updating = new AtomicBoolean(false);
	private ClusterRequest pendingRequest = null;
	private final Paint textPaint;
	private final Paint badgePaint;
	private final Paint labelPaint;
	private final NinePatchDrawable balloonBackground;
	private final Bitmap placeholderBitmap;
	private final Paint labelBackgroundPaint;
	private final int marginTop;
	private final int marginLeft;
	private final int marginBottom;
	private final int marginRight;
	private final int markerSize;

	PhotoClusterer(final ARClusterView photoView, ObjectStore store, ClusterDatabase clusteredCursor,
			final NinePatchDrawable balloonBackground, Bitmap placeholderBitmap, int markerSize, boolean useImperial)
	{
		this.clusteringView = photoView;
		this.store = store;
		this.clusters = clusteredCursor;
		this.balloonBackground = balloonBackground;
		this.placeholderBitmap = BitmapUtils.scaleBitmapToFit(placeholderBitmap, markerSize, markerSize);
		this.markerSize = markerSize;
		this.useImperial = useImperial;

		// Sizes scale with display density. At density 2, marginTop is 4+3 = 7, marginBottom is
		// 4+25 = 29, badgeOffset is 6 and badgeSpacing is 2. mergeDistance is then markerSize + 29
		// - 20, which is 109 for a 100 px marker.
		final float scale = photoView.getContext().getResources().getDisplayMetrics().density;
		marginTop = (int) (2f * scale + 0.5f) + 3;
		marginLeft = marginTop;
		marginBottom = (int) (2f * scale + 0.5f) + 25;
		marginRight = marginLeft;
		badgeOffset = (int) (3f * scale + 0.5f);
		badgeSpacing = (int) (1f * scale + 0.5f);
		mergeDistance = markerSize + marginBottom - (int) (10f * scale + 0.5f);

		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize((int) (16f * scale + 0.5f));
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);

		badgePaint = new Paint();
		badgePaint.setColor(Color.argb(187, 153, 0, 0));
		badgePaint.setAntiAlias(true);
		badgePaint.setStyle(Paint.Style.FILL);

		labelPaint = new Paint();
		labelPaint.setColor(Color.WHITE);
		labelPaint.setAntiAlias(true);
		labelPaint.setTextSize((int) (16f * scale + 0.5f));
		labelPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setTypeface(Typeface.DEFAULT);

		labelBackgroundPaint = new Paint();
		labelBackgroundPaint.setColor(Color.argb(187, 0, 0, 187));
		labelBackgroundPaint.setAntiAlias(true);
		labelBackgroundPaint.setStyle(Paint.Style.FILL);
	}

	private void updateClusters(ClusterRequest request)
	{
		final CameraProjection projection = request.getProjection();
		// Without a camera location no bearing can be computed. finishUpdate still runs, so any
		// pending request goes ahead.
		if (projection.getLocation() == null)
		{
			finishUpdate();
			return;
		}

		Collection<PhotoCluster> currentClusters = new ArrayList<PhotoCluster>();
		final ClusterCursor cursor;
		cursor = (ClusterCursor) clusters.acquireCursor();
		// A closed or empty cursor ends the pass, and the acquired cursor is released first.
		if (cursor.isClosed() || cursor.getCount() == 0)
		{
			clusters.releaseCursor();
			finishUpdate();
			return;
		}
		final Location pos = new Location("object");
		// The row depends only on pitch, so it is computed once for all objects.
		int screenY = Math.round(projection.toScreenY(request.getHeight()));

		// The cursor is rewound before the walk, because other users of the shared cursor may have
		// left it anywhere.
		cursor.moveToPosition(-1);
		Double previousLatitude = null;
		Double previousLongitude = null;
		int screenX = 0;
		while (cursor.moveToNext())
		{
			Double latitude = cursor.getLatitude();
			if (latitude == null)
				continue;
			Double longitude = cursor.getLongitude();
			if (longitude == null)
				continue;

			// the bearing only has to be recomputed when the coordinates change
			if (latitude.equals(previousLatitude) == false || longitude.equals(previousLongitude) == false)
			{
				pos.setLatitude(latitude);
				pos.setLongitude(longitude);
				float bearing = projection.getLocation().bearingTo(pos);
				screenX = Math.round(projection.toScreenX(request.getWidth(), bearing));
				previousLatitude = latitude;
				previousLongitude = longitude;
			}

			// Half a marker is allowed beyond each edge. For a width of 1000 and markerSize 100,
			// columns from -50 up to 1049 are kept.
			if (screenX < 0 - markerSize / 2 || screenX >= request.getWidth() + markerSize / 2
					|| screenY < 0 - markerSize / 2 || screenY >= request.getHeight() + markerSize / 2)
				continue;
			// The camera position is the origin for each object's distance, which is in imperial
			// or metric units as configured.
			GeoPoint current = new GeoPoint(projection.getLocation().getLatitude(), projection.getLocation().getLongitude());
			boolean merged = false;
			// The object joins the first cluster whose center is closer than mergeDistance. If its
			// position lies outside that cluster's bounding rectangle, the grown cluster is then
			// checked against the other clusters.
			for (PhotoCluster cluster : currentClusters)
			{
				ProjectedPoint clusterCenter = cluster.getCenter();
				ProjectedPoint photoPosition = new ProjectedPoint(screenX, screenY);
				double distance = PointMath.distance(clusterCenter, photoPosition);
				if (distance < mergeDistance)
				{
					double value;
					if (useImperial)
						value = GeoPoint.distanceImperial(current, new GeoPoint(latitude, longitude));
					else
						value = GeoPoint.distanceMetric(current, new GeoPoint(latitude, longitude));

					if (cluster.getBoundingRect().contains(screenX, screenY))
					{
						cluster.addPoint(cursor.getPosition(), screenX, screenY, value);
					}
					else
					{
						cluster.addPoint(cursor.getPosition(), screenX, screenY, value);
						mergeIntoCluster(currentClusters, cluster);
					}
					merged = true;
					break;
				}
			}

			if (merged == false)
			{
				double value;
				if (useImperial)
					value = GeoPoint.distanceImperial(current, new GeoPoint(latitude, longitude));
				else
					value = GeoPoint.distanceMetric(current, new GeoPoint(latitude, longitude));

				// An object near no cluster starts a new one, keyed by its cursor position.
				currentClusters.add(new PhotoCluster(cursor.getPosition(), screenX, screenY, value));
			}
		}

		final Map<PhotoCluster, MediaObject> markers = new HashMap<PhotoCluster, MediaObject>(currentClusters.size());
		for (PhotoCluster cluster : currentClusters)
		{
			List<Integer> itemIds = cluster.getItemIds();
			// The item at index size/2 of the cluster's list represents it, so 5 items pick index
			// 2 and 4 items also pick index 2.
			cursor.moveToPosition(itemIds.get(itemIds.size() / 2));
			markers.put(cluster, cursor.getMediaObject());
		}
		// The cursor is released before rendering, so the render thread works only with the
		// MediaObjects collected here.
		clusters.releaseCursor();

		// Rendering bitmaps is done off the calling thread. The updating flag stays set until
		// finishUpdate runs after the results are handed to the view.
		new Thread("Marker Adder")
		{
			final CountDownLatch latch;
			{
				latch = new CountDownLatch(markers.size());
			}

			@Override
			public void run()
			{
				List<ClusterMarker> result = new ArrayList<ClusterMarker>();
				for (Map.Entry<PhotoCluster, MediaObject> entry : markers.entrySet())
				{
					ClusterMarker marker = createClusterMarker(store, entry.getKey(), entry.getValue());
					result.add(marker);
					latch.countDown();
				}

				try
				{
					latch.await();
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					return;
				}
				
				clusteringView.setClusters(result);
				finishUpdate();
			}
		}.start();
	}

	private ClusterMarker createClusterMarker(ObjectStore store, PhotoCluster cluster, MediaObject media)
	{
		Bitmap original = store.getPreview(media);
		if (original == null)
			original = placeholderBitmap;
		// A single scale keeps the aspect ratio, so a 400x300 preview with markerSize 100 gives
		// min(0.25, 0.333) = 0.25 and a 100x75 photo.
		double scaleWidth = (double) markerSize / original.getWidth();
		double scaleHeight = (double) markerSize / original.getHeight();
		// the scale has to be the same for both dimensions to preserve aspect
		double scale = Math.min(scaleWidth, scaleHeight);
		int photoWidth = (int) (original.getWidth() * scale);
		int photoHeight = (int) (original.getHeight() * scale);

		int width = marginLeft + photoWidth + marginRight;
		int height = marginTop + photoHeight + marginBottom;
		Rect clusterBounds = new Rect(0, 0, width, height);
		Bitmap output = Bitmap.createBitmap(clusterBounds.width(), clusterBounds.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		balloonBackground.setBounds(clusterBounds);
		balloonBackground.draw(canvas);
		canvas.drawBitmap(original, null, new Rect(clusterBounds.left + marginLeft, clusterBounds.top + marginTop, clusterBounds.left
				+ marginLeft + photoWidth, clusterBounds.top + marginTop + photoHeight), null);
		// A count badge is drawn, centered, near the bottom of the photo only for clusters of two
		// or more objects.
		if (cluster.getCount() > 1)
		{
			String text = Integer.toString(cluster.getCount());
			Rect bounds = new Rect();
			textPaint.getTextBounds(text, 0, text.length(), bounds);
			canvas.drawRoundRect(
					new RectF(clusterBounds.centerX() - bounds.centerX() - 4, clusterBounds.top + marginTop + photoHeight - bounds.height()
							- (badgeOffset * 2) + badgeSpacing, clusterBounds.centerX() + bounds.centerX() + 4, clusterBounds.top + marginTop
							+ photoHeight + badgeSpacing), 4, 4, badgePaint);
			canvas.drawText(text, clusterBounds.centerX(), clusterBounds.bottom - marginBottom - badgeOffset + badgeSpacing, textPaint);
		}

		String minText;
		String maxText;
		if (useImperial)
		{
			minText = FormatUtils.formatDistanceImperial(cluster.minValue);
			maxText = FormatUtils.formatDistanceImperial(cluster.maxValue);
		}
		else
		{
			minText = FormatUtils.formatDistanceMetric(cluster.minValue);
			maxText = FormatUtils.formatDistanceMetric(cluster.maxValue);
		}

		int linesToShow;
		// When the nearest and farthest distances format alike, the label has one line; otherwise
		// the minimum is drawn at the bottom and the maximum above it.
		if (minText.equals(maxText))
			linesToShow = 1;
		else
			linesToShow = 2;

		Rect topBounds = new Rect();
		labelPaint.getTextBounds(minText, 0, minText.length(), topBounds);
		Rect bottomBounds = new Rect();
		labelPaint.getTextBounds(maxText, 0, maxText.length(), bottomBounds);

		// The label is as wide as the wider text plus twice marginLeft, and as tall as one text
		// size per line plus the same padding.
		int labelWidth = marginLeft + marginLeft + Math.max(topBounds.width(), bottomBounds.width());
		int labelHeight = (int) (marginLeft + marginLeft + labelPaint.getTextSize() * linesToShow);
		Bitmap label = Bitmap.createBitmap(labelWidth, labelHeight, Bitmap.Config.ARGB_8888);
		Canvas labelCanvas = new Canvas(label);
		labelCanvas.drawRoundRect(new RectF(0, 0, labelCanvas.getWidth(), labelCanvas.getHeight()), 4, 4, labelBackgroundPaint);
		labelCanvas.drawText(minText, labelCanvas.getWidth() / 2, labelCanvas.getHeight() - labelPaint.descent(), labelPaint);
		if (linesToShow == 2)
		{
			labelCanvas.drawText(maxText, labelCanvas.getWidth() / 2, labelCanvas.getHeight() / 2 - labelPaint.descent(), labelPaint);
		}

		return new ClusterMarker(output, cluster, label);
	}

	private void mergeIntoCluster(Collection<PhotoCluster> currentClusters, PhotoCluster cluster)
	{
		final ProjectedPoint mergeCenter = cluster.getCenter();
		// After absorbing one neighbor, the scan starts over by recursion, because the cluster has
		// grown. The break stops the outer iterator, which would fail after the collection was
		// changed inside the recursive call. Recursion ends when no other cluster is within
		// mergeDistance.
		for (Iterator<PhotoCluster> i = currentClusters.iterator(); i.hasNext();)
		{
			PhotoCluster nextCluster = i.next();
			final ProjectedPoint position = nextCluster.getCenter();
			if (PointMath.distance(position, mergeCenter) < mergeDistance && nextCluster != cluster)
			{
				cluster.merge(nextCluster);
				i.remove();
				mergeIntoCluster(currentClusters, cluster);
				break;
			}
		}
	}

	private void finishUpdate()
	{
		final ClusterRequest next;
		// The next request is taken and cleared under the lock. The flag stays true only when that
		// request is about to run on a new thread.
		synchronized (updating)
		{
			next = pendingRequest;
			pendingRequest = null;
			updating.set(next != null);
		}
		if (next != null)
		{
			new Thread("ARClustering")
			{
				@Override
				public void run()
				{
					updateClusters(next);
				}
			}.start();
		}
	}

	public void requestUpdate(final CameraProjection projection, final int width, final int height)
	{
		synchronized (updating)
		{
			// During a pass, the request replaces any earlier pending one. Otherwise the pass
			// starts at once: its cursor walk runs on the calling thread while the lock is held,
			// and the rendering still moves to its own thread.
			if (updating.get())
			{
				pendingRequest = new ClusterRequest(projection, width, height);
			}
			else
			{
				pendingRequest = null;
				updating.set(true);
				updateClusters(new ClusterRequest(projection, width, height));
			}
		}
	}

	List<MediaObject> getClusterPhotos(PhotoCluster cluster)
	{
		// The cursor is acquired and released for each item, with a release on every path. If the
		// cursor closes part way, the objects collected so far are returned.
		List<MediaObject> result = new ArrayList<MediaObject>(cluster.getCount());
		for (int i : cluster.getItemIds())
		{
			MediaCursor cursor;
			cursor = clusters.acquireCursor();
			if (cursor.isClosed())
			{
				clusters.releaseCursor();
				return result;
			}
			cursor.moveToPosition(i);
			result.add(cursor.getMediaObject());
			clusters.releaseCursor();
		}
		return result;
	}
}
