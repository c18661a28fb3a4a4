package sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reports the orientation of the back camera of a device held upright (portrait, in its natural
 * orientation). The rotation vector sensor is used where the device has one; otherwise the
 * orientation is worked out from gravity (accelerometer) and the magnetic field.
 */
public class OrientationSensor implements SensorEventListener {

    private final SensorManager sensorManager;
    private OrientationListener listener;
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    private boolean hasGravity = false;
    private boolean hasGeomagnetic = false;
    private final float[] rotation = new float[9];
    private final float[] cameraRotation = new float[9];
    private final float[] orientation = new float[3];

    public OrientationSensor(SensorManager sensorManager) {
        this.sensorManager = sensorManager;
    }

    /**
     * Starts reporting to the listener at the given rate (one of the SensorManager.SENSOR_DELAY_
     * values). Returns false when the device has no sensor to tell the orientation.
     */
    public boolean start(int rate, OrientationListener listener) {
        this.listener = listener;
        hasGravity = false;
        hasGeomagnetic = false;
        Sensor rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (rotationVector != null)
            return sensorManager.registerListener(this, rotationVector, rate);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (accelerometer == null || magneticField == null)
            return false;
        return sensorManager.registerListener(this, accelerometer, rate)
                & sensorManager.registerListener(this, magneticField, rate);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
        listener = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ROTATION_VECTOR:
                SensorManager.getRotationMatrixFromVector(rotation, event.values);
                break;
            case Sensor.TYPE_ACCELEROMETER:
                System.arraycopy(event.values, 0, gravity, 0, 3);
                hasGravity = true;
                if (!hasGeomagnetic || !SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic))
                    return;
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                System.arraycopy(event.values, 0, geomagnetic, 0, 3);
                hasGeomagnetic = true;
                if (!hasGravity || !SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic))
                    return;
                break;
            default:
                return;
        }
        // Seen through the camera the device's y axis is the camera's view direction turned up by
        // 90 degrees; remapping makes the camera axis the y axis, so azimuth and pitch are those of
        // the camera.
        SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_X, SensorManager.AXIS_Z, cameraRotation);
        SensorManager.getOrientation(cameraRotation, orientation);
        OrientationListener current = listener;
        if (current != null)
            current.onOrientationChanged(orientation[0], orientation[1], orientation[2]);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
