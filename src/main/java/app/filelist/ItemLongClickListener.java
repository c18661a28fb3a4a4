/*
 * Long-press callback whose result becomes the view's long-click return value.
 */
package app.filelist;

import android.view.View;

import media.MediaObject;

public interface ItemLongClickListener {

    boolean onItemLongClick(View v, SelectableAdapter adapter, MediaObject object);
}
