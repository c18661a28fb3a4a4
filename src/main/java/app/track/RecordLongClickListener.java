package app.track;

import android.view.View;

/**
 * Interface for receiving long clicks on items
 */
public interface RecordLongClickListener
{
    /**
     * The returned value reports whether the long click was handled.
     */
    boolean onRecordLongClick(View view, TrackListAdapter adapter, int position);
}
