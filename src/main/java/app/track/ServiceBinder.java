/*
 * Binder returned to bound clients so they can reach the GeoLoggingService instance directly.
 */
package app.track;

import android.os.Binder;

class ServiceBinder extends Binder {


    private final GeoLoggingService service;

    ServiceBinder(GeoLoggingService service) {
        this.service = service;
    }

    GeoLoggingService getService() {
        return service;
    }
}
