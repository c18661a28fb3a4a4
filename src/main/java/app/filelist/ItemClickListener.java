/*
 * Tap callback receiving the view, adapter, object and item type.
 */
package app.filelist;

import android.view.View;

import media.MediaObject;

public interface ItemClickListener {

    void onItemClick(View v, SelectableAdapter adapter, MediaObject object, Short itemType);

}
