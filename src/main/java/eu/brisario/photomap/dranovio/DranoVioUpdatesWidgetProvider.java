package eu.brisario.photomap.dranovio;

import app.track.ClockWidgetProvider;

public class DranoVioUpdatesWidgetProvider extends ClockWidgetProvider {

    /**
     * Passes DranoVioQuickSettingsActivity to ClockWidgetProvider as its activity class.
     */
    public DranoVioUpdatesWidgetProvider() {
        super(ImportGeoFilesActivity.class);
    }
}
