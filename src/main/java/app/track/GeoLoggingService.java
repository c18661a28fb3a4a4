/*
 * Runs a location-logging Android service that reads its settings from the default shared
 * preferences, registers itself as a location listener and queues accepted fixes in a
 * DistanceStore. onStartCommand drives it: the first call fetches the store and calls
 * startLogging, and later calls switch between active and passive mode by action string, save the
 * choice and call startLogging again. startLogging copies the preferences into the volatile
 * fields, removes earlier registrations, and then either enters the foreground and requests
 * updates or leaves the foreground. onLocationChanged checks each fix against those fields before
 * queuing it, and subclasses supply the notification's activity intent and a hook run after each
 * call to startLogging.
 */
package app.track;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import compat.PermissionCompat;
import app.format.FormatUtils;

import java.io.IOException;
import java.util.List;

public abstract class GeoLoggingService extends Service implements LocationListener {

    /**
     * Settings copied from preferences by startLogging and read by requestLocationUpdates and
     * onLocationChanged; setMinAccuracy can change minAccuracy only until the next startLogging.
     */
    private volatile float minAccuracy;
    private volatile long activeIntervalMillis;
    private volatile long passiveIntervalMillis;
    private volatile boolean gpsEnabled;
    private volatile boolean networkEnabled;
    private volatile boolean trackingEnabled;
    private volatile boolean activeLogging;
    private volatile boolean skipNetworkFixes;
    /**
     * True until the first onStartCommand, the call that creates store; a service restarted by the
     * system is a new instance, so it starts true again.
     */
    private boolean firstStart = true;
    /**
     * Last fix accepted by onLocationChanged; the spacing check measures from its time.
     */
    private volatile TrackPoint lastFix = null;
    private DistanceStore store = null;

    private void stopLocationUpdates() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        locationManager.removeUpdates(this);
    }

    private void requestLocationUpdates() {
        boolean coarse = PermissionCompat.checkPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean fine = PermissionCompat.checkPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!(coarse || fine)) {
            return;
        }
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        // getProviders(false) lists disabled providers as well as enabled ones.
        List<String> providers = locationManager.getProviders(false);
        for (String provider : providers) {
            // The passive provider is registered in both modes, at the passive interval, so fixes
            // requested by other apps still arrive when tracking is off.
            if (provider.equals(LocationManager.PASSIVE_PROVIDER)) {
                locationManager.requestLocationUpdates(provider, passiveIntervalMillis, 0, this);
                continue;
            }

            // Every other provider is registered only in tracking mode, at the active interval
            // with no minimum distance; GPS and network can each be excluded by their settings,
            // and any other provider name is registered.
            if (trackingEnabled) {
                if (!gpsEnabled && provider.equals(LocationManager.GPS_PROVIDER)) {
                    continue;
                }
                if (!networkEnabled && provider.equals(LocationManager.NETWORK_PROVIDER)) {
                    continue;
                }

                locationManager.requestLocationUpdates(provider, activeIntervalMillis, 0, this);
            }
        }
    }

    public void startLogging() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        activeLogging = GeoPrefs.isGeoLogging(preferences);
        // Preference values are seconds; the long literal makes the product a long, so 30 becomes
        // 30000 ms.
        activeIntervalMillis = GeoPrefs.getUpdateInterval(preferences) * 1000L;
        passiveIntervalMillis = GeoPrefs.getInterval(preferences) * 1000L;
        minAccuracy = GeoPrefs.getAccuracyLimit(preferences);
        trackingEnabled = GeoPrefs.isGeoLoggingActive(preferences);
        gpsEnabled = GeoPrefs.isGpsEnabled(preferences);
        networkEnabled = GeoPrefs.isNetworkEnabled(preferences);
        skipNetworkFixes = GeoPrefs.isIgnoreNetwork(preferences);
        // In tracking mode the text is the active interval plus a check mark for each enabled
        // provider; otherwise it is the passive label with a check mark.
        String contentText = trackingEnabled ? (FormatUtils.formatDurationShort(activeIntervalMillis) +
                (gpsEnabled ? " GPS\u2713 " : "") + (networkEnabled ? " Network\u2713 " : "")) :
                getText(ResourceIds.passiveResId) + "\u2713";

        // Removing old registrations first means providers excluded by the new settings stop
        // delivering, and when logging is off nothing stays registered.
        stopLocationUpdates();

        if (activeLogging) {
            Intent intent = createActivityIntent();
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder builder;
            // From Android O a notification needs a channel; creating a channel with an existing
            // id again does not add a second one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                NotificationChannel channel = new NotificationChannel("GEOLOGGING",
                        getText(ResourceIds.loggingTitleResId), NotificationManager.IMPORTANCE_LOW);
                channel.setDescription("PhotoMap");
                notificationManager.createNotificationChannel(channel);
                builder = new Notification.Builder(getApplicationContext(), "GEOLOGGING");
            } else {
                //noinspection deprecation
                builder = new Notification.Builder(getApplicationContext());
            }
            builder.setContentTitle(getText(ResourceIds.loggingTitleResId))
                    .setTicker(getText(ResourceIds.loggingTitleResId))
                    .setContentText(contentText)
                    .setSmallIcon(DrawableIds.notificationIcon)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true);
            // The service enters the foreground with an ongoing notification before requesting
            // updates; before Android O the deprecated getNotification builds it.
            startForeground(84377, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                    builder.build() : builder.getNotification());

            requestLocationUpdates();
        } else {
            // When logging is off, stopForeground(true) also removes the notification, and since
            // requestLocationUpdates is skipped no updates are registered.
            stopForeground(true);
        }
        onLoggingStarted();
    }

    /**
     * Applies from the next fix, but the next startLogging overwrites it from preferences.
     */
    public void setMinAccuracy(float minAccuracy) {
        this.minAccuracy = minAccuracy;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public void onDestroy() {
        // Unregisters the listener and writes out queued points before the service goes away.
        stopLocationUpdates();
        if (store != null) {
            store.flushPending();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The store is flushed at the start of every callback, including for fixes that the checks
        // below then drop.
        store.flushPending();

        if (location.isFromMockProvider()) {
            return;
        }
        if (skipNetworkFixes && LocationManager.NETWORK_PROVIDER.equals(location.getProvider())) {
            return;
        }
        // Accuracy must be strictly below the limit: with minAccuracy 50, a 50 m fix is dropped
        // and a 49 m one is kept.
        if (location.getAccuracy() >= minAccuracy) {
            return;
        }

        // Fixes are spaced by the passive interval whichever provider sent them; with 60 s, a fix
        // 30 s after the last accepted one is dropped and one 60 s later is kept.
        if (lastFix != null) {
            long interval = location.getTime() - lastFix.getTime();
            if (interval < passiveIntervalMillis) {
                return;
            }
        }

        // lastFix is set before enqueue, so the next spacing check measures from this fix whether
        // or not enqueue throws.
        lastFix = new TrackPoint(location);
        try {
            store.enqueue(lastFix);
        } catch (IOException ignored) {
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The first start ignores the intent, which matters because a START_STICKY restart can
        // deliver a null intent; only later calls read its action.
        if (firstStart) {
            store = DistanceStore.getInstance(this);
            firstStart = false;
            startLogging();
        } else {
            String action = intent.getAction();
            // The mode is written to preferences before startLogging, which reads it back; any
            // other action leaves the service as it is.
            if ("ACTIVE_GEOLOGGING".equals(action)) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                GeoPrefs.setGeoLoggingActive(preferences, true);
                startLogging();
            } else if ("PASSIVE_GEOLOGGING".equals(action)) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                GeoPrefs.setGeoLoggingActive(preferences, false);
                startLogging();
            }
        }
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        // An unbinding client stops the service only when logging is off; returning false means
        // onRebind is not called for later binds.
        if (!activeLogging) {
            stopSelf();
        }
        return false;
    }

    protected abstract Intent createActivityIntent();

    protected abstract void onLoggingStarted();

}
