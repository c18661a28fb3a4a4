/*
 * Gives its holder access to a GeoLoggingService instance.
 */
package app.track;

public interface ServiceProvider {

    GeoLoggingService getService();

}
