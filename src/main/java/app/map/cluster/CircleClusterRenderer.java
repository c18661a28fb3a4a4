/*
 * Draws one stroked circle on a Google map around the centre and radius held by a CenterFilter.
 * applyStyle builds the circle options from the filter and the map type. setVisible records
 * whether the circle should show, and render replaces any circle drawn before. A render made while
 * visible therefore needs applyStyle to have run first.
 */
package app.map.cluster;

import android.graphics.Color;

import app.filter.CenterFilter;
import app.time.TimeRange;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CircleClusterRenderer implements ClusterRenderer {

    /**
     * Rebuilt by every applyStyle call; render passes it to the map as is.
     */
    private CircleOptions options;
    private final CenterFilter spec;
    /**
     * The circle now on the map, kept so the next render can take it off.
     */
    private Circle circle;
    private boolean visible;

    public CircleClusterRenderer(CenterFilter spec) {
        this.visible = false;
        this.circle = null;
        this.options = null;
        this.spec = spec;
    }

    @Override
    public void applyStyle(int mapType, boolean labels, boolean traffic,
                           TimeRange timeRange) {
        // Only mapType affects the style; labels, traffic and timeRange are not read here.
        // CircleOptions takes the radius in metres.
        options = new CircleOptions().center(new LatLng(spec.center.getLatitude(), spec.center.getLongitude()))
                .radius(spec.radius);
        switch (mapType) {
            case 1:
            case 3:
            case 5:
                options.strokeColor(Color.argb(100, 0, 0, 255)).strokeWidth(6f);
                break;
            case 6:
                options.strokeColor(Color.argb(150, 50, 50, 200)).strokeWidth(12f);
                break;
            default:
                options.strokeColor(Color.argb(150, 255, 255, 0)).strokeWidth(6f);
                break;
        }
    }

    @Override
    public void render(GoogleMap map) {
        // Removing first keeps at most one circle from this renderer on the map, and with visible
        // false a render only takes it off.
        if (circle != null) {
            circle.remove();
        }
        if (visible) {
            circle = map.addCircle(options);
        }
    }

    @Override
    public LatLngBounds getBounds() {
        return null;
    }

    @Override
    public void setVisible(boolean visible) {
        // Takes effect on the next render, not at once.
        this.visible = visible;
    }
}
