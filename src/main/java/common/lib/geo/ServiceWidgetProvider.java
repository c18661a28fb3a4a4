/*
 * Turns the home-screen logging switch into a flip of the saved setting plus a service start or
 * stop. A tap sends the ACTION_TOGGLE broadcast to onReceive, which inverts the stored flag,
 * starts or stops the service class given by the subclass, and then redraws every widget of this
 * provider through onUpdate. onUpdate reads the same flag, so the icon and text follow the saved
 * preference, not a query of the service.
 */
package common.lib.geo;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import app.track.GeoPrefs;

import eu.brisario.photomap.pro.R;

/**
 * Home-screen switch of location logging: shows whether logging is on and, on a tap, turns it
 * on (saving the setting and starting the service) or off (saving it and stopping the service).
 */
public abstract class ServiceWidgetProvider extends AppWidgetProvider {

    public static final String ACTION_TOGGLE = "common.lib.geo.action.TOGGLE";

    private final Class<? extends Service> serviceClass;

    protected ServiceWidgetProvider(Class<? extends Service> serviceClass) {
        this.serviceClass = serviceClass;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_TOGGLE.equals(intent.getAction())) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The new state is saved before the service is started or stopped, so the started
            // service can already find logging on.
            boolean on = !GeoPrefs.isGeoLogging(prefs);
            GeoPrefs.setGeoLogging(prefs, on);
            Intent service = new Intent(context, serviceClass);
            if (!on) {
                context.stopService(service);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The service goes to the foreground as soon as it starts with logging on.
                context.startForegroundService(service);
            } else {
                context.startService(service);
            }
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // Redraws every instance of this provider, not just the tapped one, since all of them
            // show the one shared setting. getClass makes this work for each subclass.
            onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, getClass())));
            // Returns here so the toggle broadcast is not also passed on to the default
            // AppWidgetProvider handling.
            return;
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        boolean on = GeoPrefs.isGeoLogging(PreferenceManager.getDefaultSharedPreferences(context));
        Intent toggle = new Intent(context, getClass()).setAction(ACTION_TOGGLE);
        // One PendingIntent with request code 0 serves every widget id, because the toggle intent
        // carries no widget id. FLAG_UPDATE_CURRENT reuses the existing intent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, toggle,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_service);
            views.setImageViewResource(R.id.service_icon,
                    on ? R.drawable.widget_logging_on : R.drawable.widget_logging_off);
            views.setTextViewText(R.id.service_state,
                    context.getText(on ? R.string.widget_logging_on : R.string.widget_logging_off));
            views.setOnClickPendingIntent(R.id.service_root, pendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
