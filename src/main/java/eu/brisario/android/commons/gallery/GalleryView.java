/*
 * Shows images as pages that the user drags sideways between and zooms with a pinch or double tap.
 * Three slots hold the previous, current and next page. Page loads run on a thread pool as
 * FutureTasks cached by index, and awaitPage blocks the caller until a page is ready. Touch events
 * pass through onTouch into the scale and gesture detectors, while onDraw lays pages out in cells,
 * decides after a released drag whether to switch page, and wakes ScrollAnimator to ease the
 * current image back into bounds. setMediaSupplier must run before moveTo, which reads the
 * provider.
 */
package eu.brisario.android.commons.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import app.bitmap.ImageProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class GalleryView extends View implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener,
        ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener {
    /**
     * With an unbounded queue the pool never grows past its two core threads, so at most two pages
     * load at once.
     */
    final ExecutorService executor = new ThreadPoolExecutor(2, 3, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>());
    /**
     * Load tasks by page index; a concurrent map lets prefetch remove entries while iterating its
     * keys.
     */
    private final Map<Integer, FutureTask<PageData>> pageTasks = new ConcurrentHashMap<>();
    /**
     * 0 idle, 1 one-finger drag, 2 pinch, 3 double tap in progress, as set by the touch handlers.
     */
    private int motionMode = 0;
    /**
     * Screen x of the current image's left edge; the neighbours are placed relative to it.
     */
    private int centerBitmapPosX = 0;
    /**
     * Set when the current page changes so the next onDraw centres it horizontally.
     */
    private boolean needsRecenter = true;
    /**
     * Set when a drag ends; the next onDraw checks it once to decide on a page switch.
     */
    private boolean pendingPageSwipe = false;
    /**
     * Slot 0 is the page before currentIndex, 1 the current page, 2 the next one; a slot is null
     * past either end or when no image could be built.
     */
    private final GalleryBitmap[] galleryBitmaps = new GalleryBitmap[3];
    private PointF touchPoint = new PointF();
    private PointF scalePoint = new PointF();
    private ImageProvider mediaSupplier = null;
    /**
     * Stays MIN_VALUE until setMediaSupplier gets a valid start index.
     */
    private int currentIndex = Integer.MIN_VALUE;
    private final ScrollAnimator scrollAnimator = new ScrollAnimator(this);
    private final Collection<GalleryListener> listeners = new ArrayList<>();
    private final int sampleMode;
    /**
     * How far inside the view the current page's cell edge must be dragged before a release
     * switches page.
     */
    private final int touchSlop;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public GalleryView(Context context, int sampleMode) {
        super(context);
        this.sampleMode = sampleMode;
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledPagingTouchSlop();
        scaleDetector = new ScaleGestureDetector(getContext(), this);
        gestureDetector = new GestureDetector(getContext(), this);
        setOnTouchListener(this);
        galleryBitmaps[0] = null;
        galleryBitmaps[1] = null;
        galleryBitmaps[2] = null;
    }

    public GalleryView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        sampleMode = 1;
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledPagingTouchSlop();
        scaleDetector = new ScaleGestureDetector(getContext(), this);
        gestureDetector = new GestureDetector(getContext(), this);
        setOnTouchListener(this);
        galleryBitmaps[0] = null;
        galleryBitmaps[1] = null;
        galleryBitmaps[2] = null;
    }

    /**
     * The orientation field carries the provider's media type. Only a value of 1 with a Uri gets
     * the view's sample mode and the Uri; otherwise, or when that throws, it falls back to the
     * bitmap alone in mode 1, returning null only if that also throws.
     */
    private GalleryBitmap toGalleryBitmap(PageData pageData) {
        GalleryBitmap bitmap = null;
        if (pageData.orientation != null && pageData.orientation == 1 && pageData.uri != null) {
            try {
                bitmap = new GalleryBitmap(this, pageData.uri, pageData.bitmap, sampleMode);
            } catch (IOException e) {
                bitmap = null;
            }
        }
        if (bitmap == null) {
            try {
                bitmap = new GalleryBitmap(this, null, pageData.bitmap, 1);
            } catch (IOException e) {
                // ignored, no bitmap for this page
            }
        }
        return bitmap;
    }

    /**
     * Once more than 9 tasks are cached, entries outside index ± 4 are dropped, e.g. index 20
     * keeps 16 to 24. A task already cached for the index is reused; otherwise a new one is
     * queued.
     */
    private FutureTask<PageData> prefetch(final int index) {
        if (pageTasks.size() > 9) {
            for (Integer key : pageTasks.keySet()) {
                if (key < index - 4 || key > index + 4)
                    pageTasks.remove(key);
            }
        }
        FutureTask<PageData> task = pageTasks.get(index);
        if (task == null) {
            task = new FutureTask<>(() -> loadPage(index));
            pageTasks.put(index, task);
            executor.execute(task);
        }
        return task;
    }

    /**
     * Blocks until the page task finishes; a failed or interrupted load yields all-null data,
     * which sends toGalleryBitmap down its fallback path.
     */
    private PageData awaitPage(final int index) {
        FutureTask<PageData> task = prefetch(index);
        PageData pageData;
        try {
            pageData = task.get();
        } catch (ExecutionException | InterruptedException e) {
            pageData = new PageData(null, null, null);
        }
        return pageData;
    }

    /**
     * Runs on a pool thread. An IOException from the bitmap load leaves the bitmap null, while
     * other exceptions reach awaitPage as an ExecutionException.
     */
    private PageData loadPage(final int index) throws Exception {
        Bitmap largeBitmap = null;
        try {
            largeBitmap = mediaSupplier.loadBitmap(index);
        } catch (IOException e) {
            // if the file cannot be loaded, the result has no bitmap
        }
        return new PageData(mediaSupplier.getUri(index), mediaSupplier.getMediaType(index), largeBitmap);
    }

    /**
     * Needs a current page. The factor is clamped so the total scale never drops below 1: at scale
     * 1.2 a factor of 0.5 becomes 1/1.2, giving exactly 1.
     */
    private void zoomAt(float x, float y, float scaleFactor) {
        // x and y are screen coordinates
        float scale = scaleFactor;
        if (galleryBitmaps[1].getScale() * scale < 1.0)
            scale = (float) (1.0 / galleryBitmaps[1].getScale());
        galleryBitmaps[1].zoom(scale);

        // adjust offset to keep the point under the center bitmap in the same position on the
        // screen
        centerBitmapPosX -= (scale - 1.0f) * (x - centerBitmapPosX);
        galleryBitmaps[1].shiftY((int) ((1.0f - scale) * (y - galleryBitmaps[1].getOffsetY())));
    }

    /**
     * Called by ScrollAnimator on the UI thread to ease the current image.
     */
    void scrollBy(int dscroll) {
        centerBitmapPosX += dscroll;
    }

    public void addListener(GalleryListener listener) {
        listeners.add(listener);
    }

    int getCenterBitmapPosX() {
        return centerBitmapPosX;
    }

    GalleryBitmap getCenterGalleryBitmap() {
        return galleryBitmaps[1];
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Null when no current page exists.
     */
    public Short getExifOrientation() {
        if (galleryBitmaps[1] == null)
            return null;
        return (short) galleryBitmaps[1].getExifOrientation();
    }

    public ImageProvider getMediaSupplier() {
        return mediaSupplier;
    }

    int getMotionMode() {
        return motionMode;
    }

    /**
     * Returns false for an index outside the provider's range. A step of one shifts the slots so
     * only the newly exposed neighbour is awaited; any other index, including the current one,
     * releases all three slots and reloads them. Loading blocks the calling thread. Afterwards the
     * pages two steps away are prefetched, only ahead for a single step, and listeners get the old
     * and new index.
     */
    public boolean moveTo(int toIndex) {
        int fromIndex = currentIndex;
        if (toIndex < 0 || toIndex >= mediaSupplier.getCount())
            return false;
        if (toIndex == currentIndex - 1) {
            // move left
            currentIndex -= 1;
            if (galleryBitmaps[2] != null)
                galleryBitmaps[2].release();
            // The old current page becomes the next one and is kept rather than reloaded.
            galleryBitmaps[2] = galleryBitmaps[1];
            galleryBitmaps[1] = galleryBitmaps[0];
            if (currentIndex > 0)
                galleryBitmaps[0] = toGalleryBitmap(awaitPage(currentIndex - 1));
            else
                galleryBitmaps[0] = null;
            if (currentIndex >= 2)
                prefetch(currentIndex - 2);
        } else if (toIndex == currentIndex + 1) {
            // move right
            currentIndex += 1;
            if (galleryBitmaps[0] != null)
                galleryBitmaps[0].release();
            galleryBitmaps[0] = galleryBitmaps[1];
            galleryBitmaps[1] = galleryBitmaps[2];
            if (currentIndex + 1 < mediaSupplier.getCount())
                galleryBitmaps[2] = toGalleryBitmap(awaitPage(currentIndex + 1));
            else
                galleryBitmaps[2] = null;
            if (currentIndex + 2 < mediaSupplier.getCount())
                prefetch(currentIndex + 2);
        } else {
            // jump
            currentIndex = toIndex;
            if (galleryBitmaps[0] != null)
                galleryBitmaps[0].release();
            if (galleryBitmaps[1] != null)
                galleryBitmaps[1].release();
            if (galleryBitmaps[2] != null)
                galleryBitmaps[2].release();
            if (currentIndex >= 1)
                galleryBitmaps[0] = toGalleryBitmap(awaitPage(currentIndex - 1));
            else
                galleryBitmaps[0] = null;
            galleryBitmaps[1] = toGalleryBitmap(awaitPage(currentIndex));
            if (currentIndex + 1 < mediaSupplier.getCount())
                galleryBitmaps[2] = toGalleryBitmap(awaitPage(currentIndex + 1));
            else
                galleryBitmaps[2] = null;
            if (currentIndex >= 2)
                prefetch(currentIndex - 2);
            if (currentIndex + 2 < mediaSupplier.getCount())
                prefetch(currentIndex + 2);
        }
        needsRecenter = true;
        invalidate();
        for (GalleryListener listener : listeners) {
            listener.onIndexChanged(fromIndex, currentIndex);
        }
        return true;
    }

    /**
     * Clears the task cache, since cached tasks belong to the old provider's indices. An
     * out-of-range start index returns after replacing the provider and leaves the slots and
     * currentIndex unchanged. Listeners receive MIN_VALUE as the previous index.
     */
    public void setMediaSupplier(ImageProvider mediaSupplier, int startIndex) {
        pageTasks.clear();
        this.mediaSupplier = mediaSupplier;
        if (startIndex < 0 || startIndex >= this.mediaSupplier.getCount())
            return;
        currentIndex = startIndex;
        if (galleryBitmaps[0] != null)
            galleryBitmaps[0].release();
        if (galleryBitmaps[1] != null)
            galleryBitmaps[1].release();
        if (galleryBitmaps[2] != null)
            galleryBitmaps[2].release();
        if (currentIndex >= 1)
            galleryBitmaps[0] = toGalleryBitmap(awaitPage(currentIndex - 1));
        else
            galleryBitmaps[0] = null;
        galleryBitmaps[1] = toGalleryBitmap(awaitPage(currentIndex));
        if (currentIndex + 1 < mediaSupplier.getCount())
            galleryBitmaps[2] = toGalleryBitmap(awaitPage(currentIndex + 1));
        else
            galleryBitmaps[2] = null;
        needsRecenter = true;
        invalidate();
        if (currentIndex >= 2)
            prefetch(currentIndex - 2);
        if (currentIndex + 2 < mediaSupplier.getCount())
            prefetch(currentIndex + 2);
        for (GalleryListener listener : listeners) {
            listener.onIndexChanged(Integer.MIN_VALUE, currentIndex);
        }
    }

    /**
     * Draws the view into a new ARGB_8888 bitmap of its current size, so the view must already be
     * laid out with a non-zero size.
     */
    public Bitmap createSnapshot() {
        Bitmap snapshot = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(snapshot);
        draw(canvas);
        return snapshot;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // Mode 3 also keeps the ACTION_DOWN in onTouch from starting a drag, because the detector
        // calls this before that switch runs.
        motionMode = 3;
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        if (motionMode != 3)
            return true;
        int actionMasked = e.getAction();
        if (actionMasked != MotionEvent.ACTION_UP)
            return true;
        if (galleryBitmaps[1] == null) {
            motionMode = 0;
            return true;
        }
        // Toggles the zoom: from 3.99 or more back to 1, otherwise to 4. At scale 1.5 the factor
        // is 4/1.5 ≈ 2.67, centred on the tap.
        double toScale = 1.0;
        if (galleryBitmaps[1].getScale() >= 3.99)
            toScale = 1.0;
        else
            toScale = 4.0;
        double dscale = toScale / galleryBitmaps[1].getScale();

        zoomAt(e.getX(), e.getY(), (float) dscale);
        motionMode = 0;
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until a current page exists.
        if (galleryBitmaps[1] == null)
            return;
        int fromIndex = currentIndex;

        int cw = canvas.getWidth();
        int ch = canvas.getHeight();
        int fw1 = galleryBitmaps[1].fittedWidth(cw, ch);
        // Each page sits in a cell at least as wide as the view, with its image centred in it and
        // 20 px between cells.
        int cellw = Math.max(fw1, cw);
        if (needsRecenter) {
            centerBitmapPosX = (cw - fw1) / 2;
            needsRecenter = false;
        }
        if (pendingPageSwipe) {
            pendingPageSwipe = false;
            // This branch runs when the current cell's left edge is dragged more than touchSlop
            // right of the view's edge. With cw and fw1 both 1000 and touchSlop 16, a drag to posX
            // 50 switches back a page.
            if (centerBitmapPosX - (cellw - fw1) / 2 > touchSlop && currentIndex > 0
                    && galleryBitmaps[0] != null) {
                // first make index consistent with left bitmap
                currentIndex -= 1;
                int fw0 = galleryBitmaps[0].fittedWidth(cw, ch);
                int cellw0 = Math.max(fw0, cw);
                // Same formula as the left neighbour's placement below, so the previous image
                // keeps its screen position as it becomes current.
                centerBitmapPosX = centerBitmapPosX - (cellw - fw1) / 2 - 20
                        - cellw0 + (cellw0 - fw0) / 2;
                if (galleryBitmaps[2] != null)
                    galleryBitmaps[2].release();
                galleryBitmaps[2] = galleryBitmaps[1];
                galleryBitmaps[1] = galleryBitmaps[0];
                if (currentIndex >= 1)
                    galleryBitmaps[0] = toGalleryBitmap(awaitPage(currentIndex - 1));
                else
                    galleryBitmaps[0] = null;
                if (currentIndex >= 2)
                    prefetch(currentIndex - 2);
                for (GalleryListener listener : listeners) {
                    listener.onIndexChanged(fromIndex, currentIndex);
                }
            } else if (centerBitmapPosX + fw1 + (cellw - fw1) / 2 - cw < -touchSlop
                    && currentIndex + 1 < mediaSupplier.getCount() && galleryBitmaps[2] != null) {
                // first make index consistent with right bitmap
                currentIndex += 1;
                int fw2 = galleryBitmaps[2].fittedWidth(cw, ch);
                int cellw2 = Math.max(fw2, cw);
                // Puts the next image where it was already drawn, now as the current one.
                centerBitmapPosX = centerBitmapPosX + fw1 + (cellw - fw1) / 2
                        + 20 + (cellw2 - fw2) / 2;
                if (galleryBitmaps[0] != null)
                    galleryBitmaps[0].release();
                galleryBitmaps[0] = galleryBitmaps[1];
                galleryBitmaps[1] = galleryBitmaps[2];
                if (currentIndex + 1 < mediaSupplier.getCount())
                    galleryBitmaps[2] = toGalleryBitmap(awaitPage(currentIndex + 1));
                else
                    galleryBitmaps[2] = null;
                if (currentIndex + 2 < mediaSupplier.getCount())
                    prefetch(currentIndex + 2);
                for (GalleryListener listener : listeners) {
                    listener.onIndexChanged(fromIndex, currentIndex);
                }
            }
        }
        galleryBitmaps[1].draw(canvas, centerBitmapPosX);
        if (galleryBitmaps[0] != null) {
            int fw0 = galleryBitmaps[0].fittedWidth(cw, ch);
            int cellw0 = Math.max(fw0, cw);
            // Recomputed because a page switch above may have replaced slot 1 since fw1 was
            // measured.
            fw1 = galleryBitmaps[1].fittedWidth(cw, ch);
            cellw = Math.max(fw1, cw);
            // Example: cw 1000, fw1 800, posX 100 and fw0 600 put the left image at -820, centred
            // in its cell at -1020..-20.
            galleryBitmaps[0].draw(canvas, centerBitmapPosX - (cellw - fw1) / 2 - 20
                    - cellw0 + (cellw0 - fw0) / 2);
        }
        if (galleryBitmaps[2] != null) {
            int fw2 = galleryBitmaps[2].fittedWidth(cw, ch);
            int cellw2 = Math.max(fw2, cw);
            fw1 = galleryBitmaps[1].fittedWidth(cw, ch);
            cellw = Math.max(fw1, cw);
            galleryBitmaps[2].draw(canvas, centerBitmapPosX + fw1 + (cellw - fw1) / 2
                    + 20 + (cellw2 - fw2) / 2);
        }
        // Wakes the animator each frame; its scroll invalidates, which redraws and wakes it again
        // until the image is in bounds.
        scrollAnimator.requestRedraw(cw, ch);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (galleryBitmaps[1] == null)
            return true;

        // Zooms about the focus, then also pans by how far the focus moved since the last event,
        // so a moving pinch drags the image.
        zoomAt(detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor());
        centerBitmapPosX += detector.getFocusX() - scalePoint.x;
        if (galleryBitmaps[1] != null)
            galleryBitmaps[1].shiftY((int) (detector.getFocusY() - scalePoint.y));
        scalePoint.set(detector.getFocusX(), detector.getFocusY());

        invalidate();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Mode 2 keeps onTouch from panning while the pinch lasts.
        motionMode = 2;
        scalePoint.set(detector.getFocusX(), detector.getFocusY());
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // Back to idle, so a later finger release does not start a swipe check.
        motionMode = 0;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Taps are reported only while a current page exists.
        if (galleryBitmaps[1] == null)
            return true;
        for (GalleryListener listener : listeners) {
            listener.onTap();
        }
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Both detectors see every event before the drag handling, so their callbacks can change
        // motionMode first.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (motionMode == 0) {
                    motionMode = 1;
                    touchPoint.set(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (motionMode == 1) {
                    // Horizontal movement pans the whole strip; vertical movement moves only the
                    // current image, which its draw then clamps.
                    centerBitmapPosX += event.getX() - touchPoint.x;
                    if (galleryBitmaps[1] != null)
                        galleryBitmaps[1].shiftY((int) (event.getY() - touchPoint.y));
                    touchPoint.set(event.getX(), event.getY());
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                v.performClick();
                if (motionMode == 1) {
                    motionMode = 0;
                    pendingPageSwipe = true;
                    invalidate();
                }
                break;
        }
        // Consuming every event keeps the MOVE and UP events of the gesture coming here.
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Result of one load; any field may be null, and orientation holds the provider's media type.
     */
    static class PageData {
        final Uri uri;
        final Integer orientation;
        final Bitmap bitmap;

        PageData(Uri uri, Integer orientation, Bitmap bitmap) {
            this.uri = uri;
            this.orientation = orientation;
            this.bitmap = bitmap;
        }
    }
}
