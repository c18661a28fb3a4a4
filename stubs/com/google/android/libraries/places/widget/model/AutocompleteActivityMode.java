// Stand-in for Google Places SDK (com.google.android.libraries.places) AutocompleteActivityMode,
// written for this project's build and Robolectric runs; the Places SDK is not available here.
package com.google.android.libraries.places.widget.model;

/** How the autocomplete screen is shown. */
public enum AutocompleteActivityMode {
    FULLSCREEN,
    OVERLAY
}
