package maputil;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.Locale;

/**
 * Hands a position to Google Maps through its cross-platform Maps URLs: the Maps app opens them
 * where it is installed, a browser otherwise.
 */
public final class NavigationIntents {

    private NavigationIntents() {
    }

    /** Turn-by-turn navigation from the device's position to the point. */
    public static void startNavigation(Context context, double latitude, double longitude) {
        view(context, "https://www.google.com/maps/dir/?api=1&destination=" + point(latitude, longitude)
                + "&dir_action=navigate");
    }

    /** The point on the map, with a pin. */
    public static void showInGoogleMaps(Context context, double latitude, double longitude) {
        view(context, "https://www.google.com/maps/search/?api=1&query=" + point(latitude, longitude));
    }

    /** The Street View panorama nearest to the point. */
    public static void showInStreetView(Context context, double latitude, double longitude) {
        view(context, "https://www.google.com/maps/@?api=1&map_action=pano&viewpoint=" + point(latitude, longitude));
    }

    /** "latitude,longitude" with a dot as the decimal separator, whatever the locale. */
    private static String point(double latitude, double longitude) {
        return String.format(Locale.US, "%.7f,%.7f", latitude, longitude);
    }

    private static void view(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
