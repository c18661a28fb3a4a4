/*
 * Binds rows of a MediaCursor to a RecyclerView in one of three layouts, and the date style
 * doubles as the view type that picks the layout. Each bind moves the shared cursor to the row's
 * position and reads what it needs from that row: the object, its item type, date record, location
 * and name. The sort mode decides which of these values becomes the fast-scroller section label
 * and, when highlighting is on, which value a row shows or bolds. Thumbnails are requested
 * asynchronously from the ObjectStore through a ThumbnailLoader, which is bound during bind and
 * unbound on recycle. Selection is a set of MediaObjects held here and handed to click listeners
 * through the SelectableAdapter interface, while swapCursor replaces and closes the cursor and
 * leaves refreshing to the caller.
 */
package app.filelist;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import biz.pelterix.android.commons.recyclerview.FastScrollRecyclerView;

import app.store2.ObjectStore;

import cursor.MediaCursor;

import geo.GeoPoint;

import app.timeago.RelativeTimeFormatter;

import app.format.FormatUtils;

import records.FileRecord;
import media.MediaObject;

import app.storage.DatedFlaggedEntry;
import app.storage.DatedFlagEntry;

import app.common.FormatterFactory;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringIds;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

/**
 * View types: 1 = storage card, 2 = detail row, 3 = grid tile.
 * Sort modes: 0-1 by date, 2-3 by distance, 4-5 by name.
 * Item type 5 marks a pinned object.
 */
public class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> 
		implements SelectableAdapter, FastScrollRecyclerView.SectionedAdapter {

    /**
     * Source of the system date and time formats and of the resources used for the no-date label.
     */
    private final Context context;

    /**
     * Created in the constructor with the main-thread handler; it pairs image views with objects
     * and is passed as the receiver of the async previews requested in loadThumbnail.
     */
    private final ThumbnailLoader thumbnailLoader;

    /**
     * Supplies previews plus the extra data and metadata queries made while binding storage cards
     * and detail rows.
     */
    private final ObjectStore dataSource;
    private final ItemClickListener itemClickListener;
    private final ItemLongClickListener itemLongClickListener;
    /**
     * Shared by every bind, by getSectionName and by selectAll, each of which repositions it
     * before reading; swapCursor replaces and closes it.
     */
    private MediaCursor cursor;

    /**
     * Chooses the date formatters and also the layout, since getItemViewType returns it for every
     * position.
     */
    private int dateStyle;
    /**
     * Sort key used for section labels and highlighting: 0-1 date, 2-3 distance, 4-5 name; any
     * other value gives empty section names.
     */
    private int sortMode;
    /**
     * Row count cached from the cursor, refreshed only by the constructor and swapCursor.
     */
    private int itemCount;
    /**
     * Height of storage cards and grid tiles and side of the detail thumbnail; read only in
     * onCreateViewHolder, so a change affects only holders created afterwards.
     */
    private int thumbSize;
    /**
     * Selects the imperial distance function and formatter instead of the metric pair.
     */
    private final boolean milesUnits;
    /**
     * Reference point for distances; when null, no distance text is shown anywhere.
     */
    private final GeoPoint origin;
    /**
     * Set on every formatter and passed to the date records when their timestamp is read.
     */
    private final TimeZone timeZone;
    private DateFormat dateFormat;
    private DateFormat timeFormat;
    /**
     * Built only for date style 2, which is also the only view type that reads it, for the
     * relative time in detail rows.
     */
    private RelativeTimeFormatter relativeFormatter;

    /**
     * When on, storage cards show the current sort key's value and detail rows bold the column
     * matching it.
     */
    private boolean highlightEnabled;

    /**
     * Selected objects; membership follows MediaObject's equals and hashCode, so equal objects
     * from different cursors count as one.
     */
    private final HashSet<MediaObject> selectedItems = new HashSet<>();

    /**
     * Gives each new grid tile a random gray tint.
     */
    private final Random random = new Random();

    /**
     * URI scheme per adapter position for storage cards. Keys are positions in the current cursor,
     * so swapCursor clears the map. Only successful lookups are stored, so a row whose data has no
     * ':' is queried again on every bind.
     */
    private final Map<Integer, String> storageCache = new HashMap<>();

    /**
     * Stores the settings, counts the cursor's rows (0 for a null cursor) and builds the
     * formatters for the initial date style.
     */
    public FileListAdapter(Context context,
                           Handler mainHandler,
                           ObjectStore dataSource,
                           MediaCursor cursor,
                           int thumbSize,
                           int dateStyle,
                           GeoPoint origin,
                           int sortMode,
                           TimeZone timeZone,
                           boolean highlight,
                           boolean milesUnits,
                           ItemClickListener itemClickListener,
                           ItemLongClickListener longClickListener) {
        super();
        this.context = context;
        this.dataSource = dataSource;
        this.cursor = cursor;
        this.thumbSize = thumbSize;
        this.origin = origin;
        this.sortMode = sortMode;
        this.timeZone = timeZone;
        this.highlightEnabled = highlight;
        this.milesUnits = milesUnits;
        this.itemClickListener = itemClickListener;
        this.itemLongClickListener = longClickListener;

        this.thumbnailLoader = new ThumbnailLoader(mainHandler);

        if (cursor == null) {
            this.itemCount = 0;
        } else {
            this.itemCount = cursor.getCount();
        }

        // Must run after context and timeZone are assigned, because the formatters come from the
        // context and are set to that zone.
        setDateStyle(dateStyle);
    }

    /**
     * Pairs the view with the object in the loader, clears any bitmap a recycled view still shows,
     * then asks the store for a preview with the loader as receiver. With no object the view is
     * unbound and left blank.
     */
    private void loadThumbnail(ImageView thumbImage, MediaObject object) {
        if (object != null) {
            thumbnailLoader.bind(thumbImage, object);
            thumbImage.setImageBitmap(null);
            dataSource.loadPreviewAsync(object, thumbnailLoader);
        } else {
            thumbnailLoader.unbind(thumbImage);
            thumbImage.setImageBitmap(null);
        }
    }

    /**
     * Card click target, called from the lambda set in each bind with the object and item type
     * captured there; both are null for a row the cursor could not reach.
     */
    private void dispatchCardClick(MediaObject item, Short itemType, View view) {
        itemClickListener.onItemClick(view, this, item, itemType);
    }

    /**
     * Returns the listener's answer, which becomes the view's long-click result.
     */
    private boolean dispatchCardLongClick(MediaObject item, View view) {
        return itemLongClickListener.onItemLongClick(view, this, item);
    }

    /**
     * Same forwarding as the card handlers, for detail rows.
     */
    private void dispatchDetailClick(MediaObject item, Short itemType, View view) {
        itemClickListener.onItemClick(view, this, item, itemType);
    }

    private boolean dispatchDetailLongClick(MediaObject item, View view) {
        return itemLongClickListener.onItemLongClick(view, this, item);
    }

    /**
     * Shows the check overlay only for a non-null selected object; INVISIBLE rather than GONE
     * keeps the row's layout unchanged.
     */
    private void updateCheckmark(View checkOverlay, MediaObject item) {
        if (item != null && isSelected(item)) {
            checkOverlay.setVisibility(View.VISIBLE);
        } else {
            checkOverlay.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Takes effect on the next bind or section lookup; nothing is refreshed here.
     */
    public void setSortMode(int mode) {
        this.sortMode = mode;
    }

    public void setThumbSize(int size) {
        this.thumbSize = size;
    }

    /**
     * Stores the style and rebuilds the formatters. Style 2 uses the medium date format plus a
     * relative formatter, and styles 1 and 3 use the short date format; all three use the system
     * time format. Other values keep whatever formatters were set before. Because the style is
     * also the view type, changing it changes the layout of holders created from then on.
     */
    public void setDateStyle(int style) {

        this.dateStyle = style;

       switch (dateStyle) {

            case 2:

                dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
                dateFormat.setTimeZone(timeZone);

                timeFormat = android.text.format.DateFormat.getTimeFormat(context);
                timeFormat.setTimeZone(timeZone);

                relativeFormatter = FormatterFactory.create();

                break;

           case 1:
           case 3:

               dateFormat = android.text.format.DateFormat.getDateFormat(context);
               dateFormat.setTimeZone(timeZone);

               timeFormat = android.text.format.DateFormat.getTimeFormat(context);
               timeFormat.setTimeZone(timeZone);

                break;
        }
    }

    /**
     * Read only while binding, so existing rows change after they are rebound.
     */
    public void setHighlightEnabled(boolean enabled) {
        this.highlightEnabled = enabled;
    }

    @Override
    public int getSortMode() {
        return this.sortMode;
    }

    /**
     * Returns false if the object was not selected; no redraw is requested, so the caller must
     * update the row.
     */
    @Override
    public boolean deselectItem(MediaObject item) {

        return selectedItems.remove(item);
    }

    /**
     * Adds every row's object to the selection and redraws all rows so their check overlays
     * appear; does nothing without a cursor.
     */
    @Override
    public void selectAll() {

        if (cursor == null)
            return;
        // Position -1 is before the first row, so the first moveToNext lands on row 0 and the loop
        // visits every row.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext())
            selectedItems.add(cursor.getObject());

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.itemCount;
    }

    /**
     * Every row gets the same type, the date style, so the adapter shows one layout at a time: 1
     * storage card, 2 detail row, 3 grid tile.
     */
    @Override
    public int getItemViewType(int position) {
        return this.dateStyle;
    }

    /**
     * Label for the fast scroller, built from the same sort key that rows highlight. A position
     * the cursor cannot reach gives an empty string, as does a sort mode outside 0-5.
     */
    @Override
    public String getSectionName(int position) {

        String sectionName = "";

        if (!cursor.moveToPosition(position))
            return "";

        if(this.sortMode == 0 || this.sortMode == 1) {

            Date date = null;

            // Only record types 3 and 5 carry a timestamp here; any other type leaves date null
            // and the label becomes the resolved no-date string.
            FileRecord record = cursor.getDateRecord();
            switch (record.getType()) {
                case 3:
                    date = ((DatedFlaggedEntry) record).getTimestampIn(timeZone);
                    break;
                case 5:
                    date = ((DatedFlagEntry) record).getTimestampIn(timeZone);
                    break;
            }

            if (date != null) {
                // Both parts are formatted in timeZone and joined by one space, matching the text
                // the rows show.
                sectionName = this.dateFormat.format(date) + " " + this.timeFormat.format(date);
            } else {
                sectionName = context.getResources().getString(StringIds.noDate);
            }

        } else if(this.sortMode == 2 || this.sortMode == 3){

            // Without an origin or an object location there is no distance, so the label stays
            // empty.
            if (origin == null) {
                sectionName = "";

            } else {
                GeoPoint objectLocation = cursor.getLocation();

                if (objectLocation == null) {
                    sectionName = "";

                } else {

                    // Each unit system pairs its own distance function with its own formatter.
                    if (milesUnits) {
                        double distanceMetres = GeoPoint.imperialDistance(objectLocation, origin);
                        sectionName = FormatUtils.formatDistanceImperial(distanceMetres);

                    } else {
                        double distanceMetres = GeoPoint.metricDistance(objectLocation, origin);
                        sectionName = FormatUtils.formatDistanceMetric(distanceMetres);

                    }
                }
            }
        } else if(this.sortMode == 4 || this.sortMode == 5) {

            sectionName = cursor.getRecord().getName();
        }

        return sectionName;
    }

    /**
     * Returns false for an object already selected; like deselectItem, it does not redraw.
     */
    @Override
    public boolean selectItem(MediaObject item) {
        return selectedItems.add(item);
    }

    @Override
    public boolean isSelected(MediaObject item) {

        return selectedItems.contains(item);
    }

    /**
     * Empties the selection and redraws every row to hide the check overlays.
     */
    @Override
    public void clearSelection() {
        this.selectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Dispatches on the holder's view type. Each branch first moves the shared cursor to the
     * position; if that fails, it renders a blank row with a null object and type. Each check sets
     * the property in both of its branches because holders are recycled and would otherwise keep
     * the previous row's state.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        MediaObject currentObject;
        FileRecord currentRecord;
        Short currentItemType;

        switch (holder.getItemViewType()) {

            // Grid tiles store the object and type in the holder, which handles its own clicks.
            case 3:
                GridItemViewHolder gridItemHolder = (GridItemViewHolder) holder;
                currentObject = null;
                currentItemType = null;
                if (cursor.moveToPosition(position)) {
                    currentObject = cursor.getObject();
                    currentItemType = cursor.getItemType();
                }
                gridItemHolder.setSelectedItem(currentObject);
                gridItemHolder.setItemType(currentItemType);
                loadThumbnail(gridItemHolder.thumbnail, currentObject);
                break;

            case 1:

                StorageViewHolder storageHolder = (StorageViewHolder) holder;

                currentObject = null;
                currentItemType = null;

                if (cursor.moveToPosition(position)) {
                    currentObject = cursor.getObject();
                    currentItemType = cursor.getItemType();
                }

                loadThumbnail(storageHolder.thumbnail, currentObject);
                updateCheckmark(storageHolder.checkOverlay, currentObject);

                // Effectively final copies for the lambdas. The listeners are replaced on every
                // bind, so a recycled card never reports the previous row's object.
                MediaObject item = currentObject;
                Short itemType = currentItemType;
                storageHolder.itemView.setOnClickListener(view -> dispatchCardClick(item, itemType, view));
                storageHolder.itemView
                        .setOnLongClickListener(view -> dispatchCardLongClick(item, view));

                // Reads the cursor's current row, which is still the bound position.
                if (currentObject != null && cursor.isSynced()) {
                    ((StorageViewHolder) holder).syncIcon.setVisibility(View.VISIBLE);
                } else {
                    ((StorageViewHolder) holder).syncIcon.setVisibility(View.INVISIBLE);
                }

                if(currentObject == null) {

                    storageHolder.smbIcon.setVisibility(View.INVISIBLE);
                    storageHolder.contentIcon.setVisibility(View.INVISIBLE);
                    storageHolder.dropboxIcon.setVisibility(View.INVISIBLE);
                    storageHolder.driveIcon.setVisibility(View.INVISIBLE);
                    storageHolder.oneDriveIcon.setVisibility(View.INVISIBLE);
                    storageHolder.ftpIcon.setVisibility(View.INVISIBLE);

                } else {

                    // The cache spares a data query when the card is rebound at the same position.
                    String cachedProv = storageCache.get(position);

                    // look up the URI scheme of the object's data
                    if (cachedProv == null) {

                        // The data column is read from the list cursor when it has one. Otherwise
                        // a separate cursor is queried for the object and closed after its first
                        // row is read.
                        byte[] uri = null;
                        if (cursor.hasData()) {
                            uri = cursor.getData();
                        } else {
                            MediaCursor dataCursor = dataSource.queryObjectData(currentObject);
                            if (dataCursor.moveToFirst()) {
                                uri = dataCursor.getData();
                            }
                            dataCursor.close();
                        }

                        if (uri != null) {

                            // Decoded with the platform default charset; the scheme is everything
                            // before the first ':'. For example, "dbx:/a/b.jpg" gives "dbx". A
                            // string without ':' yields no scheme, and nothing is cached.
                            String stringURI = new String(uri);

                            int delimeterPosition = stringURI.indexOf(':');

                            if (delimeterPosition != -1) {
                                cachedProv = stringURI.substring(0, delimeterPosition);
                                storageCache.put(position, cachedProv);
                            }
                        }
                    }

                    if (cachedProv == null) {

                        storageHolder.smbIcon.setVisibility(View.INVISIBLE);
                        storageHolder.contentIcon.setVisibility(View.INVISIBLE);
                        storageHolder.dropboxIcon.setVisibility(View.INVISIBLE);
                        storageHolder.driveIcon.setVisibility(View.INVISIBLE);
                        storageHolder.oneDriveIcon.setVisibility(View.INVISIBLE);
                        storageHolder.ftpIcon.setVisibility(View.INVISIBLE);
                    } else {

                        // A known scheme shows exactly one provider icon and an unknown one shows
                        // none. Each case sets all six icons because the holder may have shown
                        // another provider before.
                        switch (cachedProv) {
                            case "dbx":

                                storageHolder.smbIcon.setVisibility(View.INVISIBLE);
                                storageHolder.contentIcon.setVisibility(View.INVISIBLE);
                                storageHolder.dropboxIcon.setVisibility(View.VISIBLE);
                                storageHolder.driveIcon.setVisibility(View.INVISIBLE);
                                storageHolder.oneDriveIcon.setVisibility(View.INVISIBLE);
                                storageHolder.ftpIcon.setVisibility(View.INVISIBLE);

                                break;

                            case "gdrive":

                                storageHolder.smbIcon.setVisibility(View.INVISIBLE);
                                storageHolder.contentIcon.setVisibility(View.INVISIBLE);
                                storageHolder.dropboxIcon.setVisibility(View.INVISIBLE);
                                storageHolder.driveIcon.setVisibility(View.VISIBLE);
                                storageHolder.oneDriveIcon.setVisibility(View.INVISIBLE);
                                storageHolder.ftpIcon.setVisibility(View.INVISIBLE);

                                break;

                            case "onedrv":

                                storageHolder.smbIcon.setVisibility(View.INVISIBLE);
                                storageHolder.contentIcon.setVisibility(View.INVISIBLE);
                                storageHolder.dropboxIcon.setVisibility(View.INVISIBLE);
                                storageHolder.driveIcon.setVisibility(View.INVISIBLE);
                                storageHolder.oneDriveIcon.setVisibility(View.VISIBLE);
                                storageHolder.ftpIcon.setVisibility(View.INVISIBLE);

                                break;

                            case "smb":

                                storageHolder.smbIcon.setVisibility(View.VISIBLE);
                                storageHolder.contentIcon.setVisibility(View.INVISIBLE);
                                storageHolder.dropboxIcon.setVisibility(View.INVISIBLE);
                                storageHolder.driveIcon.setVisibility(View.INVISIBLE);
                                storageHolder.oneDriveIcon.setVisibility(View.INVISIBLE);
                                storageHolder.ftpIcon.setVisibility(View.INVISIBLE);

                                break;

                            case "ftp":

                                storageHolder.smbIcon.setVisibility(View.INVISIBLE);
                                storageHolder.contentIcon.setVisibility(View.INVISIBLE);
                                storageHolder.dropboxIcon.setVisibility(View.INVISIBLE);
                                storageHolder.driveIcon.setVisibility(View.INVISIBLE);
                                storageHolder.oneDriveIcon.setVisibility(View.INVISIBLE);
                                storageHolder.ftpIcon.setVisibility(View.VISIBLE);

                                break;

                            // ContentResolver.SCHEME_CONTENT is the "content" scheme.
                            case ContentResolver.SCHEME_CONTENT:

                                storageHolder.smbIcon.setVisibility(View.INVISIBLE);
                                storageHolder.contentIcon.setVisibility(View.VISIBLE);
                                storageHolder.dropboxIcon.setVisibility(View.INVISIBLE);
                                storageHolder.driveIcon.setVisibility(View.INVISIBLE);
                                storageHolder.oneDriveIcon.setVisibility(View.INVISIBLE);
                                storageHolder.ftpIcon.setVisibility(View.INVISIBLE);

                                break;

                            default:

                                storageHolder.smbIcon.setVisibility(View.INVISIBLE);
                                storageHolder.contentIcon.setVisibility(View.INVISIBLE);
                                storageHolder.dropboxIcon.setVisibility(View.INVISIBLE);
                                storageHolder.driveIcon.setVisibility(View.INVISIBLE);
                                storageHolder.oneDriveIcon.setVisibility(View.INVISIBLE);
                                storageHolder.ftpIcon.setVisibility(View.INVISIBLE);

                                break;
                        }
                    }
                }

                // A blank row hides the pin and, with highlighting on, keeps sizeText visible but
                // empty so the card's layout does not shift.
                if(currentObject == null) {

                    storageHolder.pinIcon.setVisibility(View.INVISIBLE);

                    if (highlightEnabled) {

                        storageHolder.sizeText.setVisibility(View.VISIBLE);
                        storageHolder.sizeText.setText("");
                    } else {

                        storageHolder.sizeText.setVisibility(View.INVISIBLE);
                    }

                } else {

                    if (currentItemType == 5) {
                        storageHolder.pinIcon.setVisibility(View.VISIBLE);
                    } else {
                        storageHolder.pinIcon.setVisibility(View.INVISIBLE);
                    }

                    if (!highlightEnabled) {

                        storageHolder.sizeText.setVisibility(View.INVISIBLE);

                    } else {

                        storageHolder.sizeText.setVisibility(View.VISIBLE);
                        // Reset to white first so that only the date branch can apply the pinned
                        // color.
                        storageHolder.sizeText.setTextColor(Color.WHITE);

                        if (sortMode == 0 || sortMode == 1) {

                            Date date = null;
                            int color = Color.WHITE;
                            // Pinned records of either dated type get a fixed highlight color.
                            // Types other than 3 and 5 stay white and have no date.
                            FileRecord record = cursor.getDateRecord();
                            switch (record.getType()) {
                                case 3:
                                    color = ((DatedFlaggedEntry) record).isPinned() ? 0xFFFFA500 : Color.WHITE;
                                    date = ((DatedFlaggedEntry) record).getTimestampIn(timeZone);
                                   break;
                                case 5:
                                    color = ((DatedFlagEntry) record).isPinned() ? 0xFFFFA500 : Color.WHITE;
                                    date = ((DatedFlagEntry) record).getTimestampIn(timeZone);
                                    break;
                            }

                            storageHolder.sizeText.setTextColor(color);

                            if (date != null) {
                                storageHolder.sizeText.setText(this.dateFormat.format(date) + " " + this.timeFormat.format(date));
                            } else {
                                // Passed as a resource id, so TextView.setText(int) resolves it.
                                storageHolder.sizeText.setText(StringIds.noDate);
                            }

                        } else if (this.sortMode == 2 || this.sortMode == 3) {

                            if (origin == null) {
                                storageHolder.sizeText.setText("");

                            } else {

                                GeoPoint objectLocation = cursor.getLocation();

                                if (objectLocation == null) {

                                    storageHolder.sizeText.setText("");

                                } else {

                                    if (milesUnits) {
                                        double distanceMetres = GeoPoint.imperialDistance(objectLocation, origin);
                                        storageHolder.sizeText.setText(FormatUtils.formatDistanceImperial(distanceMetres));
                                    } else {
                                        double distanceMetres = GeoPoint.metricDistance(objectLocation, origin);
                                        storageHolder.sizeText.setText(FormatUtils.formatDistanceMetric(distanceMetres));
                                    }
                                }
                            }

                        } else if (this.sortMode == 4 || this.sortMode == 5) {
                            storageHolder.sizeText.setText(cursor.getRecord().getName());
                        }
                    }
                }

                break;

            case 2:

                DetailViewHolder detailHolder = (DetailViewHolder) holder;

                currentObject = null;
                currentItemType = null;
                if (cursor.moveToPosition(position)) {
                    currentObject = cursor.getObject();
                    currentItemType = cursor.getItemType();
                }

                loadThumbnail(detailHolder.thumbnail, currentObject);
                updateCheckmark(detailHolder.checkOverlay, currentObject);

                // Captured like the card's, and a fresh pair of listeners is set on every bind.
                MediaObject item2 = currentObject;
                Short itemType2 = currentItemType;
                detailHolder.itemView.setOnClickListener(view -> dispatchDetailClick(item2, itemType2, view));
                detailHolder.itemView
                        .setOnLongClickListener(view -> dispatchDetailLongClick(item2, view));

                if(currentObject == null) {
                    detailHolder.badge.setVisibility(View.INVISIBLE);
                } else {
                    detailHolder.badge.setVisibility(currentItemType == 5 ? View.VISIBLE : View.INVISIBLE);
                }

                // Read once here and reused for the date below. That block runs only for a
                // non-null object, so the record is never read as null there.
                currentRecord = null;
                if (currentObject == null) {
                    detailHolder.titleText.setText("");
                } else {
                    currentRecord = cursor.getRecord();
                    detailHolder.titleText.setText(currentRecord.getName());
                    // Bold marks the column matching the sort key: the title for name sorting,
                    // date and time for date sorting, and distance for distance sorting.
                    if (highlightEnabled) {
                        if (sortMode == 4 || sortMode == 5) {
                            detailHolder.titleText.setTypeface(null, Typeface.BOLD);
                        } else {
                            detailHolder.titleText.setTypeface(null, Typeface.NORMAL);
                        }
                    } else {
                        detailHolder.titleText.setTypeface(null, Typeface.NORMAL);
                    }
                }

                if (currentObject == null) {
                    detailHolder.dateText.setText("");
                    detailHolder.timeText.setText("");
                } else {

                    Date date = null;
                    int color = Color.WHITE;
                    // Same rule as the storage card: types 3 and 5 give a date and possibly the
                    // pinned color, while others leave it null and white.
                    switch (currentRecord.getType()) {
                        case 3:
                            color = ((DatedFlaggedEntry) currentRecord).isPinned() ? 0xFFFFA500 : Color.WHITE;
                            date = ((DatedFlaggedEntry) currentRecord).getTimestampIn(timeZone);
                            break;
                        case 5:
                            color = ((DatedFlagEntry) currentRecord).isPinned() ? 0xFFFFA500 : Color.WHITE;
                            date = ((DatedFlagEntry) currentRecord).getTimestampIn(timeZone);
                            break;
                    }

                    detailHolder.dateText.setTextColor(color);

                    if (date != null) {
                        detailHolder.dateText.setText(this.dateFormat.format(date) + " " + this.timeFormat.format(date));
                    } else {
                        detailHolder.dateText.setText(StringIds.noDate);
                    }

                    if (highlightEnabled) {
                        if (sortMode == 0 || sortMode == 1) {
                            detailHolder.dateText.setTypeface(null, Typeface.BOLD);
                        } else {
                            detailHolder.dateText.setTypeface(null, Typeface.NORMAL);
                        }
                    } else {
                        detailHolder.dateText.setTypeface(null, Typeface.NORMAL);
                    }

                    // relativeFormatter exists here because this row's view type, 2, is the date
                    // style that builds it.
                    if (date != null) {
                        detailHolder.timeText.setText(this.relativeFormatter.format(date));
                    } else {
                        detailHolder.timeText.setText(StringIds.noDate);
                    }

                    if (highlightEnabled) {
                        if (sortMode == 0 || sortMode == 1) {
                            detailHolder.timeText.setTypeface(null, Typeface.BOLD);
                        } else {
                            detailHolder.timeText.setTypeface(null, Typeface.NORMAL);
                        }
                    } else {
                        detailHolder.timeText.setTypeface(null, Typeface.NORMAL);
                    }
                }

                // Alpha is reset before a possible dimmed placeholder, since a recycled row may
                // still be dimmed.
                detailHolder.detailText.setAlpha(1);
                // Pinned items (type 5) skip the metadata query and show no details. The item type
                // is read again from the cursor, which is still on this row.
                if (currentObject != null && cursor.getItemType() != 5) {
                    MediaCursor metaCursor = dataSource.queryObjectById(currentObject);

                    String authors = null;
                    String title = null;
                    if (metaCursor.moveToFirst()) {
                        authors = metaCursor.getAuthors();
                        title = metaCursor.getTitle();
                    }
                    metaCursor.close();

                    // Both values null shows a dimmed placeholder, and both non-empty gives
                    // "authors, title". A non-empty title with null authors, or non-empty authors
                    // with a null title, shows that value alone. Any mix involving an empty string
                    // falls to blank text; for example, authors "" with title "X" gives "".
                    if (authors == null && title == null) {

                        detailHolder.detailText.setText(StringIds.noDetails);
                        detailHolder.detailText.setAlpha((float) 0.6);

                    } else if (authors != null && !authors.equals("") && title != null && !title.equals("")) {
                        detailHolder.detailText.setText(authors + ", " + title);
                    } else if (authors == null && title != null && !title.equals("")) {
                        detailHolder.detailText.setText(title);
                    } else if (authors != null && !authors.equals("") && title == null) {
                        detailHolder.detailText.setText(authors);
                    } else {
                        detailHolder.detailText.setText("");
                    }
                } else {

                    detailHolder.detailText.setText("");
                }

                if (currentObject == null) {
                    detailHolder.sizeText.setText("");
                } else {
                    // Unlike the storage card, the distance is shown whatever the sort mode; only
                    // its boldness depends on the sort key.
                    GeoPoint objectLocation = cursor.getLocation();

                    if (origin == null || objectLocation == null) {

                        detailHolder.sizeText.setText("");
                    } else {

                        if (milesUnits) {
                            double distanceMetres = GeoPoint.imperialDistance(objectLocation, origin);
                            detailHolder.sizeText.setText(FormatUtils.formatDistanceImperial(distanceMetres));

                        } else {
                            double distanceMetres = GeoPoint.metricDistance(objectLocation, origin);
                            detailHolder.sizeText.setText(FormatUtils.formatDistanceMetric(distanceMetres));

                        }
                    }
                }

                if (highlightEnabled) {

                    if (sortMode == 2 || sortMode == 3) {
                        detailHolder.sizeText.setTypeface(null, Typeface.BOLD);
                    } else {
                        detailHolder.sizeText.setTypeface(null, Typeface.NORMAL);
                    }

                } else {

                    detailHolder.sizeText.setTypeface(null, Typeface.NORMAL);
                }

                break;
        }
    }

    /**
     * Inflates one of three layouts sized by thumbSize; any view type other than 2 and 3 gets a
     * storage card.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        switch (viewType) {

            default:

                View storageCard = LayoutInflater.from(parent.getContext())
                        .inflate(LayoutRes.storageItem, parent, false);

                // Inflating with the parent and attachToRoot false gives the card layout params
                // that can be resized before it is attached.
                ViewGroup.LayoutParams storageParams = storageCard.getLayoutParams();
                storageParams.height = thumbSize;
                return new StorageViewHolder(storageCard);

            case 3:

                View linearCard = LayoutInflater.from(parent.getContext())
                        .inflate(LayoutRes.gridItem, parent, false);

                ViewGroup.LayoutParams lineParams = linearCard.getLayoutParams();
                lineParams.height = thumbSize;

                // nextInt(50) returns 0 to 49, so each tile gets a translucent gray with alpha 80
                // and equal channels in that range; for example, 30 gives argb(80, 30, 30, 30).
                int nextColor = random.nextInt(50);
                linearCard.setBackgroundColor(Color.argb(80, nextColor, nextColor, nextColor));
                // The holder receives both listeners and this adapter as its selection state.
                return new GridItemViewHolder(linearCard, itemClickListener, itemLongClickListener, this);

            case 2:

                View detailCard = LayoutInflater.from(parent.getContext())
                        .inflate(LayoutRes.detailItem, parent, false);

                // Thumbnail and check overlay both become thumbSize squares, so they match in
                // size.
                ViewGroup.LayoutParams detailParams = detailCard
                        .findViewById(IdRes.thumbnail).getLayoutParams();
                detailParams.width = detailParams.height = thumbSize;

                ViewGroup.LayoutParams overlayParams = detailCard
                        .findViewById(IdRes.checkOverlay).getLayoutParams();
                overlayParams.width = overlayParams.height = thumbSize;

                return new DetailViewHolder(detailCard);
        }
    }

    /**
     * Releases the thumbnail pairing made in loadThumbnail when a holder is recycled, for each of
     * the three view types.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {

        switch (holder.getItemViewType()) {

            case 1:
                thumbnailLoader.unbind(((StorageViewHolder) holder).thumbnail);
                break;

            case 3:
                thumbnailLoader.unbind(((GridItemViewHolder) holder).thumbnail);
                break;

            case 2:
                thumbnailLoader.unbind(((DetailViewHolder) holder).thumbnail);
                break;
        }
    }

    /**
     * Holds the object and type stored at bind time, reports them on clicks, and asks the adapter
     * through SelectableAdapter whether that object is selected.
     */
    static class GridItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private final ItemClickListener clickListener;

        private final ItemLongClickListener longClickListener;

        private final SelectableAdapter selectionState;
        private MediaObject item;

        private Short itemType;

        private final ImageView thumbnail;

        private final ImageView pinBadge;

        private final View checkOverlay;

        GridItemViewHolder(View itemView,
                           ItemClickListener clickListener,
                           ItemLongClickListener longClickListener,
                           SelectableAdapter selectionState) {

            super(itemView);

            this.clickListener = clickListener;
            this.longClickListener = longClickListener;
            this.selectionState = selectionState;

            this.thumbnail = itemView.findViewById(IdRes.thumbnail);
            pinBadge = itemView.findViewById(IdRes.pinBadge);
            checkOverlay = itemView.findViewById(IdRes.checkOverlay);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        /**
         * Stores the object for later clicks and shows the check overlay if it is selected; a null
         * object hides the overlay.
         */
        void setSelectedItem(MediaObject item) {
            this.item = item;
            if (this.item != null && selectionState.isSelected(this.item)) {
                checkOverlay.setVisibility(View.VISIBLE);
            } else {
                checkOverlay.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * A null type, as for an unreachable row, hides the badge; type 5 shows it.
         */
        void setItemType(Short itemType) {

            this.itemType = itemType;

            if (itemType == null) {
                pinBadge.setVisibility(View.INVISIBLE);
            } else {
                if (itemType == 5) {
                    pinBadge.setVisibility(View.VISIBLE);
                } else {
                    pinBadge.setVisibility(View.INVISIBLE);
                }
            }
        }

        /**
         * Passes the stored object and type, both null for a blank tile.
         */
        @Override
        public void onClick(View v) {
            clickListener.onItemClick(v, selectionState, this.item, itemType);
        }

        @Override
        public boolean onLongClick(View v) {
            return longClickListener.onItemLongClick(v, selectionState, this.item);
        }
    }

    /**
     * Finds the detail row's views once, so binding does no lookups.
     */
    static class DetailViewHolder extends RecyclerView.ViewHolder {

        final View itemView;
        final ImageView thumbnail;
        final TextView titleText;
        final TextView timeText;
        final TextView dateText;
        final TextView detailText;
        final TextView sizeText;
        final ImageView badge;
        final View checkOverlay;

        DetailViewHolder(View itemView) {

            super(itemView);

            this.itemView = itemView;

            thumbnail = itemView.findViewById(IdRes.thumbnail);
            titleText = itemView.findViewById(IdRes.title);

            badge = itemView.findViewById(IdRes.pinBadge);

            checkOverlay = itemView.findViewById(IdRes.checkOverlay);
            dateText = itemView.findViewById(IdRes.date);
            timeText = itemView.findViewById(IdRes.time);
            detailText = itemView.findViewById(IdRes.details);
            sizeText = itemView.findViewById(IdRes.distance);

            ImageView smbIcon = itemView.findViewById(IdRes.smbIcon);

            ImageView gcsIcon = itemView.findViewById(IdRes.contentIcon);

            ImageView dbxIcon = itemView.findViewById(IdRes.dropboxIcon);

            ImageView gdsIcon = itemView.findViewById(IdRes.driveIcon);

            ImageView onedIcon = itemView.findViewById(IdRes.oneDriveIcon);

            ImageView ftpIcon = itemView.findViewById(IdRes.ftpIcon);
        }
    }

    /**
     * Holds one icon per storage provider; sizeText is the view that shows the sort-key value.
     */
    static class StorageViewHolder extends RecyclerView.ViewHolder {

        final ImageView thumbnail;
        final ImageView syncIcon;
        final ImageView pinIcon;
        final ImageView smbIcon;
        final ImageView contentIcon;
        final ImageView dropboxIcon;
        final ImageView driveIcon;
        final ImageView oneDriveIcon;
        final ImageView ftpIcon;
        final TextView sizeText;
        final View itemView;
        final View checkOverlay;


        StorageViewHolder(View storageView) {
            super(storageView);

            this.itemView = storageView;
            thumbnail = itemView.findViewById(IdRes.thumbnail);
            syncIcon = itemView.findViewById(IdRes.syncIcon);
            sizeText = itemView.findViewById(IdRes.sortValue);
            pinIcon = itemView.findViewById(IdRes.pinBadge);
            checkOverlay = itemView.findViewById(IdRes.checkOverlay);

            smbIcon = itemView.findViewById(IdRes.smbIcon);

            contentIcon = itemView.findViewById(IdRes.contentIcon);

            dropboxIcon = itemView.findViewById(IdRes.dropboxIcon);

            driveIcon = itemView.findViewById(IdRes.driveIcon);

            oneDriveIcon = itemView.findViewById(IdRes.oneDriveIcon);

            ftpIcon = itemView.findViewById(IdRes.ftpIcon);

        }
    }

    /**
     * Closes the previous cursor, so the adapter owns any cursor passed in. It then recounts rows
     * and drops the cached schemes, whose positions referred to the old cursor. No change
     * notification is sent, so the caller must refresh the list.
     */
    public void swapCursor(MediaCursor cursor) {

        if (this.cursor != null) {
            this.cursor.close();
        }

        this.cursor = cursor;

        if (cursor == null) {
            this.itemCount = 0;
        } else {
            this.itemCount = cursor.getCount();
        }

        this.storageCache.clear();
    }

    /**
     * Returns the live set, not a copy, so changes made by callers alter the selection directly.
     */
    @Override
    public HashSet<MediaObject> getSelectedItems() {
        return this.selectedItems;
    }
}
