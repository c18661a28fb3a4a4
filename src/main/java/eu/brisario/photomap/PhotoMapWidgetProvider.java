/*
 * Builds the home-screen widget's views and wires five buttons that launch MainActivity, each with
 * its own action string so the activity can tell which button was pressed. On every update, each
 * widget id gets a fresh RemoteViews from the same layout with the same five click intents, which
 * the AppWidgetManager then pushes to that widget.
 */
package eu.brisario.photomap;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import eu.brisario.photomap.pro.R;

public class PhotoMapWidgetProvider extends AppWidgetProvider
{
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        // Every id receives identical views and intents; nothing here varies by widget.
        for (int widgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(),
                                                R.layout.appwidget_photomap);
            // the last button
            Intent lastIntent = new Intent(context, MainActivity.class);
            // The action is what keeps the five PendingIntents apart: they share target class and
            // request code 0, and Android matches PendingIntents by intent action, not by extras,
            // so without distinct actions every button would resolve to one intent.
            lastIntent.setAction("last");
            // If MainActivity already runs in the task, CLEAR_TOP closes the activities above it
            // so the launch returns to that instance.
            lastIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // UPDATE_CURRENT reuses an earlier PendingIntent for the same action but refreshes its
            // contents; IMMUTABLE stops the widget host from altering the intent.
            PendingIntent lastPendingIntent = PendingIntent.getActivity(context, 0, lastIntent,
                                                      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.last, lastPendingIntent);
            // the diary button
            Intent diaryIntent = new Intent(context, MainActivity.class);
            diaryIntent.setAction("diary");
            diaryIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent diaryPendingIntent = PendingIntent.getActivity(context, 0, diaryIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.diary, diaryPendingIntent);
            // the calendar button
            Intent calendarIntent = new Intent(context, MainActivity.class);
            calendarIntent.setAction("calendar");
            calendarIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent calendarPendingIntent = PendingIntent.getActivity(context, 0,
                                                                            calendarIntent,
                                                      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.calendar, calendarPendingIntent);
            // the trips button
            Intent tripsIntent = new Intent(context, MainActivity.class);
            tripsIntent.setAction("trips");
            tripsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent tripsPendingIntent = PendingIntent.getActivity(context, 0, tripsIntent,
                                                      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.trips, tripsPendingIntent);
            // the surroundings button
            Intent surroundingsIntent = new Intent(context, MainActivity.class);
            surroundingsIntent.setAction("surroundings");
            surroundingsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent surroundingsPendingIntent = PendingIntent.getActivity(context, 0,
                                                                                surroundingsIntent,
                                                      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.surroundings, surroundingsPendingIntent);
            // Pushes the finished views to this widget id only.
            appWidgetManager.updateAppWidget(widgetId, views);
        }
    }
}
