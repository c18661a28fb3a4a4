// Stand-in for Google Places SDK (com.google.android.libraries.places) Autocomplete, written for
// this project's build and Robolectric runs; the Places SDK is not available here.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The place search screen. No app here has that screen: the intent names an activity class that
 * nothing declares. Its result intent carries the place as the EXTRA_* doubles below.
 */
public final class Autocomplete {
    /** The activity the intent names; no manifest declares it. */
    public static final String ACTIVITY_CLASS =
            "com.google.android.libraries.places.widget.AutocompleteActivity";
    public static final String EXTRA_MODE = "places/mode";
    public static final String EXTRA_FIELDS = "places/fields";
    public static final String EXTRA_LATITUDE = "places/latitude";
    public static final String EXTRA_LONGITUDE = "places/longitude";
    public static final String EXTRA_VIEWPORT_SOUTH = "places/viewport_south";
    public static final String EXTRA_VIEWPORT_WEST = "places/viewport_west";
    public static final String EXTRA_VIEWPORT_NORTH = "places/viewport_north";
    public static final String EXTRA_VIEWPORT_EAST = "places/viewport_east";

    private Autocomplete() {
    }

    /** The place in a result intent; a missing location or viewport reads as null. */
    public static Place getPlaceFromIntent(Intent intent) {
        LatLng latLng = null;
        if (intent.hasExtra(EXTRA_LATITUDE) && intent.hasExtra(EXTRA_LONGITUDE)) {
            latLng = new LatLng(intent.getDoubleExtra(EXTRA_LATITUDE, 0),
                    intent.getDoubleExtra(EXTRA_LONGITUDE, 0));
        }
        LatLngBounds viewport = null;
        if (intent.hasExtra(EXTRA_VIEWPORT_SOUTH) && intent.hasExtra(EXTRA_VIEWPORT_WEST)
                && intent.hasExtra(EXTRA_VIEWPORT_NORTH) && intent.hasExtra(EXTRA_VIEWPORT_EAST)) {
            viewport = new LatLngBounds(
                    new LatLng(intent.getDoubleExtra(EXTRA_VIEWPORT_SOUTH, 0),
                            intent.getDoubleExtra(EXTRA_VIEWPORT_WEST, 0)),
                    new LatLng(intent.getDoubleExtra(EXTRA_VIEWPORT_NORTH, 0),
                            intent.getDoubleExtra(EXTRA_VIEWPORT_EAST, 0)));
        }
        return new Place(latLng, viewport);
    }

    /** Builds the intent that would open the search screen. */
    public static final class IntentBuilder {
        private final AutocompleteActivityMode mode;
        private final List<Place.Field> fields;

        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
            this.mode = mode;
            this.fields = new ArrayList<>(fields);
        }

        public Intent build(Context context) {
            ArrayList<String> names = new ArrayList<>();
            for (Place.Field field : fields) {
                names.add(field.name());
            }
            return new Intent()
                    .setClassName(context, ACTIVITY_CLASS)
                    .putExtra(EXTRA_MODE, mode.name())
                    .putStringArrayListExtra(EXTRA_FIELDS, names);
        }
    }
}
