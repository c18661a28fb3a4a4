/*
 * Caches one Google Drive service per account name, keyed as the app name, a colon and the account
 * name, and builds it on first use with OAuth2 credentials for the full Drive scope. Every request
 * the service makes first runs the credential's initializer and then gets three-minute connect and
 * read timeouts through a wrapping initializer. The root URL comes from default shared
 * preferences, falling back to the library default. A separate helper posts a notification that
 * opens a given intent when tapped.
 */
package app.account;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import resourceIds.AppResources;
import resourceIds.AppStrings;

public class DriveServiceCache {

    private static final String APP_NAME = "PhotoMap";

    private static final Map<String, Drive> services = new HashMap<>();

    /**
     * Synchronized so concurrent callers share one cached service; when the account check fails
     * the method throws before anything is cached, so a later call tries again.
     */
    public static synchronized Drive getDriveService(final Context context, final String accountName) throws IOException {
        Drive service = services.get(APP_NAME + ":" + accountName);
        if (service == null) {
            final GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Collections.singletonList(DriveScopes.DRIVE))
                    .setBackOff(new ExponentialBackOff()).setSelectedAccountName(accountName);
            // A null selected name means the credential did not take the given account, so no
            // service is built for it.
            if (credential.getSelectedAccountName() == null) {
                throw new IOException("Account with name " + accountName + " doesn't exist.");
            }
            final HttpRequestInitializer wrapper_requestInitializer = DriveServiceCache.wrapInitializer(credential);
            service = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), wrapper_requestInitializer)
                    .setApplicationName(APP_NAME)
                    // Setting "pref_drive_root_url" (default preferences) points the client elsewhere.
                    .setRootUrl(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_drive_root_url", Drive.DEFAULT_ROOT_URL)).build();
            services.put(APP_NAME + ":" + accountName, service);
        }
        return service;
    }

    /**
     * Runs the wrapped initializer first so the credential can prepare the request, then sets the
     * timeouts; 3 * 60000 ms is 180000 ms, three minutes each.
     */
    private static void applyTimeouts(final HttpRequestInitializer requestInitializer, final HttpRequest request) throws IOException {
        requestInitializer.initialize(request);
        request.setConnectTimeout(3 * 60000);  // 3 minutes connect timeout
        request.setReadTimeout(3 * 60000);  // 3 minutes read timeout
    }

    /**
     * Posts an auto-cancelling notification titled with the app label; tapping it starts the given
     * intent as an activity. The fixed id means a later call replaces an earlier notification, and
     * FLAG_UPDATE_CURRENT updates the extras of an existing matching pending intent.
     */
    public static void showNotification(final Context context, final Intent intent) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(context.getApplicationInfo().labelRes))
                .setSmallIcon(AppResources.resourceId)
                .setContentText(context.getResources().getString(AppStrings.notificationText))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(4663413, builder.build());
    }

    /**
     * Returns an initializer that delegates to applyTimeouts, keeping the credential as the inner
     * initializer so its setup still runs.
     */
    private static HttpRequestInitializer wrapInitializer(final HttpRequestInitializer requestInitializer) {
        return request -> DriveServiceCache.applyTimeouts(requestInitializer, request);
    }
}
