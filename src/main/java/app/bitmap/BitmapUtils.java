/*
 * Decodes images from a DocumentFile stream, a FileDescriptor or a File, downsamples them near a
 * target size, scales them to fit, and applies orientation codes to bitmaps. The sampled decoders
 * first read only the bounds and pass them to computeInSampleSize. They then decode for real,
 * doubling inSampleSize and retrying whenever the decode runs out of memory. decodeFromStream and
 * decodeFileDescriptor finish with scaleBitmapToFit and recycle the intermediate bitmap.
 */
package app.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import app.files.DocumentFile;
import util.Log2Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

	/**
	 * Orientation 1, and any value outside 2–8, returns the source itself; every other case
	 * returns a new filtered bitmap. Each matrix combines a rotation, a mirror through a negative
	 * x scale and a translation: for 6, rotating 90 degrees sends (x, y) to (-y, x), and shifting
	 * by the source height moves the result back into positive x.
	 */
	public static Bitmap rotateBitmap(Bitmap srcBmp, int orientation) {
		Matrix matrix = new Matrix();
		switch (orientation) {
		case 1:
			return srcBmp;
		case 2:
			matrix.postTranslate(-srcBmp.getWidth(), 0);
			matrix.postScale(-1, 1);
			return Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(),
					srcBmp.getHeight(), matrix, true);
		case 3:
			matrix.setRotate(180);
			matrix.postTranslate(srcBmp.getWidth(), srcBmp.getHeight());
			return Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(),
					srcBmp.getHeight(), matrix, true);
		case 4:
			matrix.setRotate(180);
			matrix.postTranslate(0, srcBmp.getHeight());
			matrix.postScale(-1, 1);
			return Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(),
					srcBmp.getHeight(), matrix, true);
		case 5:
			matrix.setRotate(90);
			matrix.postScale(-1, 1);
			return Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(),
					srcBmp.getHeight(), matrix, true);
		case 6:
			matrix.setRotate(90);
			matrix.postTranslate(srcBmp.getHeight(), 0);
			return Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(),
					srcBmp.getHeight(), matrix, true);
		case 7:
			matrix.setRotate(270);
			matrix.postTranslate(-srcBmp.getHeight(), srcBmp.getWidth());
			matrix.postScale(-1, 1);
			return Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(),
					srcBmp.getHeight(), matrix, true);
		case 8:
			matrix.setRotate(270);
			matrix.postTranslate(0, srcBmp.getWidth());
			return Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(),
					srcBmp.getHeight(), matrix, true);
		}
		return srcBmp;
	}

	/**
	 * Scales by the smaller of the two ratios so the whole bitmap fits and keeps its aspect, which
	 * enlarges as well as shrinks. For 2000x1000 into 500x500 the scale is min(0.25, 0.5) = 0.25,
	 * giving 500x250; 1000x1 into 100x100 truncates the height to 0 and returns null.
	 */
	public static Bitmap scaleBitmapToFit(Bitmap bitmap, int width, int height) {
		double scale = Math.min((double) width / (double) bitmap.getWidth(),
				(double) height / (double) bitmap.getHeight());
		width = (int) ((double) bitmap.getWidth() * scale);
		height = (int) ((double) bitmap.getHeight() * scale);
		if (width != 0 && height != 0) {
			return Bitmap.createScaledBitmap(bitmap, width, height, true);
		} else {
			return null;
		}
	}

	public static Bitmap decodeFromStream(DocumentFile pfd, int width,
			int height) {
		Bitmap srcBitmap = decodeStream(pfd, width, height, false);
		if (srcBitmap != null) {
			Bitmap distBitmap = scaleBitmapToFit(srcBitmap, width, height);
			// The identity check keeps the result from being recycled when scaling hands back the
			// same object.
			if (srcBitmap != distBitmap) {
				srcBitmap.recycle();
			}
			return distBitmap;
		}
		return null;
	}

	private static Bitmap decodeStream(DocumentFile pfd, int width, int height,
			boolean scaleToPowerOfTwo) {
		InputStream is;
		try {
			is = new BufferedInputStream(pfd.openInputStream());
		} catch (IOException e) {
			return null;
		}
		// 1024 << 6 is 64 KiB; the reset below can rewind here only while no more than that has
		// been read.
		is.mark(1024 << 6);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(is, null, options);
		BitmapUtils.computeInSampleSize(options, width, height,
				scaleToPowerOfTwo);
		options.inJustDecodeBounds = false;
		while (true) {
			boolean hasReset;
			try {
				is.reset();
				hasReset = true;
			} catch (IOException e) {
				hasReset = false;
			}
			// Reset fails once a bounds pass or an earlier failed decode read past the mark, so
			// the stream is closed and reopened from the DocumentFile.
			if (!hasReset) {
				try {
					is.close();
				} catch (IOException e) {
				}
				try {
					is = new BufferedInputStream(pfd.openInputStream());
				} catch (IOException e) {
					return null;
				}
			}
			Bitmap bmp;
			try {
				bmp = BitmapFactory.decodeStream(is, null, options);
			} catch (OutOfMemoryError e) {
				// Doubling the sample size halves each decoded side; the loop goes on until a
				// decode returns.
				options.inSampleSize *= 2;
				continue;
			}
			try {
				is.close();
			} catch (IOException e) {
			}
			return bmp;
		}
	}

	public static Bitmap decodeFileDescriptor(FileDescriptor fd, int width,
			int height) {
		Bitmap srcBitmap = decodeSampledFileDescriptor(fd, width, height, false);
		if (srcBitmap != null) {
			Bitmap distBitmap = scaleBitmapToFit(srcBitmap, width, height);
			if (srcBitmap != distBitmap) {
				srcBitmap.recycle();
			}
			return distBitmap;
		}
		return null;
	}

	public static Bitmap decodeSampledFileDescriptor(FileDescriptor fd,
			int width, int height, boolean scaleToPowerOfTwo) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFileDescriptor(fd, null, options);
		BitmapUtils.computeInSampleSize(options, width, height,
				scaleToPowerOfTwo);
		options.inJustDecodeBounds = false;
		while (true) {
			Bitmap bmp;
			try {
				bmp = BitmapFactory.decodeFileDescriptor(fd, null, options);
				return bmp;
			} catch (OutOfMemoryError e) {
				options.inSampleSize *= 2;
			}
		}
	}

	public static Bitmap decodeFile(File file) throws IOException {
		InputStream is = new BufferedInputStream(new FileInputStream(file));
		try {
			Bitmap bmp = BitmapFactory.decodeStream(is);
			return bmp;
		} finally {
			is.close();
		}
	}

	/**
	 * Uses outWidth and outHeight from a bounds pass and leaves 1 when the image already fits. The
	 * default branch takes the smaller whole ratio, so both decoded sides stay at least the
	 * target: 4000x3000 into 1000x1000 gives min(4, 3) = 3, about 1333x1000. The power-of-two
	 * branch takes the larger ratio rounded up, 4 here, then shifts it into a power of two.
	 */
	public static void computeInSampleSize(BitmapFactory.Options options,
			int width, int height, boolean scaleToPowerOfTwo) {
		if (options.outHeight > height || options.outWidth > width) {
			if (scaleToPowerOfTwo) {
				options.inSampleSize = Math.max(
						(options.outWidth + width - 1) / width,
						(options.outHeight + height - 1) / height);
				options.inSampleSize = 1 << Log2Utils
						.floorLog2(options.inSampleSize);
			} else {
				options.inSampleSize = Math.min(options.outWidth / width,
						options.outHeight / height);
				if (options.inSampleSize < 1) {
					options.inSampleSize = 1;
				}
			}
		} else {
			options.inSampleSize = 1;
		}
	}
}
