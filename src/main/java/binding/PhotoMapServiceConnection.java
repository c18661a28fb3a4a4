package binding;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.logging.ActivityLogger;

import biz.pelterix.android.commons.service.ScanBinder;

import eu.brisario.photomap.PhotoMapService;

/**
 * Binds a component that is no activity (a service) to PhotoMapService and tells the listener on
 * every connect.
 */
public class PhotoMapServiceConnection implements ServiceConnection {

    private final ServiceReadyListener listener;
    private volatile PhotoMapService service = null;

    public PhotoMapServiceConnection(ServiceReadyListener listener) {
        this.listener = listener;
    }

    /**
     * @return the service, or null while it is not connected
     */
    public PhotoMapService getService() {
        return service;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder is the in-process ScanBinder, which hands out the service itself. Any other
        // binder leaves the connection not ready.
        if (!(binder instanceof ScanBinder)) {
            return;
        }
        ActivityLogger logger = ((ScanBinder) binder).getScanner();
        service = (PhotoMapService) logger;
        if (listener != null) {
            listener.onServiceReady(logger);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }
}
