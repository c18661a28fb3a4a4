/*
 * Callback that receives a click with the adapter and row position.
 */
package app.track;

import android.view.View;

public interface AdapterClickListener
{
    void onAdapterClick(View view, TrackAdapter adapter, int position);
}
