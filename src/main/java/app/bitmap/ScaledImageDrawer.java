/*
 * Draws an image given by a Uri onto a Canvas, scaled by a fitMode scale times a caller scale and
 * turned by an orientation code from 1 to 8. The constructor starts a thread that reads the
 * orientation and pixel size, publishes them through setImageInfo and requests a redraw; until
 * then draw shows the fallback bitmap. When the scaled image fits the canvas, draw paints a
 * whole-image bitmap from the RegionLoadJob. Otherwise it creates a BitmapViewRegionDecoder once
 * on another thread and paints only the visible region. Size fields are guarded by the object
 * lock, while cancelled and regionDecoder are volatile for the worker threads.
 */
package app.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;

import app.files.DocumentFile;
import app.files.FileTransfer;
import app.format.ImageMetadata;
import util.Log2Utils;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ScaledImageDrawer implements ImageCallback {

	private final View view;
	private final Uri uri;
	/**
	 * Fallback that is drawn at its own size whenever no image size is known or nothing else could
	 * be drawn; it may be null.
	 */
	private final Bitmap bitmap;
	/**
	 * Stays null when uri is null; draw reaches it only after the size thread has set a positive
	 * size, which requires a uri.
	 */
	private RegionLoadJob loader;
	/**
	 * Lets the region decoder thread start at most once, on the first frame too large to draw
	 * whole.
	 */
	private boolean started = false;
	/**
	 * Written by the decoder thread and read by draw and cancel; it is null until the decoder is
	 * ready, and stays null if opening it fails.
	 */
	private volatile BitmapViewRegionDecoder regionDecoder = null;
	private final int fitMode;
	/**
	 * matrix, regionRect and destRect are reused by every draw call; draw is synchronized, so no
	 * two calls use them at once.
	 */
	private final Matrix matrix = new Matrix();
	private final Rect regionRect = new Rect();
	private final Paint paint = new Paint();
	private final Rect destRect = new Rect();
	private int imageWidth = 0;
	private int imageHeight = 0;
	/**
	 * Orientation codes 5–8 swap the displayed width and height; the field stays 1 until the size
	 * thread reads another value.
	 */
	private int orientation = 1;
	private volatile boolean cancelled = false;

	public ScaledImageDrawer(View view, Uri uri, Bitmap bmp, int fitMode)
			throws IOException {
		this.view = view;
		this.uri = uri;
		this.bitmap = bmp;
		this.fitMode = fitMode;
		// Half-transparent gray for the placeholder rectangle shown while no bitmap is available.
		paint.setColor(Color.argb(128, 128, 128, 128));
		paint.setStyle(Paint.Style.FILL);

		// read size
		if (uri == null) {
			// With no uri nothing is loaded, so draw can only use the fallback bitmap.
			return;
		}
		loader = new RegionLoadJob(view.getContext(), uri, this);
		new Thread("BitmapDrawer") {
			public void run() {
				String scheme = uri.getScheme();
				if (scheme.equals("file") || scheme.equals("content")) {
					// local source: orientation from a stream, size from a
					// file descriptor
					InputStream is;
					try {
						is = new BufferedInputStream(view.getContext()
								.getContentResolver().openInputStream(uri));
					} catch (FileNotFoundException | IllegalArgumentException
							| SecurityException e) {
						return;
					}
					// cancelled is checked after each open or read so the thread stops early,
					// closing whatever it still has open.
					if (cancelled) {
						try {
							is.close();
						} catch (IOException e) {
						}
						return;
					}
					Integer orientation;
					try {
						orientation = ImageMetadata.readOrientation(is);
						// A missing, out-of-range or unreadable orientation falls back to 1, the
						// unchanged case.
						if (orientation == null || orientation < 1
								|| orientation > 8) {
							orientation = 1;
						}
					} catch (IOException e) {
						orientation = 1;
					}
					try {
						is.close();
					} catch (IOException e) {
					}
					if (cancelled) {
						return;
					}
					ParcelFileDescriptor pfd;
					try {
						pfd = view.getContext().getContentResolver()
								.openFileDescriptor(uri, "r");
					} catch (FileNotFoundException e) {
						return;
					}
					if (cancelled) {
						try {
							pfd.close();
						} catch (IOException e) {
						}
						return;
					}
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					// inJustDecodeBounds fills only outWidth and outHeight, without allocating
					// pixels.
					BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(),
							null, options);
					try {
						pfd.close();
					} catch (IOException e) {
					}
					if (cancelled) {
						return;
					}
					setImageInfo(options.outWidth, options.outHeight,
							orientation);
					view.postInvalidate();
				} else {
					// other sources: a single stream, reset or reopened after
					// reading the orientation
					InputStream is;
					DocumentFile pfd;
					try {
						pfd = FileTransfer.fromUri(view.getContext(), uri);
						is = new BufferedInputStream(pfd.openInputStream());
					} catch (IOException e) {
						return;
					}
					// The orientation read starts at this 64 KiB mark so the bounds pass can
					// rewind instead of reopening.
					is.mark(1024 * 64);
					// get orientation
					Integer orientation;
					try {
						orientation = ImageMetadata.readOrientation(is);
						if (orientation == null || orientation < 1
								|| orientation > 8) {
							orientation = 1;
						}
					} catch (IOException e) {
						orientation = 1;
					}
					if (cancelled) {
						try {
							is.close();
						} catch (IOException e) {
						}
						return;
					}
					boolean hasReset;
					try {
						is.reset();
						hasReset = true;
					} catch (IOException e) {
						hasReset = false;
					}
					// Reset fails when the orientation read went past the mark; the source is then
					// reopened.
					if (!hasReset) {
						try {
							is.close();
						} catch (IOException e) {
						}
						try {
							is = new BufferedInputStream(
									pfd.openInputStream());
						} catch (IOException e) {
							return;
						}
					}
					if (cancelled) {
						try {
							is.close();
						} catch (IOException e) {
						}
						return;
					}
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(is, null, options);
					try {
						is.close();
					} catch (IOException e) {
					}
					if (cancelled) {
						return;
					}
					setImageInfo(options.outWidth, options.outHeight,
							orientation);
					view.postInvalidate();
				}
			}
		}.start();
	}

	/**
	 * Mode 0 never enlarges: 500x250 into 1000x1000 gives min(2, 4) = 2, which is clamped to 1.
	 * Mode 2 covers the destination: 2000x1000 into 1000x1000 gives max(0.5, 1) = 1, so the width
	 * overflows. Other modes fit and may enlarge.
	 */
	private double computeScale(int srcWidth, int srcHeight, int dstWidth,
			int dstHeight) {
		// mode 0: fit without enlarging, mode 2: fill, other modes: fit
		switch (fitMode) {
		case 0:
			double scale = Math.min((double) dstWidth / (double) srcWidth,
					(double) dstHeight / (double) srcHeight);
			if (scale > 1) {
				scale = 1;
			}
			return scale;
		case 2:
			return Math.max((double) dstWidth / (double) srcWidth,
					(double) dstHeight / (double) srcHeight);
		default:
			return Math.min((double) dstWidth / (double) srcWidth,
					(double) dstHeight / (double) srcHeight);
		}
	}

	/**
	 * Size as displayed; codes 5–8 turn the image a quarter, so width and height trade places.
	 */
	private synchronized int getDisplayHeight() {
		if (orientation < 5) {
			return imageHeight;
		} else {
			return imageWidth;
		}
	}

	private synchronized int getDisplayWidth() {
		if (orientation < 5) {
			return imageWidth;
		} else {
			return imageHeight;
		}
	}

	/**
	 * Synchronized so draw never sees a new width together with an old height or orientation.
	 */
	private synchronized void setImageInfo(int imageWidth, int imageHeight,
			int orientation) {
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.orientation = orientation;
	}

	/**
	 * The arguments are ignored; postInvalidate lets the loader's thread request a redraw.
	 */
	@Override
	public void onImageUpdated(int thumbIndex, int thumbSize, Bitmap bmp) {
		view.postInvalidate();
	}

	@Override
	public boolean isActive() {
		return !cancelled;
	}

	/**
	 * Returns 0 when the whole image was drawn, 1 for a visible region, 2 for a placeholder, 4 or
	 * 3 when nothing is visible horizontally or vertically, 5 for the fallback bitmap and -1 when
	 * there is nothing to draw. left and top place the scaled image's corner on the canvas and are
	 * negative when it is panned past the edge.
	 */
	public synchronized int draw(Canvas canvas, int left, int top, double scale) {
		if (this.imageWidth > 0 && this.imageHeight > 0) {
			double drawScale = computeScale(getDisplayWidth(),
					getDisplayHeight(), canvas.getWidth(), canvas.getHeight())
					* scale;
			int scaleWidth = (int) ((double) getDisplayWidth() * drawScale + 0.5);
			int scaleHeight = (int) ((double) getDisplayHeight() * drawScale + 0.5);
			// destRect is the visible part in the scaled image's own coordinates: with scaleWidth
			// 3000, left -500 and a 1080-wide canvas, it spans 500 to 1580.
			destRect.left = left < 0 ? -left : 0;
			if (left + scaleWidth < canvas.getWidth()) {
				destRect.right = scaleWidth;
			} else {
				destRect.right = canvas.getWidth() - left;
			}
			// A width of 0 or less means no column of the image is on the canvas, for example when
			// left exceeds the canvas width.
			if (destRect.width() <= 0) {
				return 4;
			}
			destRect.top = top < 0 ? -top : 0;
			if (top + scaleHeight < canvas.getHeight()) {
				destRect.bottom = scaleHeight;
			} else {
				destRect.bottom = canvas.getHeight() - top;
			}
			if (destRect.height() <= 0) {
				return 3;
			}

			// inBounds holds when the whole scaled image fits both the canvas and its largest
			// bitmap. nominalWidth and nominalHeight are in the stored image's axes, so codes 5–8
			// swap the canvas limits; they also become the size requested from the loader.
			boolean inBounds = true;
			int nominalWidth, nominalHeight;
			if (orientation < 5) {
				nominalWidth = Math.min(canvas.getWidth(),
						canvas.getMaximumBitmapWidth());
				nominalHeight = Math.min(canvas.getHeight(),
						canvas.getMaximumBitmapHeight());
				if (nominalWidth < scaleWidth || nominalHeight < scaleHeight) {
					inBounds = false;
				}
			} else {
				nominalWidth = Math.min(canvas.getHeight(),
						canvas.getMaximumBitmapHeight());
				nominalHeight = Math.min(canvas.getWidth(),
						canvas.getMaximumBitmapWidth());
				if (nominalWidth < scaleHeight || nominalHeight < scaleWidth) {
					inBounds = false;
				}
			}

			Bitmap bmp;
			// Small images, or no uri, use the whole-image path. The first oversized frame starts
			// the decoder and still draws whole; later frames use regions once the decoder exists.
			if (inBounds || uri == null) {
				bmp = null;
			} else if (!started) {
				started = true;
				bmp = null;
				new Thread("BitmapDrawer") {
					public void run() {
						try {
							BitmapViewRegionDecoder decoder = new BitmapViewRegionDecoder(
									view, uri);
							regionDecoder = decoder;
							// Checking after publishing covers a cancel that ran before
							// regionDecoder was set, which cancel itself could not stop.
							if (cancelled) {
								decoder.stop();
								return;
							}
						} catch (IOException e) {
							regionDecoder = null;
						}
						// Redraws after success and after failure; after a failure regionDecoder
						// stays null and frames use the whole-image path.
						view.postInvalidate();
					}
				}.start();
			} else if (regionDecoder != null) {
				// map the visible area back to image coordinates
				switch (orientation) {
				// Dividing by drawScale turns display pixels into stored image pixels. Mirrored
				// and flipped codes measure from the opposite edge, and codes 5–8 take the image's
				// x span from the display's vertical span. For code 3 with scaleWidth 3000, a
				// visible x span of 500 to 1580 and drawScale 0.5, the region runs from 2840 to
				// 5000.
				case 1:
				case 4:
					regionRect.left = (int) ((double) destRect.left / drawScale + 0.5);
					regionRect.right = (int) ((double) destRect.right
							/ drawScale + 0.5);
					break;
				case 2:
				case 3:
					regionRect.left = (int) ((double) (scaleWidth - destRect.right)
							/ drawScale + 0.5);
					regionRect.right = (int) ((double) (scaleWidth - destRect.left)
							/ drawScale + 0.5);
					break;
				case 5:
				case 6:
					regionRect.left = (int) ((double) destRect.top / drawScale + 0.5);
					regionRect.right = (int) ((double) destRect.bottom
							/ drawScale + 0.5);
					break;
				case 7:
				case 8:
					regionRect.left = (int) ((double) (scaleHeight - destRect.bottom)
							/ drawScale + 0.5);
					regionRect.right = (int) ((double) (scaleHeight - destRect.top)
							/ drawScale + 0.5);
					break;
				}
				switch (orientation) {
				case 1:
				case 2:
					regionRect.top = (int) ((double) destRect.top / drawScale + 0.5);
					regionRect.bottom = (int) ((double) destRect.bottom
							/ drawScale + 0.5);
					break;
				case 3:
				case 4:
					regionRect.top = (int) ((double) (scaleHeight - destRect.bottom)
							/ drawScale + 0.5);
					regionRect.bottom = (int) ((double) (scaleHeight - destRect.top)
							/ drawScale + 0.5);
					break;
				case 5:
				case 8:
					regionRect.top = (int) ((double) destRect.left / drawScale + 0.5);
					regionRect.bottom = (int) ((double) destRect.right / drawScale + 0.5);
					break;
				case 6:
				case 7:
					regionRect.top = (int) ((double) (scaleWidth - destRect.right) / drawScale + 0.5);
					regionRect.bottom = (int) ((double) (scaleWidth - destRect.left) / drawScale + 0.5);
					break;
				}
				if (regionRect.width() <= 0 || regionRect.height() <= 0) {
					bmp = null;
				} else {
					// Takes the smaller ratio of region to canvas, at least 1, as a power of two,
					// then doubles it until the sampled region fits the canvas bitmap limits. A
					// 4000x3000 region on a 1080x1920 canvas gives min(3, 1) = 1.
					int sampleSize;
					if (orientation < 5) {
						sampleSize = Math.min(regionRect.width()
								/ canvas.getWidth(), regionRect.height()
								/ canvas.getHeight());
					} else {
						sampleSize = Math.min(regionRect.height()
								/ canvas.getWidth(), regionRect.width()
								/ canvas.getHeight());
					}
					if (sampleSize < 1) {
						sampleSize = 1;
					}
					sampleSize = 1 << Log2Utils.ceilLog2(sampleSize);
					while (regionRect.width() / sampleSize > canvas
							.getMaximumBitmapWidth()
							|| regionRect.height() / sampleSize > canvas
									.getMaximumBitmapHeight()) {
						sampleSize *= 2;
					}
					bmp = regionDecoder.requestRegion(regionRect, sampleSize);
					if (bmp != null) {
						// The region bitmap has 1/sampleSize of the pixels per side, so drawScale
						// grows to match; a null result falls through to the whole-image path.
						drawScale *= (double) sampleSize;
					}
				}
			} else {
				bmp = null;
			}
			if (bmp == null) {
				// The loaded bitmap may be smaller than the image, so drawScale is corrected by
				// the ratio on the longer side: a 4000x3000 image loaded at 1000x750 multiplies it
				// by 4. inBounds is forced true because this bitmap covers the whole image.
				loader.setRequestedSize(nominalWidth, nominalHeight);
				bmp = loader.getBitmap();
				if (bmp != null) {
					if (imageWidth > imageHeight) {
						drawScale *= (double) imageWidth
								/ (double) bmp.getWidth();
					} else {
						drawScale *= (double) imageHeight
								/ (double) bmp.getHeight();
					}
				}
				inBounds = true;
			}

			if (bmp != null) {
				// These are the same transforms as rotateBitmap, with drawScale folded into
				// postScale and the mirror done as a negative x scale.
				switch (orientation) {
				case 1:
					matrix.setRotate(0);
					matrix.postScale((float) drawScale, (float) drawScale);
					break;
				case 2:
					matrix.setRotate(0);
					matrix.postTranslate(-bmp.getWidth(), 0);
					matrix.postScale((float) -drawScale, (float) drawScale);
					break;
				case 3:
					matrix.setRotate(180);
					matrix.postTranslate(bmp.getWidth(), bmp.getHeight());
					matrix.postScale((float) drawScale, (float) drawScale);
					break;
				case 4:
					matrix.setRotate(180);
					matrix.postTranslate(0, bmp.getHeight());
					matrix.postScale((float) -drawScale, (float) drawScale);
					break;
				case 5:
					matrix.setRotate(90);
					matrix.postScale((float) -drawScale, (float) drawScale);
					break;
				case 6:
					matrix.setRotate(90);
					matrix.postTranslate(bmp.getHeight(), 0);
					matrix.postScale((float) drawScale, (float) drawScale);
					break;
				case 7:
					matrix.setRotate(270);
					matrix.postTranslate(-bmp.getHeight(), bmp.getWidth());
					matrix.postScale((float) -drawScale, (float) drawScale);
					break;
				case 8:
					matrix.setRotate(270);
					matrix.postTranslate(0, bmp.getWidth());
					matrix.postScale((float) drawScale, (float) drawScale);
					break;
				}
				// A whole-image bitmap starts at the image corner; a region bitmap starts at the
				// visible area, so negative offsets clamp to 0.
				if (inBounds) {
					matrix.postTranslate(left, top);
				} else {
					matrix.postTranslate(left < 0 ? 0 : left, top < 0 ? 0
							: top);
				}

				canvas.drawBitmap(bmp, matrix, null);
				return inBounds ? 0 : 1;
			} else if (this.bitmap == null) {
				canvas.drawRect(left, top, left + scaleWidth, top + scaleHeight,
						paint);
				return 2;
			}
		}
		// Also reached when the image size is known but no bitmap could be drawn.
		if (this.bitmap != null) {
			double drawScale = computeScale(this.bitmap.getWidth(),
					this.bitmap.getHeight(), canvas.getWidth(),
					canvas.getHeight())
					* scale;
			matrix.setRotate(0);
			matrix.postScale((float) drawScale, (float) drawScale);
			matrix.postTranslate(left, top);
			canvas.drawBitmap(this.bitmap, matrix, null);
			return 5;
		}
		return -1;
	}

	public int getOrientation() {
		return orientation;
	}

	/**
	 * Displayed size at the fit scale without the caller's scale, truncated; it falls back to the
	 * fallback bitmap's size, then to the view size.
	 */
	public synchronized int getScaledHeight(int viewWidth, int viewHeight) {
		if (this.imageWidth > 0 && this.imageHeight > 0) {
			double drawScale = computeScale(getDisplayWidth(),
					getDisplayHeight(), viewWidth, viewHeight);
			return (int) ((double) getDisplayHeight() * drawScale);
		}
		if (this.bitmap != null) {
			double drawScale = computeScale(this.bitmap.getWidth(),
					this.bitmap.getHeight(), viewWidth, viewHeight);
			return (int) ((double) this.bitmap.getHeight() * drawScale);
		}
		return viewHeight;
	}

	public synchronized int getScaledWidth(int viewWidth, int viewHeight) {
		if (this.imageWidth > 0 && this.imageHeight > 0) {
			double drawScale = computeScale(getDisplayWidth(),
					getDisplayHeight(), viewWidth, viewHeight);
			return (int) ((double) getDisplayWidth() * drawScale);
		}
		if (this.bitmap != null) {
			double drawScale = computeScale(this.bitmap.getWidth(),
					this.bitmap.getHeight(), viewWidth, viewHeight);
			return (int) ((double) this.bitmap.getWidth() * drawScale);
		}
		return viewWidth;
	}

	/**
	 * Both worker threads check cancelled, and a decoder published after this point is stopped by
	 * its own thread.
	 */
	public void cancel() {
		cancelled = true;
		if (loader != null) {
			loader.cancel();
		}
		if (regionDecoder != null) {
			regionDecoder.stop();
		}
	}
}
