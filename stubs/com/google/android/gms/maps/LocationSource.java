// Stand-in for Google Maps (play-services-maps) LocationSource, written for this project's build
// and Robolectric runs; Google Play services cannot run here.
package com.google.android.gms.maps;

import android.location.Location;

/**
 * Gives the my-location layer its fixes. The map activates the source while the layer is on and
 * deactivates it when the layer is turned off or the source is replaced.
 */
public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
