package eu.brisario.photomap.diary;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;

import app.store2.ObjectStore;
import app.util.AppPreferences;

import dates.DateFormats;
import dates.DayFilter;

import eu.brisario.photomap.MainActivity;
import eu.brisario.photomap.pro.R;

import folder.FolderItem;

import java.util.Date;
import java.util.TimeZone;

/**
 * The look-back reminder: when photos were taken on today's date in earlier years, a notification
 * says how many, and tapping it opens MainActivity's calendar ("calendar"). PhotoMapService shows
 * it for the daily "lookback" alarm that SettingsFragment.scheduleLookBackReminder sets.
 */
public class LookBackReminder {

    static final int NOTIFICATION_ID = 111112;

    private LookBackReminder() {
    }

    /**
     * Counts the photos of earlier years' days with today's month and day, in the zone of the
     * preferences. Day keys are yyyy-MM-dd, so "-MM-dd" is the part after the year.
     */
    private static int countEarlierYears(Context context) {
        TimeZone timeZone = AppPreferences.getTimeZone(PreferenceManager.getDefaultSharedPreferences(context));
        String today = DateFormats.getDayFormat(timeZone).format(new Date());
        int count = 0;
        ObjectStore store = ObjectStore.getInstance(context);
        try {
            for (FolderItem day : store.buildItemsFor(14, false, timeZone)) {
                String key = ((DayFilter) day.getFilter()).getKey();
                if (key.substring(4).equals(today.substring(4)) && key.compareTo(today) < 0) {
                    count += day.getCount();
                }
            }
        } finally {
            ObjectStore.release();
        }
        return count;
    }

    /**
     * Shows the reminder, or nothing when no earlier year has photos of this day. It reads the
     * store, so it must not run on the main thread.
     */
    public static void show(Context context) {
        int count = countEarlierYears(context);
        if (count == 0) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("calendar");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // The diary reminder's channel.
            notificationManager.createNotificationChannel(new NotificationChannel("DIARY",
                    context.getString(R.string.title_diary), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, "DIARY");
        } else {
            builder = new Notification.Builder(context);
        }
        notificationManager.notify(NOTIFICATION_ID, builder
                .setSmallIcon(R.drawable.menu_diary)
                .setContentTitle(context.getString(R.string.title_look_back))
                .setContentText(context.getResources().getQuantityString(R.plurals.message_look_back, count, count))
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .build());
    }
}
