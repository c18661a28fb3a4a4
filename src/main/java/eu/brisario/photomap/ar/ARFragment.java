/*
 * Shows the back camera's live image with photo markers and a compass on top of it, placed
 * according to where the device is and which way it points. onCreate reads the folder and a
 * starting fix. onResume registers for location and orientation updates, opens the camera and
 * works out its field of view. Each location or orientation callback builds a new CameraProjection
 * and hands that same instance to the cluster view and the compass view. onStart loads the
 * folder's objects into a ClusterDatabase for the cluster view. onPause undoes what onResume set
 * up, and onStop releases the ObjectStore taken in onStart.
 */
package eu.brisario.photomap.ar;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.hardware.GeomagneticField;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.filelist.ObjectFolder;
import app.store2.ObjectStore;
import app.util.AppPreferences;

import eu.brisario.photomap.MediaGalleryActivity;
import eu.brisario.photomap.PhotoGridBalloonActivity;
import eu.brisario.photomap.pro.R;

import app.db.ClusterDatabase;

import sensor.LocationHelper;
import sensor.OrientationListener;
import sensor.OrientationSensor;

import cursors.ClusterCursor;

import media.MediaObject;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ARFragment extends Fragment implements LocationListener, PhotoSelectionListener, OrientationListener
{
	/**
	 * Best fix so far, as judged by LocationHelper.isBetterLocation. It is null until a fix is
	 * known and is kept across recreation through onSaveInstanceState.
	 */
	private Location bestLocation = null;
	private Camera camera = null;
	private OrientationSensor orientationSensor = null;
	private ObjectFolder folder;
	/**
	 * The starting projection has no location, zero angles, 50 degree fields of view and
	 * ROTATION_0. PhotoClusterer draws nothing until a location has been set on it.
	 */
	private CameraProjection projection = new CameraProjection(null, 0, 0, 0, 50, 50, Surface.ROTATION_0);
	/**
	 * Built from the latest fix and used to turn magnetic azimuth into true azimuth. It is null
	 * until a location is known.
	 */
	private GeomagneticField geomagneticField = null;
	/**
	 * Four decimals are kept, so a latitude of 48.137154 shows as "48.1372".
	 */
	private final DecimalFormat coordinateFormat = new DecimalFormat("0.0000");
	/**
	 * Trailing zeros are dropped, so an accuracy of 12.0 shows as "12".
	 */
	private final DecimalFormat distanceFormat = new DecimalFormat("0.##");
	/**
	 * The sign is always shown, so 512.3 becomes "+512.3" and -3.456 becomes "-3.46".
	 */
	private final DecimalFormat altitudeFormat = new DecimalFormat("+0.##;-0.##");
	/**
	 * Created on the first onStart, reused on later starts and closed only in onDestroy.
	 */
	private ClusterDatabase database = null;

	public static Fragment newInstance(ObjectFolder folder)
	{
		final Fragment result = new ARFragment();
		final Bundle args = new Bundle();
		// onCreate reads the folder back under the same "objectFolder" key.
		args.putParcelable("objectFolder", folder);
		result.setArguments(args);
		return result;
	}

	private void updateLocationText(Location location)
	{
		String provider = location.getProvider().toUpperCase();
		DateFormat timeFormatter = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT);
		String time = timeFormatter.format(new Date(location.getTime()));
		// Builds two lines: the upper-cased provider and the short date-time of the fix, then the
		// coordinates, followed by accuracy and altitude only when the fix has them.
		StringBuilder text = new StringBuilder().append(provider).append(' ').append(time).append('\n')
				.append(coordinateFormat.format(location.getLatitude())).append('\u00B0').append(' ')
				.append(coordinateFormat.format(location.getLongitude())).append('\u00B0').append(' ');
		if (bestLocation.hasAccuracy())
		{
			String accuracy = distanceFormat.format(bestLocation.getAccuracy());
			text.append("(~").append(accuracy).append(" m").append(") ");
		}
		if (location.hasAltitude())
		{
			String altitude = altitudeFormat.format(location.getAltitude());
			text.append(altitude).append(" m ");
		}
		// A fix can arrive when the fragment has no view; the text is then dropped.
		View v = getView();
		if (v != null)
			((TextView) v.findViewById(R.id.location)).setText(text.toString());
	}

	@Override
	public void onPhotosChosen(List<MediaObject> selection)
	{
		Intent intent;
		// More than one chosen object opens the grid and a single one opens the gallery. Either
		// way the new folder holds only the selection, with the same source folder.
		if (selection.size() > 1)
			intent = new Intent(getActivity(), PhotoGridBalloonActivity.class);
		else
			intent = new Intent(getActivity(), MediaGalleryActivity.class);
		intent.putExtra("objectFolder", (Parcelable) new ObjectFolder(folder.getSourceFolder(), selection, 0));
		startActivity(intent);
	}

	@Override
	public void onOrientationChanged(float azimuth, float pitch, float roll)
	{
		// The sensor reports radians. Once a location is known, the declination is added to go
		// from magnetic to true north, so 0.5 rad (28.6 degrees) with a 3 degree declination
		// becomes 31.6 degrees.
		float azimuthInDegrees = (float) Math.toDegrees(azimuth);
		float trueAzimuth = geomagneticField != null ? azimuthInDegrees + geomagneticField.getDeclination() : azimuthInDegrees;

		// The projection is replaced rather than changed, so both views always get the same
		// snapshot.
		projection = projection.withOrientation(trueAzimuth, (float) Math.toDegrees(pitch), (float) Math.toDegrees(roll));
		((ARClusterView) getView().findViewById(R.id.photos)).setProjection(projection);
		((ARCompassView) getView().findViewById(R.id.compass)).setProjection(projection);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		folder = (ObjectFolder) getArguments().getSerializable("objectFolder");
		// A saved fix is restored as it is. Otherwise LocationHelper is asked for a last known
		// fix, with the same 60000L and 100f limits that onLocationChanged passes.
		if (savedInstanceState != null)
		{
			bestLocation = (Location) savedInstanceState.getParcelable("bestLocation");
		}
		else
		{
			LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			bestLocation = LocationHelper.getLastKnownLocation(locationManager, 60000L, 100f);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The layout must hold the camera, photos, compass and location views that the other
		// callbacks look up by id.
		View result = inflater.inflate(R.layout.fragment_photo_compass, container, false);
		return result;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (database != null)
			database.close();
	}

	@Override
	public void onLocationChanged(Location location)
	{
		// A fix that is not better than bestLocation is ignored, which leaves the projection, the
		// declination and the text as they were.
		if (LocationHelper.isBetterLocation(location, bestLocation, 60000L, 100f) == false)
			return;
		bestLocation = location;
		// The projection and the declination change only while a view exists; the text update
		// checks for a view on its own.
		if (getView() != null)
		{
			projection = projection.withLocation(location);
			geomagneticField = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(),
					(float) location.getAltitude(), location.getTime());
			((ARClusterView) getView().findViewById(R.id.photos)).setProjection(projection);
			((ARCompassView) getView().findViewById(R.id.compass)).setProjection(projection);
		}
		updateLocationText(location);
	}

	/**
	 * Provider and status changes are ignored; only new fixes through onLocationChanged change
	 * anything.
	 */
	@Override
	public void onProviderDisabled(String provider)
	{
	}

	@Override
	public void onProviderEnabled(String provider)
	{
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onPause()
	{
		// Undoes each thing onResume started, in the same grouping: location updates, the
		// orientation sensor, the preview view and the camera.
		LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		locationManager.removeUpdates(this);

		if (orientationSensor != null)
			orientationSensor.stop();

		FrameLayout preview = (FrameLayout) getView().findViewById(R.id.camera);
		// The preview view is removed before the camera is released, and onResume adds a fresh
		// CameraPreview each time.
		preview.removeAllViews();
		if (camera != null)
			camera.release();
		super.onPause();
	}

	@Override
	public void onResume()
	{
		final LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		// getProviders(false) also lists disabled providers. Each one is asked for updates every
		// 1000 ms or 5 m, and a SecurityException from one provider is swallowed so the others
		// still register.
		List<String> providers = locationManager.getProviders(false);
		for (String provider : providers)
			try
			{
				locationManager.requestLocationUpdates(provider, 1000L, 5f, this);
			}
			catch (SecurityException e)
			{
			}

		final ARCompassView overlay = (ARCompassView) getView().findViewById(R.id.compass);

		// A new sensor is created on each resume and stopped in onPause.
		orientationSensor = new OrientationSensor((SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE));
		orientationSensor.start(2, this);

		// The rotation is read on every resume. It decides below which camera angle becomes the
		// screen's X field of view, and the projection uses it for the roll offset.
		int displayRotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();

		projection = projection.withDisplayRotation(displayRotation);

		// Seeding the projection with the stored fix lets markers appear before a new fix arrives.
		final Location lastKnownLocation = bestLocation;
		if (lastKnownLocation != null)
		{
			projection = projection.withLocation(lastKnownLocation);
			geomagneticField = new GeomagneticField((float) lastKnownLocation.getLatitude(), (float) lastKnownLocation.getLongitude(),
					(float) lastKnownLocation.getAltitude(), lastKnownLocation.getTime());
			updateLocationText(bestLocation);
		}

		CameraInfo info = new CameraInfo();
		int cameraId = 0;
		// Cameras are scanned from the highest id down, and the first back-facing one is opened.
		// If none is found, the preview and the field-of-view setup are skipped.
		for (cameraId = Camera.getNumberOfCameras() - 1; cameraId >= 0; cameraId--)
		{
			Camera.getCameraInfo(cameraId, info);
			if (info.facing == CameraInfo.CAMERA_FACING_BACK)
			{
				camera = MarkerOverlay.openCamera(cameraId);
				break;
			}
		}
		if (camera != null)
		{
			CameraPreview preview = new CameraPreview(getActivity(), camera);
			((FrameLayout) getView().findViewById(R.id.camera)).addView(preview);
			MarkerOverlay.setDisplayOrientation(displayRotation, cameraId, camera);

			double horizontalViewAngle, verticalViewAngle;
			// The preview aspect ratio widens the half vertical angle into a horizontal angle, and
			// both are then narrowed by the zoom ratio. For example, 40 degrees at 4:3 with zoom
			// 100 gives 2*atan(1.333*tan 20) = 51.8 degrees horizontal and 40 vertical, while zoom
			// 200 turns the vertical into 2*atan(tan 20 / 2) = 20.6 degrees.
			Parameters parameters = camera.getParameters();
			if (parameters != null)
			{
				int zoom = parameters.getZoomRatios().get(parameters.getZoom());
				float verticalViewAngleZoom0 = parameters.getVerticalViewAngle();
				Size previewSize = parameters.getPreviewSize();
				double aspect = (double) previewSize.width / previewSize.height;
				verticalViewAngle = Math.toRadians(verticalViewAngleZoom0) / 2;
				horizontalViewAngle = 2 * Math.atan(aspect * Math.tan(verticalViewAngle));
				// zoom ratios are given in hundredths
				verticalViewAngle = 2 * Math.atan(100 * Math.tan(verticalViewAngle) / zoom);
				horizontalViewAngle = 2 * Math.atan(100 * Math.tan(horizontalViewAngle / 2) / zoom);
			}
			else
			{
				// Without camera parameters, fixed default angles are used.
				horizontalViewAngle = Math.toRadians(52.68);
				verticalViewAngle = Math.toRadians(40.74);
			}

			// In ROTATION_0 and ROTATION_180 the camera's vertical angle becomes the projection's
			// X field of view. In the 90 and 270 rotations the horizontal angle does, so the axes
			// swap between the two groups.
			switch (displayRotation)
			{
				case Surface.ROTATION_0:
					projection = projection.withFieldOfView((float) Math.toDegrees(verticalViewAngle), (float) Math.toDegrees(horizontalViewAngle));
					break;

				case Surface.ROTATION_90:
					projection = projection.withFieldOfView((float) Math.toDegrees(horizontalViewAngle), (float) Math.toDegrees(verticalViewAngle));
					break;

				case Surface.ROTATION_180:
					projection = projection.withFieldOfView((float) Math.toDegrees(verticalViewAngle), (float) Math.toDegrees(horizontalViewAngle));
					break;

				case Surface.ROTATION_270:
					projection = projection.withFieldOfView((float) Math.toDegrees(horizontalViewAngle), (float) Math.toDegrees(verticalViewAngle));
					break;

				// Any other rotation value leaves the field of view as it was.
				default:
			}
		}
		((ARClusterView) getView().findViewById(R.id.photos)).setProjection(projection);
		overlay.setProjection(projection);
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Saved so that onCreate can restore the fix without a new lookup.
		if (bestLocation != null)
			outState.putParcelable("bestLocation", bestLocation);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Paired with ObjectStore.release in onStop.
		ObjectStore objectStore = ObjectStore.getInstance(getActivity());
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		TimeZone timeZone = AppPreferences.getTimeZone(preferences);
		// The object count picks the singular or plural subtitle string, for example "1 " plus the
		// singular string, or "7 " plus the plural one.
		ClusterCursor cursor = new ClusterCursor(objectStore.queryObjectsFor(folder, true, timeZone));
		int count = cursor.getCount();
		if (count == 1)
			((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("1 " + getResources().getString(R.string.part_object));
		else
			((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(count + " " + getResources().getString(R.string.part_objects));

		// A database that already exists keeps its identity and only gets the new cursor, so the
		// cluster view is given the same object on every start.
		if (database == null)
			database = new ClusterDatabase(cursor);
		else
			database.updateCursor(cursor);
		((ARClusterView) getView().findViewById(R.id.photos)).initialize(objectStore, database, this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		ObjectStore.release();
	}
}
