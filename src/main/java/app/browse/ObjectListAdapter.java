/*
 * Feeds a RecyclerView with a flat row list built from folder groups: each group row is followed
 * by rows for its photos, or groups stand alone in the grid mode. Binding fills group rows with
 * counts, distance, time zone, storage or flag icons and a possible purchase lock, and fills photo
 * rows with previews through ThumbnailLoader and ThumbnailBinder. updateItems swaps mode, time
 * zone and rows together and, when only photo rows appear or vanish, reports ranges instead of a
 * full change. The same row list answers the fast-scroll, time-range, label and position queries,
 * while a set of selected photos outlives every rebuild.
 */
package app.browse;

import app.backup.InAppProductsDialogFragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import biz.pelterix.android.commons.recyclerview.FastScrollRecyclerView;

import app.store2.ObjectStore;

import app.browser.DocumentBrowser;
import app.browser.ItemActionListener;
import app.browser.LabelFormatter;
import app.browser.PositionMapper;
import app.browser.StringPair;
import app.browser.TimeRangeProvider;

import app.filelist.DataChangeListener;
import app.filelist.ItemClickListener;
import app.filelist.ItemLongClickListener;
import app.filelist.ObjectFolder;
import app.filelist.SelectableAdapter;
import app.filelist.ThumbnailLoader;

import app.track.DistanceStore;

import app.util.TimeZones;

import app.format.FormatUtils;

import eu.brisario.photomap.FolderActions;
import eu.brisario.photomap.pro.R;

import cursor.MediaCursor;
import folder.FolderItem;
import dates.DateFormats;
import dates.DayFilter;
import media.MediaObject;
import app.filter.PhotoFilter;
import app.time.TimeRange;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

public class ObjectListAdapter extends RecyclerView.Adapter<ObjectListAdapter.ItemViewHolder>
        implements SelectableAdapter, PositionMapper, FastScrollRecyclerView.SectionedAdapter, DataChangeListener,
        TimeRangeProvider, LabelFormatter
{
    /**
     * Row kinds stored in ListItem.type; a photo row still keeps its parent group in
     * ListItem.folder.
     */
    private static final int ITEM_FOLDER = 1;
    private static final int ITEM_PHOTO = 2;

    /**
     * Display modes; MODE_GROUPS_ONLY leaves photo rows out of the list, the other two only change
     * photo row size.
     */
    private static final int MODE_BIG_PHOTOS = 1;
    private static final int MODE_SMALL_PHOTOS = 2;
    private static final int MODE_GROUPS_ONLY = 3;

    /**
     * View types returned by getItemViewType, derived from the row kind and the current mode.
     */
    private static final int VIEW_GROUP = 1;
    private static final int VIEW_PHOTO_BIG = 2;
    private static final int VIEW_PHOTO_SMALL = 3;
    private static final int VIEW_GROUP_GRID = 4;

    /**
     * Folder type codes compared with FolderItem.getType(); region names have the form "X, Y" and
     * path folders carry their path string as the filter.
     */
    private static final int FOLDER_PATH = 1;
    private static final int FOLDER_REGION = 2;
    private static final int FOLDER_COUNTRY = 3;

    private final Activity activity;
    private final ObjectStore dataSource;
    private final DistanceStore distanceProvider;
    private final ItemActionListener actionHandler;
    private final ItemClickListener menuHandler;
    private final ItemLongClickListener longPressHandler;
    private final boolean allowRandomDim;
    private final boolean useImperialUnits;
    private final ThumbnailLoader thumbnailLoader;
    /**
     * Shared by the photo background shade and the lock draw in onBindViewHolder, so each rebind
     * can give a different result.
     */
    private final Random random = new Random();
    /**
     * Not cleared by rebuildItems, so a selection survives mode and data changes until
     * clearSelection is called.
     */
    private final Set<MediaObject> selectedPhotos = new HashSet<>();
    /**
     * Flattened rows in display order; adapter positions index straight into this list.
     */
    private final List<ListItem> items = new ArrayList<>();
    private final int adHeight;
    private final int smallHeight;
    private final int bigHeight;
    private final ThumbnailBinder thumbnailBinder;
    private TimeZone timeZone;
    /**
     * Changed only by updateItems together with a rebuild, because rebuildItems reads it to decide
     * whether photo rows are added.
     */
    private int mode;

    public ObjectListAdapter(final Activity activity, final Handler objectHandler, final ObjectStore dataSource,
            final DistanceStore distanceProvider, final List<FolderItem> filters, final int mode,
            final TimeZone timeZone, final ItemActionListener actionHandler, final ItemClickListener menuHandler,
            final ItemLongClickListener longPressHandler, final boolean allowRandomDim, final boolean useImperialUnits,
            final int smallHeight, final int bigHeight, final int adHeight)
    {
        this.activity = activity;
        this.dataSource = dataSource;
        this.distanceProvider = distanceProvider;
        // mode must be set before rebuildItems runs at the end, since it decides whether photo
        // rows are included.
        this.mode = mode;
        this.timeZone = timeZone;
        this.actionHandler = actionHandler;
        this.menuHandler = menuHandler;
        this.longPressHandler = longPressHandler;
        this.allowRandomDim = allowRandomDim;
        this.useImperialUnits = useImperialUnits;
        this.smallHeight = smallHeight;
        this.bigHeight = bigHeight;
        this.adHeight = adHeight;
        thumbnailLoader = new ThumbnailLoader(objectHandler);
        thumbnailBinder = new ThumbnailBinder(activity, objectHandler, dataSource, timeZone);
        // Fills items before the RecyclerView first asks for getItemCount.
        rebuildItems(filters);
    }

    /**
     * Picks a storage icon by prefix of the folder id, e.g. "smb..." gives the SMB icon; an id
     * matching no prefix gives 0, which callers treat as no icon.
     */
    static int storageIconFor(final String id)
    {
        if (id.startsWith("content")) return R.drawable.storage_sd;
        if (id.startsWith("smb")) return R.drawable.storage_smb;
        if (id.startsWith("dbx")) return R.drawable.storage_dropbox;
        if (id.startsWith("gdrive")) return R.drawable.storage_google_drive;
        if (id.startsWith("onedrv")) return R.drawable.storage_one_drive;
        if (id.startsWith("ftp")) return R.drawable.storage_ftp;
        return 0;
    }

    /**
     * Sort key in milliseconds used by the binary search in indexOf: group keys come from the
     * filter object, whose class depends on the group type, and photo keys come from the store;
     * null means no usable time.
     */
    private Long sortKeyOf(final ListItem item)
    {
        switch (item.type)
        {
            case ITEM_FOLDER:
                FolderItem folder = item.folder;
                switch (folder.getType())
                {
                    // Type 14 groups hold a DayFilter, converted to its day's Date; a filter that
                    // yields no date gives null.
                    case 14:
                        Date ts = DateFormats.toDate((DayFilter) folder.getFilter());
                        return ts != null ? ts.getTime() : null;
                    case 15:
                    case 16:
                    case 17:
                        return ((Date) folder.getFilter()).getTime();
                    // Type 20 groups are keyed by the end of their filter's range, not the start.
                    case 20:
                        return ((PhotoFilter) folder.getFilter()).getTimeRange().getEnd();
                    default:
                        return null;
                }
            case ITEM_PHOTO:
                // Each photo key costs a store query, so every probe on a photo row during the
                // search opens a cursor.
                return photoTimestamp(item.photo);
        }
        return null;
    }

    private void onDistanceClick(final FolderItem folder, final View v)
    {
        FolderActions.openPhotoMap(activity, (ObjectFolder) folder);
    }

    private void onDuplicateClick(final FolderItem folder, final View v)
    {
        FolderActions.openPhotoMap(activity, (ObjectFolder) folder);
    }

    private void onTimeZoneClick(final FolderItem folder, final View v)
    {
        FolderActions.showTimeZoneDialog(activity, folder);
    }

    /**
     * locked is the value drawn at bind time and captured by the listener, so a row locked once
     * stays locked until it is bound again.
     */
    private void onItemClick(final boolean locked, final ListItem item, final View view)
    {
        if (locked)
        {
            showPurchaseDialog();
            return;
        }
        actionHandler.openItem(activity, item.folder);
    }

    /**
     * Always returns true, so the long press counts as handled whether it shows the purchase
     * dialog or the item menu.
     */
    private boolean onItemLongClick(final boolean locked, final ListItem item, final boolean hasPhotos,
            final View view)
    {
        if (locked)
        {
            showPurchaseDialog();
            return true;
        }
        actionHandler.showItemMenu(activity, item.folder, hasPhotos, timeZone, view);
        return true;
    }

    private void onCheckClick(final boolean locked, final ListItem item, final boolean hasPhotos, final View button)
    {
        if (locked)
        {
            showPurchaseDialog();
            return;
        }
        actionHandler.showItemMenu(activity, item.folder, hasPhotos, timeZone, button);
    }

    private void onPopupClick(final ListItem item, final View button)
    {
        menuHandler.onItemClick(button, this, item.photo, null);
    }

    private boolean onItemLongPress(final ListItem item, final View v)
    {
        return longPressHandler.onItemLongClick(v, this, item.photo);
    }

    private void showPurchaseDialog()
    {
        final DialogFragment dialog = InAppProductsDialogFragment.newInstance();
        dialog.setCancelable(false);
        // Not cancelable, so the dialog cannot be dismissed by tapping outside it or pressing
        // back.
        dialog.show(activity.getFragmentManager(), "Purchase Dialog");
    }

    /**
     * Clears and refills items; in groups-only mode only group rows are added, otherwise each
     * group is followed by one row per photo, and a group whose getObjects() is null gets none.
     */
    private void rebuildItems(final List<FolderItem> folders)
    {
        items.clear();
        if (mode == MODE_GROUPS_ONLY)
        {
            for (FolderItem folder : folders)
                items.add(new ListItem(folder));
            return;
        }
        for (FolderItem folder : folders)
        {
            items.add(new ListItem(folder));
            if (folder.getObjects() != null)
                for (MediaObject photo : folder.getObjects())
                    items.add(new ListItem(photo, folder));
        }
    }

    /**
     * Looks up the photo in the store and reads its date in the current zone; no matching row or
     * no date gives null, and the cursor is closed either way.
     */
    private Long photoTimestamp(final MediaObject photo)
    {
        final MediaCursor cursor = dataSource.queryObjectById(photo);
        final Date ts = cursor.moveToFirst() ? cursor.getDate(timeZone) : null;
        cursor.close();
        return ts == null ? null : ts.getTime();
    }

    /**
     * Finds a flag drawable for a country or region group: country groups look up their whole
     * name, others the part before the first comma; a code like "AB-C" becomes "flag_ab_c", and
     * getIdentifier yields 0 when no such drawable exists.
     */
    private int flagResourceFor(final FolderItem folder)
    {
        String code = null;
        final String key = folder.getName();
        if (folder.getType() == FOLDER_COUNTRY) code = dataSource.getCountryCode(key);
        else
        {
            final String[] parts = key.split(",");
            if (parts.length > 0) code = dataSource.getCountryCode(parts[0]);
        }
        if (code == null) return 0;
        return activity.getResources().getIdentifier("flag_" + code.toLowerCase().replace("-", "_"), "drawable",
                                                     activity.getPackageName());
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position)
    {
        // A recycled holder may still be tied to an earlier row, so that link is dropped before
        // anything is bound.
        thumbnailBinder.unbind(holder);
        final ListItem item = items.get(position);
        switch (item.type)
        {
            case ITEM_PHOTO:
                // The view is tied to this photo first, then cleared so the previous row's picture
                // does not show while the preview loads.
                thumbnailLoader.bind(holder.pictureView, item.photo);
                holder.pictureView.setImageBitmap(null);
                dataSource.loadPreviewAsync(item.photo, thumbnailLoader);
                // Check mark follows selectedPhotos, which is why selectAll and clearSelection
                // redraw everything.
                holder.checkedView.setVisibility(selectedPhotos.contains(item.photo) ? View.VISIBLE : View.INVISIBLE);
                holder.videoView.setVisibility(View.INVISIBLE);
                if (holder.viewType == VIEW_PHOTO_BIG)
                {
                    holder.storageView.setVisibility(View.INVISIBLE);
                    holder.locationView.setVisibility(View.INVISIBLE);
                    holder.titleView.setVisibility(View.INVISIBLE);
                }
                holder.itemView.setOnClickListener((v) ->{ onPopupClick(item, v); });
                holder.itemView.setOnLongClickListener((v) ->{ return onItemLongPress(item, v); });
                // Background grey channel in 0..49 at alpha 80, drawn anew on each bind.
                final int g = random.nextInt(50);
                holder.itemView.setBackgroundColor(Color.argb(80, g, g, g));
                thumbnailBinder.bind(holder, item.folder, item.photo);
                break;
            case ITEM_FOLDER:
                final FolderItem folder = item.folder;
                final int filterType = folder.getType();
                holder.titleView.setText(folder.getName());
                // Type 19 groups show no count.
                if (filterType == 19) holder.sizeView.setVisibility(View.GONE);
                else
                {
                    holder.sizeView.setVisibility(View.VISIBLE);
                    holder.sizeView.setText(Integer.toString(folder.getCount()));
                }
                // Count of photos without location; e.g. 12 photos with 9 geotagged shows 3, and 0
                // or less hides the badge.
                final int nonGeoPhotos = folder.getCount() - folder.getGeoCount();
                if (nonGeoPhotos <= 0) holder.nonGeoView.setVisibility(View.GONE);
                else
                {
                    holder.nonGeoView.setVisibility(View.VISIBLE);
                    holder.nonGeoView.setText(Integer.toString(nonGeoPhotos));
                }
                Double distance = null;
                final TimeRange range = DocumentBrowser.toTimeRange(folder, timeZone);
                // Holds a visibility constant and shadows the activity field, which is why the
                // activity is reached through this.activity further down.
                int activity = View.GONE;
                if (distanceProvider != null && range != null)
                {
                    try
                    {
                        // Distance travelled in the group's time range, in metres; a read failure
                        // just hides the distance.
                        distance = distanceProvider.getDistance(range.getStart(), range.getEnd());
                    }
                    catch (final IOException e)
                    {
                        distance = null;
                    }
                }
                if (distance != null)
                {
                    // metres to miles
                    if (useImperialUnits)
                        holder.distanceView.setText(
                                FormatUtils.formatDistanceImperial(0.000621371 * distance.doubleValue()));
                    else holder.distanceView.setText(FormatUtils.formatDistanceMetric(distance));
                    // The click listener is only set when a distance exists; otherwise the view is
                    // hidden.
                    holder.distanceView.setOnClickListener((v) ->{ onDistanceClick(folder, v); });
                    activity = View.VISIBLE;
                }
                holder.distanceView.setVisibility(activity);
                if (holder.mapButtonView != null)
                {
                    // The map button is hidden only when there is neither a distance nor any
                    // geotagged photo.
                    if (distance == null && folder.getGeoCount() == 0) holder.mapButtonView.setVisibility(View.GONE);
                    else
                    {
                        holder.mapButtonView.setOnClickListener((v) -> onDuplicateClick(folder, v));
                        holder.mapButtonView.setVisibility(View.VISIBLE);
                    }
                }
                final TimeZone groupZone = DocumentBrowser.getTimeZone(folder);
                // Zone badge only when the group's zone has a different short name from the list
                // zone; the label names the group zone at the midpoint of its range, e.g. start 0
                // and end 7200000 gives 3600000.
                if (groupZone != null && !TimeZones.getShortZoneName(groupZone).equals(
                        TimeZones.getShortZoneName(timeZone)))
                {
                    holder.timeZoneView.setText(TimeZones.getZoneNameAt(groupZone, new Date(
                            (range.getStart() + range.getEnd()) / 2)));
                    holder.timeZoneView.setOnClickListener((v) -> onTimeZoneClick(folder, v));
                    holder.timeZoneView.setVisibility(View.VISIBLE);
                }
                else holder.timeZoneView.setVisibility(View.GONE);
                if (folder.isDuplicate())
                {
                    holder.duplicateView.setVisibility(View.VISIBLE);
                    holder.duplicateView.setText("!");
                }
                else holder.duplicateView.setVisibility(View.GONE);
                // Only grid group views have a picture; type 19 groups get a fixed folder icon and
                // their view is detached from the loader so no preview arrives late.
                if (holder.viewType == VIEW_GROUP_GRID)
                {
                    if (filterType == 19)
                    {
                        thumbnailLoader.unbind(holder.pictureView);
                        holder.pictureView.setImageResource(R.drawable.object_folder_dir);
                    }
                    else
                    {
                        thumbnailLoader.bind(holder.pictureView, item.folder);
                        holder.pictureView.setImageBitmap(null);
                        dataSource.loadPreview(item.folder, thumbnailLoader);
                    }
                }
                activity = View.INVISIBLE;
                // Types 1 and 19 carry a storage id string as filter and get a storage icon at its
                // natural size; region and country groups get a flag.
                if (filterType == 1 || filterType == 19)
                {
                    if (folder.getFilter() != null)
                    {
                        final int storageResId = storageIconFor((String) folder.getFilter());
                        if (storageResId > 0)
                        {
                            activity = View.VISIBLE;
                            holder.locationView.setImageResource(storageResId);
                            ViewGroup.LayoutParams params = holder.locationView.getLayoutParams();
                            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        }
                    }
                }
                else if (filterType == 3 || filterType == 2)
                {
                    final int flagResId = flagResourceFor(folder);
                    if (flagResId > 0)
                    {
                        activity = View.VISIBLE;
                        holder.locationView.setImageResource(flagResId);
                        ViewGroup.LayoutParams params = holder.locationView.getLayoutParams();
                        // Flags are forced to 40 dp square, e.g. density 2 gives 80 pixels.
                        params.height = params.width =
                                (int) (this.activity.getResources().getDisplayMetrics().density * 40f);
                    }
                }
                holder.locationView.setVisibility(activity);
                // Some entries are locked at random; clicking them opens the purchase dialog.
                final boolean lock = !allowRandomDim &&
                        (filterType == 18 || (filterType == 19 && !folder.getName().equals(".."))) &&
                        random.nextInt(3) == 0;
                if (lock)
                {
                    if (holder.pictureView != null) holder.pictureView.setAlpha(0.3f);
                    if (holder.proView != null) holder.proView.setVisibility(View.VISIBLE);
                }
                else
                {
                    if (holder.pictureView != null) holder.pictureView.setAlpha(1f);
                    if (holder.proView != null) holder.proView.setVisibility(View.GONE);
                }
                holder.itemView.setOnClickListener((v) ->{ onItemClick(lock, item, v); });
                // False only when the group has no geotagged photo and its distance is missing or
                // zero.
                final boolean hasGpsPhotos = folder.getGeoCount() == 0 && (distance == null || distance.doubleValue() == 0) ? false : true;
                holder.itemView.setOnLongClickListener((v) -> onItemLongClick(lock, item, hasGpsPhotos, v));
                holder.popupView.setOnClickListener((v) ->{ onCheckClick(lock, item, hasGpsPhotos, v); });
                break;
            default:
                // Reached only for a type no ListItem constructor sets.
                throw new RuntimeException("Unknown view type " + item.type + '.');
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Each view type inflates its own layout; the grid group picture takes adHeight and photo
        // cells take smallHeight or bigHeight, while list group rows keep their layout height.
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType)
        {
            case VIEW_GROUP_GRID:
                final View addView = inflater.inflate(R.layout.view_group_pro_ads, parent, false);
                addView.findViewById(R.id.folder_picture).getLayoutParams().height = adHeight;
                return new ItemViewHolder(addView, viewType);
            case VIEW_PHOTO_SMALL:
                final View itemView = inflater.inflate(R.layout.view_object_of_category_small, parent, false);
                ((GridLayoutManager.LayoutParams) itemView.getLayoutParams()).height = smallHeight;
                return new ItemViewHolder(itemView, viewType);
            case VIEW_PHOTO_BIG:
                final View photoView = inflater.inflate(R.layout.view_object_of_category_big, parent, false);
                ((GridLayoutManager.LayoutParams) photoView.getLayoutParams()).height = bigHeight;
                return new ItemViewHolder(photoView, viewType);
            case VIEW_GROUP:
                return new ItemViewHolder(inflater.inflate(R.layout.view_category, parent, false), viewType);
        }
        throw new RuntimeException("Unknown view type " + viewType + '.');
    }

    @Override
    public void onViewRecycled(final ItemViewHolder holder)
    {
        // Both loader and binder links are dropped so a recycled view no longer receives previews
        // for its old row.
        thumbnailLoader.unbind(holder.pictureView);
        thumbnailBinder.unbind(holder);
    }

    /**
     * Replaces the items. When only the photo rows below the groups appear or disappear, the change is
     * reported per range so that it can be animated.
     */
    public boolean updateItems(final List<FolderItem> folders, final int newMode, final TimeZone newTimeZone)
    {
        // Old rows are copied before the rebuild so they can be compared with the new ones.
        final int oldMode = mode;
        mode = newMode;
        timeZone = newTimeZone;
        final List<ListItem> oldItems = new ArrayList<>(items);
        rebuildItems(folders);
        // Collapsing from small photos to groups: if the old group rows match the new list
        // exactly, only removals are reported; otherwise a full change. Returns true in both
        // cases.
        if (oldMode == MODE_SMALL_PHOTOS && newMode == MODE_GROUPS_ONLY)
        {
            final List<ListItem> newGroups = new ArrayList<>();
            for (ListItem item : oldItems)
                if (item.type == ITEM_FOLDER) newGroups.add(item);
            if (newGroups.equals(items))
            {
                Integer start = null;
                int position = 0;
                // Each run of photo rows between two groups is reported as one removed range, with
                // count = position - start. Positions are those of the list after earlier removals,
                // so for old rows [group, photo, photo, group, photo] the runs are at 1 with count 2
                // and at 2 with count 1.
                for (ListItem item : oldItems)
                {
                    if (start == null)
                    {
                        if (item.type == ITEM_FOLDER) notifyItemChanged(position);
                        else start = position;
                    }
                    else if (item.type == ITEM_FOLDER)
                    {
                        notifyItemRangeRemoved(start, position - start);
                        // Positions after the removed run shift back, so the counter restarts at
                        // the run's start before the following group is reported as changed.
                        position = start;
                        notifyItemChanged(position);
                        start = null;
                    }
                    ++position;
                }
                if (start != null) notifyItemRangeRemoved(start, position - start);
            }
            else notifyDataSetChanged();
            return true;
        }
        else if (oldMode == MODE_GROUPS_ONLY && newMode == MODE_SMALL_PHOTOS)
        {
            final List<ListItem> newGroups = new ArrayList<>();
            for (ListItem item : items)
                if (item.type == ITEM_FOLDER) newGroups.add(item);
            if (oldItems.equals(newGroups))
            {
                Integer start = null;
                int position = 0;
                for (ListItem item : items)
                {
                    if (start == null)
                    {
                        if (item.type == ITEM_FOLDER) notifyItemChanged(position);
                        else start = position;
                    }
                    else if (item.type == ITEM_FOLDER)
                    {
                        // Unlike removal, no position reset is needed because positions are
                        // counted along the new list, which already holds the inserted rows.
                        notifyItemRangeInserted(start, position - start);
                        notifyItemChanged(position);
                        start = null;
                    }
                    ++position;
                }
                if (start != null) notifyItemRangeInserted(start, position - start);
                return false;
            }
            notifyDataSetChanged();
            return true;
        }
        else if (!oldItems.equals(items))
        {
            notifyDataSetChanged();
            return true;
        }
        // Same rows as before, e.g. only the time zone changed, so every row is rebound and false
        // is returned.
        notifyItemRangeChanged(0, getItemCount());
        return false;
    }

    @Override
    public int indexOf(final TimeRange range)
    {
        // Binary search over row keys for the first row whose key is at or after the range start,
        // relying on keys not decreasing along the list; rows with a null key count as too early.
        // Keys 10, 20, 30 with start 15 give 1, and if no key reaches the start the last index
        // comes back; an empty list gives 0.
        int i = 0;
        int j = items.size() - 1;
        // binary search for the first item not older than the start of the range
        while (j - i > 0)
        {
            final int mid = (j - i) / 2 + i;
            final Long ts = sortKeyOf(items.get(mid));
            if (ts == null || !(ts >= range.getStart())) i = mid + 1;
            else j = mid;
        }
        return i;
    }

    @Override
    public StringPair pairAt(final int start, final int end)
    {
        // Only the start row is used; end is merely checked to be in bounds, as in the other range
        // methods.
        if (start < 0 || end < 0 || start >= items.size() || end >= items.size()) return null;
        final FolderItem folder = items.get(start).folder;
        switch (folder.getType())
        {
            case FOLDER_REGION:
                final String path = folder.getName();
                final int delim = path.indexOf(',');
                if (delim == -1) return null;
                // Splits "X, Y" into X and Y, skipping the comma and the space after it; a region
                // name without a comma gives null.
                return new StringPair(path.substring(0, delim), path.substring(delim + 2));
            case FOLDER_COUNTRY:
                return new StringPair(folder.getName(), null);
        }
        return null;
    }

    @Override
    public boolean deselectItem(final MediaObject photo)
    {
        return selectedPhotos.remove(photo);
    }

    @Override
    public String formatLabel(final int start, final int end)
    {
        if (start < 0 || end < 0 || start >= items.size() || end >= items.size()) return null;
        final FolderItem folder = items.get(start).folder;
        // Only path groups have a label, their path string.
        return folder != null && folder.getType() == FOLDER_PATH ? (String) folder.getFilter() : null;
    }

    @Override
    public TimeRange rangeAt(final int start, final int end)
    {
        // The range runs from the start of the first row, a group's range start or a photo's time,
        // to the end of the last row; any row without a time makes the whole result null.
        if (start < 0 || end < 0 || start >= items.size() || end >= items.size()) return null;
        long min = 0;
        final ListItem firstItem = items.get(start);
        switch (firstItem.type)
        {
            case ITEM_FOLDER:
                TimeRange range = DocumentBrowser.toTimeRange(firstItem.folder, timeZone);
                if (range == null) return null;
                min = range.getStart();
                break;
            case ITEM_PHOTO:
                final Long ts = photoTimestamp(firstItem.photo);
                if (ts == null) return null;
                min = ts;
                break;
            default:
                return null;
        }
        long max = 0;
        final ListItem lastItem = items.get(end);
        switch (lastItem.type)
        {
            case ITEM_FOLDER:
                final TimeRange range = DocumentBrowser.toTimeRange(lastItem.folder, timeZone);
                if (range == null) return null;
                max = range.getEnd();
                break;
            case ITEM_PHOTO:
                final Long ts = photoTimestamp(lastItem.photo);
                if (ts == null) return null;
                max = ts;
                break;
            default:
                return null;
        }
        return new TimeRange(min, max);
    }

    @Override
    public void selectAll()
    {
        // Adds every photo row to the selection; in groups-only mode there are none, so nothing is
        // added.
        for (ListItem item : items)
            if (item.type == ITEM_PHOTO) selectedPhotos.add(item.photo);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public int getItemViewType(final int position)
    {
        switch (items.get(position).type)
        {
            case ITEM_FOLDER:
                // Group rows are grids only in groups-only mode; photo rows are big only in
                // MODE_BIG_PHOTOS.
                return mode == MODE_GROUPS_ONLY ? VIEW_GROUP_GRID : VIEW_GROUP;
            case ITEM_PHOTO:
                return mode == MODE_BIG_PHOTOS ? VIEW_PHOTO_BIG : VIEW_PHOTO_SMALL;
        }
        throw new RuntimeException("Unknown item type.");
    }

    @Override
    public String getSectionName(final int position)
    {
        final FolderItem folder = items.get(position).folder;
        // Type 14 groups are named by their day in medium date style, formatted in the filter's
        // own zone so the day does not shift.
        if (folder.getType() == 14)
        {
            DateFormat df = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
            final DayFilter filter = (DayFilter) folder.getFilter();
            df.setTimeZone(filter.getTimeZone());
            return df.format(DateFormats.toDate(filter));
        }
        else return folder.getName();
    }

    @Override
    public int indexOf(final StringPair pair)
    {
        // Region pairs with no second part match the first group named "X, ..."; with a second
        // part the name must be exactly "X, Y"; countries must equal X. Any other group type ends
        // the search with 0, and no match gives the row count.
        int position = 0;
        for (ListItem item : items)
        {
            final FolderItem folder = item.folder;
            switch (folder.getType())
            {
                case FOLDER_REGION:
                    if (pair.getSecond() == null)
                    {
                        if (folder.getName().startsWith(pair.getFirst() + ", ")) return position;
                    }
                    else if (folder.getName().equals(pair.getFirst() + ", " + pair.getSecond())) return position;
                    break;
                case FOLDER_COUNTRY:
                    if (folder.getName().equals(pair.getFirst())) return position;
                    break;
                default:
                    return 0;
            }
            ++position;
        }
        return position;
    }

    @Override
    public List<MediaObject> getPhotosInRange(final int start, final int end)
    {
        // Collects photos between start and end inclusive; in groups-only mode each group row adds
        // all of its photos, since no photo rows exist then.
        if (start < 0 || end < 0 || start >= items.size() || end >= items.size()) return null;
        final List<MediaObject> photos = new ArrayList<>();
        for (int i = start; i <= end; i++)
        {
            final ListItem item = items.get(i);
            if (item.type == ITEM_PHOTO) photos.add(item.photo);
            else if (mode == MODE_GROUPS_ONLY && item.type == ITEM_FOLDER)
            {
                final FolderItem folder = item.folder;
                if (folder != null)
                {
                    final List<MediaObject> groupPhotos = folder.getObjects();
                    if (groupPhotos != null) photos.addAll(groupPhotos);
                }
            }
        }
        return photos;
    }

    @Override
    public boolean selectItem(final MediaObject photo)
    {
        return selectedPhotos.add(photo);
    }

    @Override
    public int positionOf(final String name)
    {
        // Position of the path group whose path equals name; the list is expected to hold only
        // path groups, and the first other type returns 0, while no match returns the row count.
        int position = 0;
        for (ListItem item : items)
        {
            final FolderItem folder = item.folder;
            if (folder.getType() != FOLDER_PATH) return 0;
            if (folder.getFilter().equals(name)) return position;
            ++position;
        }
        return position;
    }

    @Override
    public boolean isSelected(final MediaObject photo)
    {
        return selectedPhotos.contains(photo);
    }

    @Override
    public void clearSelection()
    {
        selectedPhotos.clear();
        notifyDataSetChanged();
    }

    @Override
    public Collection<MediaObject> getSelectedItems()
    {
        // Returns the live set, so later selection changes show through it.
        return selectedPhotos;
    }

    @Override
    public List<TimeRange> rangesBetween(final int start, final int end)
    {
        // Collects distinct group ranges between start and end inclusive, skipping rows whose
        // group has no range; photo rows carry their parent group and so contribute its range.
        if (start < 0 || end < 0 || start >= items.size() || end >= items.size()) return null;
        final List<TimeRange> ranges = new ArrayList<>();
        for (int i = start; i <= end; i++)
        {
            final TimeRange range = DocumentBrowser.toTimeRange(items.get(i).folder, timeZone);
            if (range != null && !ranges.contains(range)) ranges.add(range);
        }
        return ranges;
    }

    public int getMode()
    {
        return mode;
    }

    @Override
    public int getSectionCount()
    {
        return 1;
    }

    /**
     * Looks up only the views its layout has; the rest stay null, which is why binding checks
     * pictureView, mapButtonView and proView before use.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder
    {
        final private int viewType;

        private ItemViewHolder(final View itemView, final int viewType)
        {
            super(itemView);
            this.viewType = viewType;
            switch (viewType)
            {
                case VIEW_GROUP:
                    titleView = itemView.findViewById(R.id.category_title);
                    sizeView = itemView.findViewById(R.id.folder_size);
                    nonGeoView = itemView.findViewById(R.id.folder_non_geo_photos);
                    distanceView = itemView.findViewById(R.id.group_distance);
                    timeZoneView = itemView.findViewById(R.id.group_timezone);
                    duplicateView = itemView.findViewById(R.id.group_duplicate);
                    popupView = itemView.findViewById(R.id.popup);
                    locationView = itemView.findViewById(R.id.location);
                    return;
                case VIEW_GROUP_GRID:
                    titleView = itemView.findViewById(R.id.folder_name);
                    pictureView = itemView.findViewById(R.id.folder_picture);
                    sizeView = itemView.findViewById(R.id.folder_size);
                    nonGeoView = itemView.findViewById(R.id.folder_non_geo_photos);
                    distanceView = itemView.findViewById(R.id.group_distance);
                    timeZoneView = itemView.findViewById(R.id.group_timezone);
                    duplicateView = itemView.findViewById(R.id.group_duplicate);
                    popupView = itemView.findViewById(R.id.popup);
                    locationView = itemView.findViewById(R.id.location);
                    mapButtonView = itemView.findViewById(R.id.mapButton);
                    proView = itemView.findViewById(R.id.pro);
                    return;
                case VIEW_PHOTO_SMALL:
                    pictureView = itemView.findViewById(R.id.object_picture);
                    videoView = itemView.findViewById(R.id.video);
                    checkedView = itemView.findViewById(R.id.checked);
                    return;
                case VIEW_PHOTO_BIG:
                    pictureView = itemView.findViewById(R.id.object_picture);
                    videoView = itemView.findViewById(R.id.video);
                    checkedView = itemView.findViewById(R.id.checked);
                    // In the big photo layout, storageView is found by R.id.location and
                    // locationView by R.id.storage.
                    storageView = itemView.findViewById(R.id.location);
                    locationView = itemView.findViewById(R.id.storage);
                    titleView = itemView.findViewById(R.id.object_text);
                    return;
            }
        }

        private ImageView pictureView;
        private ImageView mapButtonView;
        private ImageView popupView;
        private ImageView checkedView;
        private ImageView proView;
        ImageView videoView;
        ImageView locationView;
        ImageView storageView;
        TextView titleView;
        private TextView distanceView;
        private TextView sizeView;
        private TextView nonGeoView;
        private TextView timeZoneView;
        private TextView duplicateView;
    }

    /**
     * One row: a group or a photo with its parent group; value equality lets updateItems compare
     * old and new row lists.
     */
    public static final class ListItem
    {
        private final int type;
        private final FolderItem folder;
        private final MediaObject photo;

        private ListItem(final FolderItem folder)
        {
            this.type = ITEM_FOLDER;
            this.folder = folder;
            this.photo = null;
        }

        private ListItem(final MediaObject photo, final FolderItem parent)
        {
            this.type = ITEM_PHOTO;
            this.folder = parent;
            this.photo = photo;
        }

        @Override
        public boolean equals(final Object other)
        {
            if (this == other) return true;
            if (other == null || getClass() != other.getClass()) return false;
            final ListItem item = (ListItem) other;
            if (type != item.type) return false;
            // Rows are equal when kind, group and photo all match, with nulls equal only to nulls.
            if (folder != null ? !folder.equals(item.folder) : item.folder != null) return false;
            return photo != null ? photo.equals(item.photo) : item.photo == null;
        }

        @Override
        public int hashCode()
        {
            // Built from the same three fields as equals, so equal rows hash alike.
            int result = type;
            result = 31 * result + (folder != null ? folder.hashCode() : 0);
            result = 31 * result + (photo != null ? photo.hashCode() : 0);
            return result;
        }
    }
}
