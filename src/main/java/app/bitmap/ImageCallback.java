/*
 * Lets loaders ask whether updates are still wanted and deliver new bitmaps.
 */
package app.bitmap;

import android.graphics.Bitmap;

public interface ImageCallback {

	public boolean isActive();
	
	public void onImageUpdated(int sizeType, int quality, Bitmap bmp);
	
}
