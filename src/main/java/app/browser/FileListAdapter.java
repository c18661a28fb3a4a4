/*
 * RecyclerView adapter that renders folder items as rows showing a thumbnail, title, count, a
 * badge of items not yet downloaded, and one icon for the URI scheme of the item's filter.
 * Thumbnails are bound to a ThumbnailLoader built on the main-thread handler and then requested
 * from the BitmapLoader. Taps and long presses go to an ItemActionListener. setItems replaces the
 * whole list and triggers a full rebind.
 */
package app.browser;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.filelist.ThumbnailLoader;
import app.loader.BitmapLoader;
import media.MediaObject;
import folder.FolderItem;
import app.res.DrawableIds;
import app.res.IdRes;
import app.res.LayoutRes;

import java.util.List;
import java.util.TimeZone;

class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Activity activity;
    private final BitmapLoader listener;
    private final ThumbnailLoader imageLoader;
    private final TimeZone timeZone;
    /**
     * Height applied to each row's thumbnail layout params when the row is inflated.
     */
    private final int thumbHeight;
    private final ItemActionListener actionListener;
    /**
     * Not final because setItems swaps the list. The click handlers read it when clicked, not when
     * bound.
     */
    private List<FolderItem> items;

    public FileListAdapter(Activity activity, Handler mainHandler, BitmapLoader listener,
                    List<FolderItem> items, TimeZone timeZone, int thumbHeight,
                    ItemActionListener actionListener) {
        this.activity = activity;
        this.listener = listener;
        this.items = items;
        this.timeZone = timeZone;
        this.thumbHeight = thumbHeight;
        this.actionListener = actionListener;
        this.imageLoader = new ThumbnailLoader(mainHandler);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // There is only one view type, and onBindViewHolder binds only rows of type 1, so changing
        // this value would leave rows empty.
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        if (holder.getItemViewType() == 1) {
            ItemViewHolder vh = (ItemViewHolder) holder;

            FolderItem item = items.get(position);
            MediaObject mediaObject = item.getMediaObject();

            // Folders hide the count with INVISIBLE rather than GONE, so the row layout keeps its
            // space.
            if (item.getType() == 19) {
                vh.count.setVisibility(View.INVISIBLE);
            } else {
                vh.count.setVisibility(View.VISIBLE);
            }

            // source icons are only shown for types 1 and 19
            if (item.getType() == 1 || item.getType() == 19) {
                // A null filter hides all six icons.
                if (item.getFilter() == null) {
                    vh.smbIcon.setVisibility(View.INVISIBLE);
                    vh.contentIcon.setVisibility(View.INVISIBLE);
                    vh.dropboxIcon.setVisibility(View.INVISIBLE);
                    vh.gdriveIcon.setVisibility(View.INVISIBLE);
                    vh.onedriveIcon.setVisibility(View.INVISIBLE);
                    vh.ftpIcon.setVisibility(View.INVISIBLE);
                } else {
                    String albumPath = (String) item.getFilter();
                    if (albumPath.startsWith("content")) {
                        vh.smbIcon.setVisibility(View.INVISIBLE);
                        vh.contentIcon.setVisibility(View.VISIBLE);
                        vh.dropboxIcon.setVisibility(View.INVISIBLE);
                        vh.gdriveIcon.setVisibility(View.INVISIBLE);
                        vh.onedriveIcon.setVisibility(View.INVISIBLE);
                        vh.ftpIcon.setVisibility(View.INVISIBLE);
                    } else if (albumPath.startsWith("smb")) {
                        vh.smbIcon.setVisibility(View.VISIBLE);
                        vh.contentIcon.setVisibility(View.INVISIBLE);
                        vh.dropboxIcon.setVisibility(View.INVISIBLE);
                        vh.gdriveIcon.setVisibility(View.INVISIBLE);
                        vh.onedriveIcon.setVisibility(View.INVISIBLE);
                        vh.ftpIcon.setVisibility(View.INVISIBLE);
                    } else if (albumPath.startsWith("dbx")) {
                        vh.smbIcon.setVisibility(View.INVISIBLE);
                        vh.contentIcon.setVisibility(View.INVISIBLE);
                        vh.dropboxIcon.setVisibility(View.VISIBLE);
                        vh.gdriveIcon.setVisibility(View.INVISIBLE);
                        vh.onedriveIcon.setVisibility(View.INVISIBLE);
                        vh.ftpIcon.setVisibility(View.INVISIBLE);
                    } else if (albumPath.startsWith("gdrive")) {
                        vh.smbIcon.setVisibility(View.INVISIBLE);
                        vh.contentIcon.setVisibility(View.INVISIBLE);
                        vh.dropboxIcon.setVisibility(View.INVISIBLE);
                        vh.gdriveIcon.setVisibility(View.VISIBLE);
                        vh.onedriveIcon.setVisibility(View.INVISIBLE);
                        vh.ftpIcon.setVisibility(View.INVISIBLE);
                    } else if (albumPath.startsWith("onedrv")) {
                        vh.smbIcon.setVisibility(View.INVISIBLE);
                        vh.contentIcon.setVisibility(View.INVISIBLE);
                        vh.dropboxIcon.setVisibility(View.INVISIBLE);
                        vh.gdriveIcon.setVisibility(View.INVISIBLE);
                        vh.onedriveIcon.setVisibility(View.VISIBLE);
                        vh.ftpIcon.setVisibility(View.INVISIBLE);
                    } else if (albumPath.startsWith("ftp")) {
                        vh.smbIcon.setVisibility(View.INVISIBLE);
                        vh.contentIcon.setVisibility(View.INVISIBLE);
                        vh.dropboxIcon.setVisibility(View.INVISIBLE);
                        vh.gdriveIcon.setVisibility(View.INVISIBLE);
                        vh.onedriveIcon.setVisibility(View.INVISIBLE);
                        vh.ftpIcon.setVisibility(View.VISIBLE);
                    } else {
                        vh.smbIcon.setVisibility(View.INVISIBLE);
                        vh.contentIcon.setVisibility(View.INVISIBLE);
                        vh.dropboxIcon.setVisibility(View.INVISIBLE);
                        vh.gdriveIcon.setVisibility(View.INVISIBLE);
                        vh.onedriveIcon.setVisibility(View.INVISIBLE);
                        vh.ftpIcon.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                vh.smbIcon.setVisibility(View.INVISIBLE);
                vh.contentIcon.setVisibility(View.INVISIBLE);
                vh.dropboxIcon.setVisibility(View.INVISIBLE);
                vh.gdriveIcon.setVisibility(View.INVISIBLE);
                vh.onedriveIcon.setVisibility(View.INVISIBLE);
                vh.ftpIcon.setVisibility(View.INVISIBLE);
            }

            if (mediaObject == null) {
                // A recycled row may still be bound to another item's media, so it is unbound
                // before showing a folder icon or an empty image.
                imageLoader.unbind(vh.thumbnail);
                if (item.getType() == 19) {
                    vh.thumbnail.setImageResource(DrawableIds.folder);
                } else {
                    vh.thumbnail.setImageBitmap(null);
                }
            } else {
                // The row is bound to this media and cleared before the preview request, so the
                // old bitmap is not shown while the new one loads.
                imageLoader.bind(vh.thumbnail, mediaObject);
                vh.thumbnail.setImageBitmap(null);
                listener.loadPreviewAsync(mediaObject, imageLoader);
            }

            vh.title.setText(item.getTitle());
            vh.count.setText(Integer.toString(item.getCount()));

            // The count minus the downloaded count gives the badge; for example, 10 and 7 show
            // "3". Zero or a negative result hides the badge with GONE.
            int nrItemsToDownload = item.getCount() - item.getDownloadedCount();
            if (nrItemsToDownload > 0) {
                vh.newCount.setVisibility(View.VISIBLE);
                vh.newCount.setText(Integer.toString(nrItemsToDownload));
            } else {
                vh.newCount.setVisibility(View.GONE);
            }

            vh.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the position captured at bind time to fetch the item from whatever list
                    // is current when tapped.
                    actionListener.openItem(activity, items.get(position));
                }
            });

            vh.root.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press always passes showAll as true, together with the adapter's zone
                    // and the pressed view.
                    actionListener.showItemMenu(activity, items.get(position), true, timeZone, v);
                    return true;
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

        // The row is inflated without attaching it to the parent, which RecyclerView requires. Its
        // thumbnail height is then set from thumbHeight.
        final View v = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.fileListItem, parent, false);

        View img = v.findViewById(IdRes.thumbnail);
        img.getLayoutParams().height = thumbHeight;

        return new ItemViewHolder(v);
    }

    /**
     * Looks up each child view once per inflated row so binding does no findViewById calls.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {

        final View root;
        final ImageView thumbnail;
        final TextView title;
        final TextView count;
        final TextView newCount;
        final ImageView smbIcon;

        final ImageView contentIcon;
        final ImageView dropboxIcon;
        final ImageView gdriveIcon;
        final ImageView onedriveIcon;
        final ImageView ftpIcon;

        ItemViewHolder(View v) {
            super(v);
            root = v;
            thumbnail = v.findViewById(IdRes.thumbnail);
            title = v.findViewById(IdRes.title);
            count = v.findViewById(IdRes.count);
            newCount = v.findViewById(IdRes.newCount);
            smbIcon = v.findViewById(IdRes.smbIcon);
            contentIcon = v.findViewById(IdRes.contentIcon);
            dropboxIcon = v.findViewById(IdRes.dropboxIcon);
            gdriveIcon = v.findViewById(IdRes.gdriveIcon);
            onedriveIcon = v.findViewById(IdRes.onedriveIcon);
            ftpIcon = v.findViewById(IdRes.ftpIcon);
        }
    }

    /**
     * Replacing the list and calling notifyDataSetChanged rebinds every visible row, which also
     * refreshes the positions captured by the click handlers.
     */
    public void setItems(List<FolderItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }
}
