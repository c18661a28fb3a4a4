package app.track;

import android.view.View;

/**
 * Interface for receiving clicks on items
 */
public interface RecordClickListener
{
    /**
     * Receives the clicked view, its adapter and the item position.
     */
    void onRecordClick(View view, TrackListAdapter adapter , int position);
}
