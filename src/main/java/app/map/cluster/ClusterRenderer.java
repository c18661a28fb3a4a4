/*
 * Contract for overlays on a Google map: style from map settings, draw, report bounds, and toggle
 * visibility.
 */
package app.map.cluster;

import app.time.TimeRange;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;

public interface ClusterRenderer {
    void applyStyle(int mapType, boolean labels, boolean traffic,
                    TimeRange timeRange);
    void render(GoogleMap map);
    LatLngBounds getBounds();

    void setVisible(boolean visible);
}
