/*
 * Runs a background thread that eases the current image back within the view horizontally.
 * requestRedraw stores the viewport size and offers a token to a one-slot queue, so repeated
 * requests merge. The thread waits up to a second for a token, posts one computeScroll step to the
 * UI thread, then sleeps 41 ms. The view is held weakly, so the loop ends shortly after it is
 * collected.
 */
package eu.brisario.android.commons.gallery;

import java.lang.ref.WeakReference;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

class ScrollAnimator implements Runnable {
	private final ArrayBlockingQueue<Boolean> wakeQueue = new ArrayBlockingQueue<>(1);

	private final WeakReference<GalleryView> viewRef;

	private int viewportWidth;
	private int viewportHeight;

	ScrollAnimator(final GalleryView view) {
		viewRef = new WeakReference<>(view);
		new Thread(this).start();
	}

	/**
	 * Does nothing during a gesture. The target centres a narrow image, or otherwise keeps the
	 * image within cw - fw..0. Each step moves 40% of the way, rounded away from zero so the last
	 * pixel is reached: from 100 to 0 it steps -40, then -24, and at 1 it steps -1.
	 */
	private boolean computeScroll(GalleryView view) {
		if(view.getMotionMode() != 0)
			return false;
		GalleryBitmap bitmap = view.getCenterGalleryBitmap();
		int cw = viewportWidth;
		int fw = bitmap.fittedWidth(viewportWidth, viewportHeight);
		int current = view.getCenterBitmapPosX();
		int target = 0;
		if (fw < cw) {
			target = (cw - fw) / 2;
		} else if (current > 0) {
			target = 0;
		} else if (current < cw - fw) {
			target = cw - fw;
		} else
			return false;

		double dscroll = (target - current) * 0.4;
		int scroll = 0;
		if (dscroll > 0)
			scroll = (int) Math.ceil(dscroll);
		else if (dscroll < 0)
			scroll = (int) Math.floor(dscroll);
		else
			return false;
		view.scrollBy(scroll);
		return true;
	}

	void requestRedraw(final int viewportWidth, final int viewportHeight) {
		this.viewportWidth = viewportWidth;
		this.viewportHeight = viewportHeight;
		wakeQueue.offer(Boolean.TRUE);
	}

	@Override
	public void run() {
		while (viewRef.get() != null) {
			try {
				if (wakeQueue.poll(1, TimeUnit.SECONDS) == null)
					continue;
			} catch (InterruptedException e) {
				break;
			}
			final GalleryView view;
			GalleryView tmp = viewRef.get();
			if (tmp == null)
				break;
			else
				view = tmp;
			view.post(new Runnable() {
				public void run() {
					if(computeScroll(view))
						view.invalidate();
				}
			});
			try {
				Thread.sleep(41);
			} catch (InterruptedException e) {
				break;
			}
		}
	}
}
