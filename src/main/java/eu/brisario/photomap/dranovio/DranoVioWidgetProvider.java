package eu.brisario.photomap.dranovio;

import common.lib.geo.ServiceWidgetProvider;

/**
 * Passes DranoVioService as the service class to ServiceWidgetProvider.
 */
public class DranoVioWidgetProvider extends ServiceWidgetProvider {

    public DranoVioWidgetProvider() {
        super(DranoVioService.class);
    }
}
