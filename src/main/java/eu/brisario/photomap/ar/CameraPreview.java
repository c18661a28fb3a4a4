/*
 * Shows the live camera image. This SurfaceView's own holder callbacks attach the given camera and
 * start its preview when the surface is created, and restart it when the surface changes. Its
 * owner opens and releases the camera; this class only starts and stops the preview, and it shows
 * any error as a toast.
 */
package eu.brisario.photomap.ar;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.io.IOException;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{
	private final SurfaceHolder holder;
	private final Camera camera;

	public CameraPreview(Context context, Camera camera)
	{
		super(context);
		this.camera = camera;
		holder = getHolder();
		holder.addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		try
		{
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		}
		catch (IOException | RuntimeException e)
		{
			Toast.makeText(getContext(), "Error setting camera preview: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		if (this.holder.getSurface() == null)
		{
			return;
		}

		try
		{
			// Stopping can fail when no preview is running yet. That failure is ignored so the
			// restart below still happens.
			camera.stopPreview();
		}
		catch (Exception e)
		{
		}

		try
		{
			camera.setPreviewDisplay(this.holder);
			camera.startPreview();
		}
		catch (IOException | RuntimeException e)
		{
			Toast.makeText(getContext(), "Error setting camera preview: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}
	}
}
