package binding;

import app.logging.ActivityLogger;

/**
 * Called on the main thread once the bound scan service can take requests.
 */
public interface ServiceReadyListener {

    void onServiceReady(ActivityLogger logger);
}
