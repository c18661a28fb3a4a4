package tripdata;

/**
 * The activity that shows DeleteTripDialog implements this; it is told once the trip is gone.
 */
public interface TripDeleteListener {
    void onTripDeleted();
}
