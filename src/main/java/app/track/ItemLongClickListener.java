package app.track;

import android.view.View;

/**
 * Interface for general item long clicks
 */
public interface ItemLongClickListener
{
    /**
     * The returned value reports whether the long click was handled.
     */
    boolean onItemLongClick(View view, TrackAdapter2 adapter, int position);
}
