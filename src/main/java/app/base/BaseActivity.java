package app.base;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import app.logging.ActivityLogger;

import binding.ServiceReadyListener;

import biz.pelterix.android.commons.service.ScanBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity bound to the media scan service S for its whole life: the service is started and bound
 * in onCreate and unbound in onDestroy. Starting it each time lets the service decide whether a
 * new scan is due. Once the service is connected, onServiceReady is called.
 */
public abstract class BaseActivity<S> extends AppCompatActivity implements ServiceConnection {

    private final Class<S> serviceClass;
    private final int bindFlags;
    private volatile ActivityLogger logger = null;
    private boolean bound = false;
    private final List<ServiceReadyListener> pendingListeners = new ArrayList<>();

    /**
     * @param serviceClass the service to start and bind
     * @param bindFlags    flags for bindService (Context.BIND_*)
     */
    public BaseActivity(Class<S> serviceClass, int bindFlags) {
        this.serviceClass = serviceClass;
        this.bindFlags = bindFlags;
    }

    /**
     * Called on the main thread each time the service has been connected; getActivityLogger() is
     * then not null.
     */
    protected abstract void onServiceReady();

    /**
     * @return the bound service, or null while it is not connected
     */
    public ActivityLogger getActivityLogger() {
        return logger;
    }

    /**
     * Runs the listener at once if the service is connected, otherwise as soon as it is.
     */
    public void runWhenServiceReady(ServiceReadyListener listener) {
        ActivityLogger current = logger;
        if (current != null) {
            listener.onServiceReady(current);
        } else {
            pendingListeners.add(listener);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, serviceClass);
        startService(intent);
        bound = bindService(intent, this, bindFlags);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The service runs in this process, so its binder is a ScanBinder. Any other binder (a
        // host without the real service hands out none) leaves the activity waiting.
        if (!(binder instanceof ScanBinder)) {
            return;
        }
        logger = ((ScanBinder) binder).getScanner();
        onServiceReady();
        List<ServiceReadyListener> listeners = new ArrayList<>(pendingListeners);
        pendingListeners.clear();
        for (ServiceReadyListener listener : listeners) {
            listener.onServiceReady(logger);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        logger = null;
    }

    @Override
    protected void onDestroy() {
        // Subclasses use the service in their onDestroy before calling this one.
        if (bound) {
            unbindService(this);
            bound = false;
        }
        logger = null;
        pendingListeners.clear();
        super.onDestroy();
    }
}
