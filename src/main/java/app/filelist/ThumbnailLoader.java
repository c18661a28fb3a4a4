package app.filelist;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;

import app.loader.LoadCallback;

/**
 * Delivers loaded previews into image views. An adapter binds each view to the item it now shows
 * and passes this loader as the callback of the load; a preview that arrives for an item no view
 * is bound to any more is dropped, and the loader does not even load it. Views are set on the
 * handler's thread.
 */
public class ThumbnailLoader implements LoadCallback {

    private final Handler handler;
    /**
     * Guarded by itself; weak keys let views of a closed list go without an unbind.
     */
    private final Map<ImageView, Object> targets = new WeakHashMap<>();

    public ThumbnailLoader(Handler handler) {
        this.handler = handler;
    }

    /**
     * The view shows item from now on; a preview of the item it showed before no longer reaches
     * it.
     */
    public void bind(ImageView view, Object item) {
        synchronized (targets) {
            targets.put(view, item);
        }
    }

    public void unbind(ImageView view) {
        synchronized (targets) {
            targets.remove(view);
        }
    }

    @Override
    public boolean isWanted(Object item) {
        synchronized (targets) {
            return targets.containsValue(item);
        }
    }

    @Override
    public void onLoaded(final Object item, final Object bitmap, boolean isFinal) {
        if (!(bitmap instanceof Bitmap)) {
            return;
        }
        handler.post(() -> {
            synchronized (targets) {
                // The binding is checked again here: the view may show another item by now.
                for (Map.Entry<ImageView, Object> target : targets.entrySet()) {
                    if (item.equals(target.getValue())) {
                        target.getKey().setImageBitmap((Bitmap) bitmap);
                    }
                }
            }
        });
    }
}
