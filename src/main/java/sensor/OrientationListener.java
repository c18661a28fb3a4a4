package sensor;

/**
 * Receives the orientation of the camera that looks out of the back of the device, in radians:
 * azimuth clockwise from magnetic north, pitch positive when the camera points below the horizon,
 * roll positive when the device turns clockwise about the camera's axis.
 */
public interface OrientationListener {

    void onOrientationChanged(float azimuth, float pitch, float roll);
}
