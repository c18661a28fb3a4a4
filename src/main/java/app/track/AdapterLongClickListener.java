/*
 * Long-click callback; TrackAdapter passes its boolean back to the view as the long-click result.
 */
package app.track;

import android.view.View;

public interface AdapterLongClickListener
{
    boolean onAdapterLongClick(View view, TrackAdapter adapter, int position);
}
