/*
 * Starts the geo-logging service only when its preference is on, and once logging begins asks the
 * updates widgets to refresh by broadcast. The base service is pointed at the import activity.
 */
package eu.brisario.photomap.dranovio;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;

import app.track.GeoLoggingService;
import app.track.GeoPrefs;

public class DranoVioService extends GeoLoggingService {

    /**
     * Does nothing when geo-logging is off, so callers can invoke it unconditionally.
     */
    public static void startIfEnabled(Context context) {
        boolean isGeoLogging = GeoPrefs.isGeoLogging(PreferenceManager.getDefaultSharedPreferences(context));

        if (isGeoLogging) {
            Intent i = new Intent(context, DranoVioService.class);
            // From Android O a background start must use startForegroundService; older versions
            // only have startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService(i);
            else
                context.startService(i);
        }
    }

    @Override
    protected Intent createActivityIntent() {
        return new Intent(this, ImportGeoFilesActivity.class);
    }

    @Override
    protected void onLoggingStarted() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, DranoVioUpdatesWidgetProvider.class));
        // One "UPDATE" broadcast is sent per placed widget instance, so with no widgets placed
        // nothing is sent.
        for (int i = 0; i < appWidgetIds.length; i++) {
            Intent refreshUiIntent = new Intent(this, DranoVioUpdatesWidgetProvider.class);
            refreshUiIntent.setAction("UPDATE");
            sendBroadcast(refreshUiIntent);
        }
    }
}
