package sensor;

import android.location.Location;
import android.location.LocationManager;

import java.util.List;

/**
 * Picks the best of the location fixes that come in from several providers.
 */
public final class LocationHelper {

    private LocationHelper() {
    }

    /**
     * The best of the providers' last known locations, by the same rule as isBetterLocation with
     * the given limits; null when no provider has one (or none may be read).
     */
    public static Location getLastKnownLocation(LocationManager locationManager, long timeLimit, float accuracyLimit) {
        Location best = null;
        List<String> providers = locationManager.getProviders(false);
        for (String provider : providers) {
            Location location;
            try {
                location = locationManager.getLastKnownLocation(provider);
            } catch (SecurityException | IllegalArgumentException e) {
                continue;
            }
            if (location != null && isBetterLocation(location, best, timeLimit, accuracyLimit))
                best = location;
        }
        return best;
    }

    /**
     * Whether location should replace current. A fix more than timeLimit milliseconds newer
     * always wins and one that much older always loses. Between those a more accurate fix wins; a
     * newer one wins unless it is less accurate, or, from the same provider, unless it is less
     * accurate by more than accuracyLimit meters.
     */
    public static boolean isBetterLocation(Location location, Location current, long timeLimit, float accuracyLimit) {
        if (current == null)
            return true;

        long timeDelta = location.getTime() - current.getTime();
        if (timeDelta > timeLimit)
            return true;
        if (timeDelta < -timeLimit)
            return false;
        boolean isNewer = timeDelta > 0;

        float accuracyDelta = location.getAccuracy() - current.getAccuracy();
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isMuchLessAccurate = accuracyDelta > accuracyLimit;
        boolean isFromSameProvider = location.getProvider() == null
                ? current.getProvider() == null : location.getProvider().equals(current.getProvider());

        if (isMoreAccurate)
            return true;
        if (isNewer && !isLessAccurate)
            return true;
        return isNewer && !isMuchLessAccurate && isFromSameProvider;
    }
}
