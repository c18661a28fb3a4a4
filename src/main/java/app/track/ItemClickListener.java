package app.track;

import android.view.View;

/**
 * Interface for general item clicks
 */
public interface ItemClickListener
{
    /**
     * Receives the clicked view, its adapter and the item position.
     */
    void onItemClick(View view, TrackAdapter2 adapter, int position);
}
