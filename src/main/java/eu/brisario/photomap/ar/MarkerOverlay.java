package eu.brisario.photomap.ar;

import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.view.Surface;

/**
 * Opens the camera behind the overlays and turns its preview to the display.
 */
@SuppressWarnings("deprecation")
class MarkerOverlay
{
	private MarkerOverlay()
	{
	}

	/**
	 * The camera with the given id, or null when it cannot be opened (in use by another app, or
	 * not permitted).
	 */
	static Camera openCamera(int cameraId)
	{
		try
		{
			return Camera.open(cameraId);
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}

	/**
	 * Turns the preview so that it stands upright on a display in the given Surface rotation, as
	 * the camera's mounting and facing require.
	 */
	static void setDisplayOrientation(int displayRotation, int cameraId, Camera camera)
	{
		CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int degrees;
		switch (displayRotation)
		{
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
			default:
				degrees = 0;
		}
		int result;
		if (info.facing == CameraInfo.CAMERA_FACING_FRONT)
		{
			// The front camera's preview is mirrored, so the turn is taken back first.
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360;
		}
		else
		{
			result = (info.orientation - degrees + 360) % 360;
		}
		camera.setDisplayOrientation(result);
	}
}
