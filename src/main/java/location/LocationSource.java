package location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import geo.GeoPoint;

import sensor.LocationHelper;

/**
 * The device's position for sorting and labelling objects by their distance from it.
 */
public final class LocationSource {

    private LocationSource() {
    }

    /**
     * The best of the last known fixes of all location providers (fixes within a minute of each
     * other are weighed by accuracy), or null when there is none or the app may not read it.
     */
    public static GeoPoint getLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return null;
        }
        Location location = LocationHelper.getLastKnownLocation(locationManager, 60000L, 100f);
        if (location == null) {
            return null;
        }
        return new GeoPoint(location.getLatitude(), location.getLongitude());
    }
}
