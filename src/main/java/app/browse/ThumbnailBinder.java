package app.browse;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import app.browser.DocumentBrowser;
import app.store2.ObjectStore;
import cursor.MediaCursor;
import eu.brisario.photomap.pro.R;
import folder.FolderItem;
import media.MediaObject;

/**
 * Fills in the details of a photo row after it is bound: the video badge, and in big rows the
 * storage icon, the location mark and the caption (date and place). The store is read in a task
 * posted to the handler, so binding a row stays fast; unbind drops a task that has not run yet, so
 * a recycled row never gets the details of the photo it showed before.
 */
class ThumbnailBinder {

    private final Activity activity;
    private final Handler handler;
    private final ObjectStore store;
    private final TimeZone timeZone;
    /**
     * The task waiting for each holder. Only touched on the handler's (main) thread.
     */
    private final Map<ObjectListAdapter.ItemViewHolder, Runnable> pending = new HashMap<>();

    ThumbnailBinder(Activity activity, Handler handler, ObjectStore store, TimeZone timeZone) {
        this.activity = activity;
        this.handler = handler;
        this.store = store;
        this.timeZone = timeZone;
    }

    void bind(final ObjectListAdapter.ItemViewHolder holder, final FolderItem folder, final MediaObject photo) {
        unbind(holder);
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                if (pending.get(holder) == this) {
                    pending.remove(holder);
                    show(holder, folder, photo);
                }
            }
        };
        pending.put(holder, task);
        handler.post(task);
    }

    void unbind(ObjectListAdapter.ItemViewHolder holder) {
        final Runnable task = pending.remove(holder);
        if (task != null) {
            handler.removeCallbacks(task);
        }
    }

    private void show(ObjectListAdapter.ItemViewHolder holder, FolderItem folder, MediaObject photo) {
        // A day group keeps its own zone, and its photos show their time in it.
        TimeZone zone = folder == null ? null : DocumentBrowser.getTimeZone(folder);
        if (zone == null) {
            zone = timeZone;
        }
        final MediaCursor cursor = store.queryObjectById(photo);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }
        final Short type = cursor.getItemType();
        final byte[] data = cursor.getData();
        final boolean located = cursor.getLatitude() != null;
        final String place = cursor.getPlace();
        final Date date = cursor.getDate(zone);
        cursor.close();

        if (holder.videoView != null) {
            holder.videoView.setVisibility(type != null && type == 5 ? View.VISIBLE : View.INVISIBLE);
        }
        if (holder.storageView != null) {
            final int icon = data == null ? 0 : ObjectListAdapter.storageIconFor(new String(data, StandardCharsets.UTF_8));
            if (icon > 0) {
                holder.storageView.setImageResource(icon);
                holder.storageView.setVisibility(View.VISIBLE);
            } else {
                holder.storageView.setVisibility(View.INVISIBLE);
            }
        }
        if (holder.locationView != null) {
            if (located) {
                holder.locationView.setImageResource(R.drawable.location);
                holder.locationView.setVisibility(View.VISIBLE);
            } else {
                holder.locationView.setVisibility(View.INVISIBLE);
            }
        }
        if (holder.titleView != null) {
            String caption = null;
            if (date != null) {
                final DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(activity);
                final DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity);
                dateFormat.setTimeZone(zone);
                timeFormat.setTimeZone(zone);
                caption = dateFormat.format(date) + " " + timeFormat.format(date);
            }
            if (place != null && !place.isEmpty()) {
                caption = caption == null ? place : caption + ", " + place;
            }
            if (caption != null) {
                holder.titleView.setText(caption);
                holder.titleView.setVisibility(View.VISIBLE);
            } else {
                holder.titleView.setVisibility(View.INVISIBLE);
            }
        }
    }
}
