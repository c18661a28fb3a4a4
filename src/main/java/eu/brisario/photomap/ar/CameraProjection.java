/*
 * An immutable snapshot of the camera's location, azimuth, pitch, roll, display rotation and field
 * of view in degrees. Each with method returns a copy with one part replaced, so ARFragment swaps
 * whole projections and the views read a consistent state. toScreenX and toScreenY map bearing and
 * pitch linearly onto pixels.
 */
package eu.brisario.photomap.ar;

import android.location.Location;
import android.view.Surface;

class CameraProjection
{
	private final float azimuth, pitch, roll;
	private final int displayRotation;
	private final Location location;
	private final float fieldOfViewX;
	private final float fieldOfViewY;

	CameraProjection(final Location location, float azimuth, float pitch, float roll, float fovX, float fovY, int displayRotation)
	{
		this.location = location;
		this.azimuth = normalizeAngle(azimuth);
		this.pitch = normalizeAngle(pitch);
		this.roll = normalizeAngle(roll);
		this.fieldOfViewX = fovX;
		this.fieldOfViewY = fovY;
		this.displayRotation = displayRotation;
	}

	float toScreenX(float width, float pointBearing)
	{
		// The offset of the point's bearing from the azimuth, in the range from -180 to 180, is
		// scaled by pixels per degree. For example, width 1000, fieldOfViewX 50, azimuth 10 and
		// bearing 20 give 500 + 20*20 = 900.
		final float screenX = width / 2f + (width / fieldOfViewX) * normalizeAngle(pointBearing - azimuth);
		return screenX;
	}

	float toScreenY(float height)
	{
		// Only pitch is used, so every point gets the same row. For example, height 800,
		// fieldOfViewY 40 and pitch 5 give 400 - 20*5 = 300.
		final float screenY = height / 2f + (height / fieldOfViewY) * -pitch;
		return screenY;
	}

	CameraProjection withOrientation(float newAzimuth, float newPitch, float newRoll)
	{
		return new CameraProjection(location, normalizeAngle(newAzimuth), normalizeAngle(newPitch), normalizeAngle(newRoll), fieldOfViewX,
				fieldOfViewY, displayRotation);
	}

	CameraProjection withDisplayRotation(int displayRotation)
	{
		return new CameraProjection(location, azimuth, pitch, roll, fieldOfViewX, fieldOfViewY, displayRotation);
	}

	CameraProjection withLocation(final Location location)
	{
		return new CameraProjection(location, azimuth, pitch, roll, fieldOfViewX, fieldOfViewY, displayRotation);
	}

	CameraProjection withFieldOfView(float horizontalViewAngle, float verticalViewAngle)
	{
		return new CameraProjection(location, azimuth, pitch, roll, horizontalViewAngle, verticalViewAngle, displayRotation);
	}

	/**
	 * The negated roll is shifted by the display rotation; for example, roll 10 with ROTATION_90
	 * gives -100. Unknown rotation values fall back to -roll.
	 */
	float getRollOffset()
	{
		switch (displayRotation)
		{
			case Surface.ROTATION_0:
			{
				return -roll;
			}
			case Surface.ROTATION_90:
			{
				return -roll - 90;
			}
			case Surface.ROTATION_180:
			{
				return -roll - 180;
			}
			case Surface.ROTATION_270:
			{
				return -roll + 90;
			}
		}

		return -roll;
	}

	// maps an angle in degrees into the range [-180, 180)
	private float normalizeAngle(float value)
	{
		// Java's % keeps the sign of the dividend. So 190 gives 370 % 360 - 180 = -170, -190 gives
		// -370 % 360 + 180 = 170, and 540 gives -180.
		if (value >= 180)
		{
			return ((value + 180) % 360) - 180;
		}
		else if (value < -180)
		{
			return ((value - 180) % 360) + 180;
		}
		return value;
	}

	Location getLocation()
	{
		return location;
	}
}
