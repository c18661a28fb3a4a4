/*
 * Receives a broadcast, typically an alarm, and posts a low-importance diary reminder
 * notification. Tapping the notification opens MainActivity with the action "diary". On API 26 and
 * above, a "DIARY" channel is created first and the notification is built for it; older versions
 * use the channel-less builder.
 */
package eu.brisario.photomap.diary;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import eu.brisario.photomap.MainActivity;
import eu.brisario.photomap.pro.R;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent incomingIntent) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, MainActivity.class);
        // MainActivity can tell from this action that it was opened from the diary reminder.
        intent.setAction("diary");
        // CLEAR_TOP drops any activities above an existing MainActivity, so the tap returns to it
        // instead of stacking another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across reminders,
        // updating its extras. FLAG_IMMUTABLE is required on recent Android versions.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification;

        // Notification channels exist from API 26. Creating the channel on every broadcast is
        // harmless because an existing channel with the same values is left unchanged.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel notificationChannel = new NotificationChannel("DIARY",
                    context.getResources().getString(R.string.title_diary),
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
            notification = new Notification.Builder(context, "DIARY")
                    .setSmallIcon(R.drawable.menu_diary)
                    .setContentTitle(context.getResources().getString(R.string.title_diary))
                    .setContentText(context.getText(R.string.message_summarize_your_day))
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent)
                    .build();
        } else {
            // Pre-26 path; getNotification is the older name for build.
            notification = new Notification.Builder(context)
                    .setSmallIcon(R.drawable.menu_diary)
                    .setContentTitle(context.getResources().getString(R.string.title_diary))
                    .setContentText(context.getText(R.string.message_summarize_your_day))
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent)
                    .getNotification();
        }
        // A fixed id means each new reminder replaces the previous one instead of adding another.
        notificationManager.notify(111111, notification);
    }
}
