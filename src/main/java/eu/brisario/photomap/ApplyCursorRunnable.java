/*
 * Delivers a cursor that was sorted off the main thread into the grid, on the UI thread, and
 * discards it when a newer refresh has started since its worker began. It swaps the cursor into
 * the FileListAdapter and passes on the sort mode. It then updates the action bar subtitle, shows
 * the list if the worker was told to, and performs the one-time scroll to the end that the
 * activity flags on a fresh start.
 */
package eu.brisario.photomap;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.filelist.FileListAdapter;

import eu.brisario.photomap.pro.R;

import sorting.ObjectCursor;

    class ApplyCursorRunnable implements Runnable {
        final RefreshCursorThread thread;
        final ObjectCursor cursor;

        ApplyCursorRunnable(RefreshCursorThread thread, ObjectCursor cursor) {
            this.thread = thread;
            this.cursor = cursor;
        }

        @Override
        public void run() {
            // The check is repeated because another refresh may have begun while this runnable
            // waited in the UI queue. A cursor that is not installed has to be closed here, since
            // nothing else holds it; makeVisible workers skip the check so the list stays hidden
            // no longer.
            if (!thread.makeVisible && thread.refreshTime != thread.activity.latestRefresh) {
                cursor.close();
                return;
            }
            RecyclerView recyclerView = (RecyclerView) thread.activity.findViewById(R.id.recyclerView);
            FileListAdapter adapter = ((FileListAdapter) recyclerView.getAdapter());
            adapter.swapCursor(cursor);
            // Only the listed modes reach the adapter; any other value leaves the adapter's
            // previous sort mode in place.
            switch (thread.sortMode) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 8:
                case 9:
                    adapter.setSortMode(thread.sortMode);
                    break;
            }
            thread.activity.updateSubtitle();
            adapter.notifyDataSetChanged();
            if (thread.makeVisible) {
                recyclerView.setVisibility(View.VISIBLE);
            }
            if (thread.activity.scrollToPosition) {
                // The flag is cleared before scrolling, so only the first applied cursor after a
                // fresh start can scroll.
                thread.activity.scrollToPosition = false;
                if (thread.sortMode == 1) {
                    // Some folder types are not scrolled to the end.
                    switch (thread.activity.objectFolder.getType()) {
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 20:
                            break;
                        default:
                            recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                            break;
                    }
                }
            }
        }
    }
