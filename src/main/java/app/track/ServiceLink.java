/*
 * Service connection that stores the GeoLoggingService taken from a ServiceBinder when binding
 * succeeds and clears it on disconnect. getService returns null until the connection is made and
 * after it drops.
 */
package app.track;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class ServiceLink implements ServiceConnection {


    private TrackSelectListener listener;
    private GeoLoggingService service = null;

    public ServiceLink(TrackSelectListener listener) {
        this.listener = listener;
    }

    public GeoLoggingService getService() {
        return service;
    }



    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
        // The cast accepts only a ServiceBinder; any other binder throws ClassCastException.
        service = ((ServiceBinder) binder).getService();
        // The listener is optional; when present it gets the service on every connect.
        if (listener != null) {
            listener.onTrackSelected(service);
        }
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        this.service = null;
    }

}
