package app.track;

/**
 * Interface for selecting a track service
 */
public interface TrackSelectListener
{
    /**
     * Hands the selected GeoLoggingService to the implementer.
     */
    void onTrackSelected(GeoLoggingService service);
}
