/*
 * Feeds a RecyclerView of diary days. loadDays merges per-day photo folders and per-day titles
 * into a sorted key list and a map of day summaries. summaryMode chooses between two row layouts:
 * in list mode each row is one stored key, while in summary mode row n is the n-th calendar day
 * after the first key, so days without data also get rows. getKeyAt is the one mapping from row to
 * key, and binding, section names and the range queries for the fast scroller and browser all go
 * through it. applyTimeZone sets the zone, the key format and the display formats together and
 * must run before loadDays; updateData redoes both and refreshes the list.
 */
package diary;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import biz.pelterix.android.commons.recyclerview.FastScrollRecyclerView;

import eu.brisario.photomap.FolderActions;
import eu.brisario.photomap.diary.DayActivity;
import eu.brisario.photomap.pro.R;

import app.util.TimeZones;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;


import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import app.browser.DocumentBrowser;
import app.browser.ItemActionListener;
import app.browser.TimeRangeProvider;

import app.track.DistanceStore;

import app.filelist.DataChangeListener;
import app.filelist.ObjectFolder;
import app.filelist.ThumbnailLoader;

import app.format.FormatUtils;

import dates.DateFormats;
import dates.DayFilter;

import app.loader.BitmapLoader;
import eu.brisario.photomap.trips.Trip;

import app.timeago.RelativeTimeFormatter;

import media.MediaObject;

import app.time.TimeRange;

import folder.FolderItem;

import app.common.FormatterFactory;

public class DayListAdapter extends RecyclerView.Adapter<DayListAdapter.DayViewHolder> implements FastScrollRecyclerView.SectionedAdapter, TimeRangeProvider, DataChangeListener {
    /**
     * Every key from the merged day map, sorted as strings; displayKeys holds the same entries and
     * is the list the rows read.
     */
    private final List<String> dayKeys = new ArrayList<>();
    private final List<String> displayKeys = new ArrayList<>();
    /**
     * Day key to summary, filled from folders and titles; dayInfosCopy receives the same entries
     * after loading and is the map that binding and photo lookups read.
     */
    private final Map<String, MenuItem2> dayInfos = new HashMap<>();
    private final Map<String, MenuItem2> dayInfosCopy = new HashMap<>();
    private final RelativeTimeFormatter relativeTimeFormatter = FormatterFactory.create();
    private final Activity activity;
    private final BitmapLoader photoSource;
    private final List<Trip> trips;
    /**
     * Compared against 10: that mode hides the relative-age label and formats section dates with
     * the weekday.
     */
    private int mode;
    private final DistanceStore temperatureSource;
    private final ItemActionListener menuHelper;
    private final ThumbnailLoader imageLoader;
    private final DateFormat mediumDateFormat;
    private final DateFormat dayNumberFormat;
    private final DateFormat monthFormat;
    private final DateFormat yearFormat;
    /**
     * applyTimeZone is the only place that reassigns the key format, zone and Joda zone, and it
     * sets all three together, so key parsing, day arithmetic and display stay in one zone.
     */
    private DateFormat dayKeyFormat;
    private TimeZone timeZone;
    private DateTimeZone zoneHelper;
    /**
     * When true, rows are consecutive calendar days from the first key instead of one row per
     * stored key.
     */
    private boolean summaryMode;
    private final boolean useImperialUnits;

    /**
     * Holds the child views of one inflated view_day layout, looked up once when the holder is
     * created.
     */
    static class DayViewHolder extends RecyclerView.ViewHolder {
        final View view;
        final TextView startTripView;
        final TextView endTripView;
        final TextView dayView;
        final TextView monthView;
        final TextView yearView;
        final TextView weekdayView;
        final TextView agoView;
        final TextView textView;
        final ImageView imageView;
        final ImageView popupView;
        final TextView dayPhotosView;
        final TextView folderNonGeoPhotosView;
        final TextView dayLocationsView;
        final TextView dayTimezoneView;
        final ImageView mapButtonView;

        DayViewHolder(View view) {
            super(view);
            this.view = view;
            startTripView = view.findViewById(R.id.startTrip);
            endTripView = view.findViewById(R.id.endTrip);
            dayView = view.findViewById(R.id.day);
            monthView = view.findViewById(R.id.month);
            yearView = view.findViewById(R.id.year);
            weekdayView = view.findViewById(R.id.weekday);
            agoView = view.findViewById(R.id.ago);
            textView = view.findViewById(R.id.text);
            imageView = view.findViewById(R.id.image);
            popupView = view.findViewById(R.id.popup);
            dayPhotosView = view.findViewById(R.id.dayPhotos);
            folderNonGeoPhotosView = view.findViewById(R.id.folder_non_geo_photos);
            dayLocationsView = view.findViewById(R.id.dayLocations);
            dayTimezoneView = view.findViewById(R.id.dayTimezone);
            mapButtonView = view.findViewById(R.id.mapButton);
        }
    }

    public DayListAdapter(Activity activity, Handler handler, BitmapLoader photoSource, Map<String, String> days, List<FolderItem> folders, int mode, TimeZone timeZone, List<Trip> trips, DistanceStore temperatureSource, ItemActionListener menuHelper, boolean summaryMode, boolean useImperialUnits) {
        this.activity = activity;
        this.photoSource = photoSource;
        this.trips = trips;
        this.mode = mode;
        this.temperatureSource = temperatureSource;
        this.menuHelper = menuHelper;
        this.summaryMode = summaryMode;
        this.useImperialUnits = useImperialUnits;
        imageLoader = new ThumbnailLoader(handler);
        mediumDateFormat = android.text.format.DateFormat.getMediumDateFormat(activity);
        dayNumberFormat = new SimpleDateFormat("d", Locale.getDefault());
        monthFormat = new SimpleDateFormat("MMM", Locale.getDefault());
        yearFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
        // Must precede loadDays, because in mode 10 loadDays formats today's key with
        // dayKeyFormat, which is first assigned here.
        applyTimeZone(timeZone);

        loadDays(days, folders);
    }

    /**
     * Maps a row to its day key, or null when the row has none. List mode indexes displayKeys.
     * Summary mode adds the row number as calendar days to the first key in zoneHelper and formats
     * the result, so if the first key is 1 March, row 3 gives the key for 4 March whether or not
     * that day has data.
     */
    private String getKeyAt(int position) {
        if (position < 0) {
            return null;
        }
        if (!summaryMode) {
            return position < displayKeys.size() ? displayKeys.get(position) : null;
        }
        final Date firstDay = getFirstDay();
        if (firstDay == null) {
            return null;
        }
        // plusDays steps whole calendar days in the zone, keeping the local time of day across
        // offset changes.
        DateTime day = new DateTime(firstDay, zoneHelper).plusDays(position);
        return dayKeyFormat.format(day.toDate());
    }

    /**
     * Opens DayActivity for the tapped day, passing its key as the day extra and asking for a
     * result under code 31824.
     */
    private void openDay(String day, View view) {
        Intent intent = new Intent(activity, DayActivity.class);
        intent.putExtra("day", day);
        activity.startActivityForResult(intent, 31824);
    }

    /**
     * Hands the whole day's range, copied into a new TimeRange, to the activity; the activity must
     * implement TripSelectListener or the cast fails.
     */
    private void onStartTripClick(TimeRange day, View view) {
        ((TripSelectListener) activity).onTripSelected(new TimeRange(day.getStart(), day.getEnd()));
    }

    /**
     * Same as the start handler: the listener gets the day's range, not the trip's own range.
     */
    private void onEndTripClick(TimeRange day, View view) {
        ((TripSelectListener) activity).onTripSelected(new TimeRange(day.getStart(), day.getEnd()));
    }

    private void sharePhotos(final ObjectFolder folderForProperties, View view) {
        FolderActions.showTimeZoneDialog(activity, folderForProperties);
    }

    private void onImageClick(final ObjectFolder folderForProperties, View view) {
        menuHelper.openItem(activity, folderForProperties);
    }

    /**
     * Returning true marks the long press as handled.
     */
    private boolean onImageLongClick(final ObjectFolder folderForProperties, View view) {
        menuHelper.showItemMenu(activity, folderForProperties, true, timeZone, view);
        return true;
    }

    private void onPopupMenuClick(final ObjectFolder folderForProperties, View view) {
        menuHelper.showItemMenu(activity, folderForProperties, true, timeZone, view);
    }

    private void onLocationClick(final ObjectFolder folderForProperties, View view) {
        FolderActions.openPhotoMap(activity, folderForProperties);
    }

    private void onMapButtonClick(final ObjectFolder folderForProperties, View view) {
        FolderActions.openPhotoMap(activity, folderForProperties);
    }

    /**
     * Returns null for a key that dayKeyFormat cannot parse; callers treat that as no date and
     * skip the key or fall back.
     */
    private Date parseDay(String day) {
        try {
            return dayKeyFormat.parse(day);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Rebuilds keys and summaries from scratch. Folders go in first: each folder's filter is cast
     * to DayFilter and its key is used as the day, so a duplicate key keeps the last folder.
     * Titles follow and attach to an existing summary, or to a new empty one for a day without
     * photos.
     */
    private void loadDays(Map<String, String> titles, List<FolderItem> items) {
        this.dayKeys.clear();
        this.displayKeys.clear();

        this.dayInfos.clear();
        this.dayInfosCopy.clear();

        for (FolderItem item : items) {
            DayFilter dayFilter = (DayFilter) item.getFilter();
            String dateString = dayFilter.getKey();
            MenuItem2 daySummary = new MenuItem2(item.getCount(), item.getGeoCount(), item.getCover(), item.getObjects());
            dayInfos.put(dateString, daySummary);
        }

        for (Map.Entry<String, String> entry : titles.entrySet()) {
            String day = entry.getKey();
            MenuItem2 info = dayInfos.get(day);
            if (info == null) {
                info = new MenuItem2();
                dayInfos.put(day, info);
            }
            info.setTitle(entry.getValue());
        }

        if (mode == 10) {
            // Add the current day, even if it doesn't contain photos and it is not summarized.
            String key = dayKeyFormat.format(new Date());
            if (!dayInfos.containsKey(key)) {
                dayInfos.put(key, new MenuItem2());
            }
        }

        // The key set is sorted as strings. getFirstDay and getItemCount read its first and last
        // entries as the earliest and latest day, which relies on the key format sorting in date
        // order.
        dayKeys.addAll(dayInfos.keySet());
        Collections.sort(dayKeys);
        displayKeys.addAll(dayKeys);
        // putAll copies references, so both maps share the same summary objects.
        dayInfosCopy.putAll(dayInfos);
    }

    /**
     * Retunes every zone-dependent object at once; the DateTimeZone copy serves the Joda day
     * arithmetic in getKeyAt, indexOf and getItemCount.
     */
    private void applyTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
        this.zoneHelper = DateTimeZone.forTimeZone(timeZone);
        this.dayKeyFormat = DateFormats.forZone(timeZone);
        mediumDateFormat.setTimeZone(timeZone);
        dayNumberFormat.setTimeZone(timeZone);
        monthFormat.setTimeZone(timeZone);
        yearFormat.setTimeZone(timeZone);
    }

    /**
     * Parses the first stored key. The list must not be empty, since get(0) throws otherwise;
     * returns null when the key fails to parse.
     */
    private Date getFirstDay() {
        return parseDay(displayKeys.get(0));
    }

    public int getMode() {
        return mode;
    }

    public boolean isSummaryMode() {
        return summaryMode;
    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_day, parent, false);
        return new DayViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DayViewHolder holder, int position) {
        // A null key means the row lies outside the data, and the holder is left as it was.
        String day = getKeyAt(position);
        if (day == null) {
            return;
        }

        // In summary mode, rows for days without data find no entry and bind an empty summary.
        MenuItem2 info = dayInfosCopy.get(day);
        if (info == null) {
            info = new MenuItem2();
        }

        // Set before parsing, so the row still opens its day even if the key fails to parse below.
        holder.view.setOnClickListener(v -> openDay(day, v));

        Date date = parseDay(day);

        if (date == null) {
            return;
        }

        // Mode 10 hides the relative-age label; other modes show it with the relative time of the
        // day.
        if (mode == 10) {
            holder.agoView.setVisibility(View.GONE);
        } else {
            String relativeDate = relativeTimeFormatter.format(date);
            holder.agoView.setText(relativeDate);
            holder.agoView.setVisibility(View.VISIBLE);
        }

        holder.dayView.setText(dayNumberFormat.format(date));
        holder.monthView.setText(monthFormat.format(date));
        holder.yearView.setText(yearFormat.format(date));

        // The day may carry its own zone from photoSource; otherwise the adapter's zone is used,
        // and the day's range is computed in whichever applies.
        String zoneId = photoSource.getTimezone(day);
        TimeZone timeZone = zoneId == null?this.timeZone:TimeZone.getTimeZone(zoneId);

        DayFilter dayFilter = new DayFilter(timeZone, day);

        TimeRange dayRange = DateFormats.getDayRange(dayFilter);

        // The zone label appears only when the short zone names differ, and it shows the zone name
        // in force at the midpoint of the day's range.
        if (TimeZones.getShortZoneName(timeZone).equals(TimeZones.getShortZoneName(this.timeZone))) {
            holder.dayTimezoneView.setVisibility(View.GONE);
        } else {
            holder.dayTimezoneView.setVisibility(View.VISIBLE);
            String timezoneAbbrev = TimeZones.getZoneNameAt(timeZone, new Date((dayRange.getStart() + dayRange.getEnd()) / 2));
            holder.dayTimezoneView.setText(timezoneAbbrev);
        }

        // Sorts overlapping trips into two newline-joined title lists. A trip counts as starting
        // when it covers the whole day or begins at or after the day's start, and as continuing
        // when it began earlier and ends within the day. For a trip from noon on day 1 to noon on
        // day 3, days 1 and 2 list it as starting and day 3 lists it as continuing.
        if (trips != null && !trips.isEmpty()) {
            final StringBuilder starting = new StringBuilder(); // Trip start in this day.
            final StringBuilder continuing = new StringBuilder(); // Earlier trip continues in this day.
            boolean firstContinuing = true;
            boolean firstStarting = true;
            for (Trip item : trips) {
                if (item.getDateRange().overlaps(dayRange)) {
                    if (item.getDateRange().contains(dayRange) ||
                            item.getDateRange().getStart() >= dayRange.getStart()) {
                        if (firstStarting) {
                            firstStarting = false;
                        } else {
                            starting.append("\n");
                        }
                        starting.append(item.getTitle());
                    } else {
                        if (firstContinuing) {
                            firstContinuing = false;
                        } else {
                            continuing.append("\n");
                        }
                        continuing.append(item.getTitle());
                    }
                }
            }

            String startingStr = starting.toString();
            if (startingStr.isEmpty()) {
                holder.startTripView.setVisibility(View.GONE);
            } else {
                holder.startTripView.setText(startingStr);
                holder.startTripView.setVisibility(View.VISIBLE);
                holder.startTripView.setOnClickListener(view -> onStartTripClick(dayRange, view));
            }

            String continuingStr = continuing.toString();
            if (continuingStr.isEmpty()) {
                holder.endTripView.setVisibility(View.GONE);
            } else {
                holder.endTripView.setText(continuingStr);
                holder.endTripView.setVisibility(View.VISIBLE);
                holder.endTripView.setOnClickListener(view -> onEndTripClick(dayRange, view));
            }
        } else {
            // With no trips both labels are hidden, so a recycled row loses any earlier trip text.
            holder.startTripView.setVisibility(View.GONE);
            holder.endTripView.setVisibility(View.GONE);
        }

        // Created on every bind and set to the adapter's zone, not the day's own zone, like the
        // day, month and year labels above.
        DateFormat weekdayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
        weekdayFormat.setTimeZone(this.timeZone);
        String weekday = weekdayFormat.format(date);
        // Mode 10 formats the date with its weekday through DocumentBrowser; other modes reuse the
        // relative-time text.
        String sectionDateString = mode == 10 ? DocumentBrowser.formatDateWithDay(activity, date, this.timeZone) : relativeTimeFormatter.format(date);

        // A new folder is built on every bind and describes this day for the image loader, menus
        // and map actions. It takes the day filter built in the day's own zone and the summary's
        // start, end and icon values.
        final ObjectFolder folderForProperties = new ObjectFolder(14, dayFilter, sectionDateString, info.getStart(), info.getEnd(), info.getIcon());

        holder.dayTimezoneView.setOnClickListener(view -> sharePhotos(folderForProperties, view));
        holder.imageView.setOnClickListener(view -> onImageClick(folderForProperties, view));
        holder.imageView.setOnLongClickListener(view -> onImageLongClick(folderForProperties, view));
        holder.popupView.setOnClickListener(view -> onPopupMenuClick(folderForProperties, view));

        // The view is bound to the loader first, then its old bitmap is cleared, so a recycled row
        // shows no leftover picture while this folder's preview loads.
        imageLoader.bind(holder.imageView, folderForProperties);
        holder.imageView.setImageBitmap(null);
        photoSource.loadPreview(folderForProperties, imageLoader);
        // UI: Show the count of photos without location
        int folderNonGeoPhotos = info.getStart() - info.getEnd();
        // The value is getStart minus getEnd: 12 and 9 give 3, which is shown, while zero or less
        // hides the view.
        if (folderNonGeoPhotos > 0) {
            holder.folderNonGeoPhotosView.setVisibility(View.VISIBLE);
            holder.folderNonGeoPhotosView.setText(Integer.toString(folderNonGeoPhotos));
        } else {
            holder.folderNonGeoPhotosView.setVisibility(View.GONE);
        }
        holder.weekdayView.setText(weekday);
        String title = info.getTitle();
        holder.textView.setText(title);

        // A null or empty title is replaced by the summarize-your-day prompt only on the last row;
        // other untitled rows hide the text.
        if (title == null || title.isEmpty()) {
            if (position == getItemCount() - 1) {
                holder.textView.setText(R.string.message_summarize_your_day);
                holder.textView.setVisibility(View.VISIBLE);
            } else {
                holder.textView.setVisibility(View.GONE);
            }
        } else {
            holder.textView.setVisibility(View.VISIBLE);
        }

        // getStart is shown as the photo count.
        holder.dayPhotosView.setText(Integer.toString(info.getStart()));
        Double dayDistance = null;
        try {
            // An IOException is treated like having no distance, which hides the distance label.
            dayDistance = temperatureSource.getDistance(dayRange.getStart(), dayRange.getEnd());
        } catch (IOException e) {
            // ignore
        }
        if (dayDistance == null) {
            holder.dayLocationsView.setVisibility(View.GONE);
        } else {
            if (useImperialUnits) {
                // The factor 0.000621371 turns metres into miles for the imperial formatter; the
                // metric formatter takes the value as stored.
                holder.dayLocationsView.setText(FormatUtils.formatDistanceImperial(dayDistance * 0.000621371));
            } else {
                holder.dayLocationsView.setText(FormatUtils.formatDistanceMetric(dayDistance));
            }
            holder.dayLocationsView.setOnClickListener(view -> onLocationClick(folderForProperties, view));
            holder.dayLocationsView.setVisibility(View.VISIBLE);
        }

        // The map button stays visible if there is a distance or getEnd is non-zero; only a day
        // with neither hides it.
        if (dayDistance == null && info.getEnd() == 0) {
            holder.mapButtonView.setVisibility(View.GONE);
        } else {
            holder.mapButtonView.setOnClickListener(view -> onMapButtonClick(folderForProperties, view));
            holder.mapButtonView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onViewRecycled(DayViewHolder holder) {
        // Detaches the image view from the thumbnail loader before the holder is reused for
        // another day.
        imageLoader.unbind(holder.imageView);
    }

    /**
     * Switching changes both the row count and the row-to-key mapping, so the whole list is
     * refreshed.
     */
    public void setSummaryMode(boolean summaryMode) {
        this.summaryMode = summaryMode;
        notifyDataSetChanged();
    }

    /**
     * Finds the row for a time range. Summary mode counts whole days from the first key to the
     * range end in zoneHelper and clamps the result to the rows, so an end 10 days after the first
     * key gives row 10. List mode returns the last row whose day begins strictly before the range
     * start, or 0. For example, with keys for days 1, 2 and 3 and a start at noon on day 3, all
     * three count, and 3 minus 1 gives row 2.
     */
    @Override
    public int indexOf(TimeRange range) {
        if (summaryMode) {
            Date from = getFirstDay();
            if (from == null) {
                return 0;
            }
            int index = Days.daysBetween(new DateTime(from, zoneHelper), new DateTime(range.getEnd(), zoneHelper)).getDays();
            return Math.max(0, index < getItemCount() ? index : getItemCount() - 1);
        }
        int index = 0;
        for (String item : displayKeys) {
            Date date = parseDay(item);
            // A key that fails to parse ends the search at row 0.
            if (date == null) {
                return 0;
            }
            if (!new DateTime(date, zoneHelper).isBefore(new DateTime(range.getStart()))) {
                break;
            }
            index++;
        }
        index--;
        return Math.max(0, index);
    }

    /**
     * Spans from the start of the first row's day to the end of the last row's day, each day read
     * in its own stored zone or in the adapter's zone; returns null when either row has no key.
     */
    @Override
    public TimeRange rangeAt(int indexFrom, int indexTo) {
        String startKey = getKeyAt(indexFrom);
        String endKey = getKeyAt(indexTo);
        if (startKey == null || endKey == null) {
            return null;
        }
        String startZoneId = photoSource.getTimezone(startKey);
        String endZoneId = photoSource.getTimezone(endKey);

        TimeZone startTimeZone = startZoneId == null ? timeZone : TimeZone.getTimeZone(startZoneId);
        TimeZone endTimeZone = endZoneId == null ? timeZone : TimeZone.getTimeZone(endZoneId);
        return DateFormats.getRangeBetween(new DayFilter(startTimeZone, startKey), new DayFilter(endTimeZone, endKey));
    }

    /**
     * List mode, and summary mode with fewer than two keys, count the stored keys. Otherwise the
     * count is the number of days from the first key to the last plus two, with a floor of 365:
     * keys 400 days apart give 402 rows, and keys 60 days apart give 365. A key that fails to
     * parse, or a day count that overflows, falls back to 3650 rows.
     */
    @Override
    public int getItemCount() {
        if (!summaryMode || displayKeys.size() < 2) {
            return displayKeys.size();
        }
        final Date minTime = getFirstDay();
        final Date maxTime = parseDay(displayKeys.get(displayKeys.size() - 1));
        if (minTime == null || maxTime == null) {
            return 3650;
        }
        DateTime firstItemTime = new DateTime(minTime, zoneHelper);
        DateTime lastItemTime = new DateTime(maxTime, zoneHelper);
        int days;
        try {
            days = Days.daysBetween(firstItemTime, lastItemTime).getDays();
        } catch (ArithmeticException e) {
            return 3650;
        }

        return Math.max(365, days + 2);
    }

    // Implements SectionedAdapter
    @Override
    public String getSectionName(int position) {
        // The fast-scroll section label is the row's day in the medium date format, or empty when
        // the row has no key that parses.
        String key = getKeyAt(position);
        if (key == null) {
            return "";
        }
        Date time = parseDay(key);
        if (time == null) {
            return "";
        }
        return mediumDateFormat.format(time);
    }

    /**
     * Collects the media of every day between two rows inclusive; returns null on a negative
     * index.
     */
    @Override
    public List<MediaObject> getPhotosInRange(int indexFrom, int indexTo) {
        if (indexFrom < 0 || indexTo < 0) {
            return null;
        }

        List<MediaObject> selectedItems = new ArrayList<>();

        // Summary mode walks calendar days from the first key plus indexFrom, one day per row, and
        // skips days without an entry or without items.
        if (summaryMode) {
            final Date startTime = getFirstDay();
            if (startTime == null) {
                return null;
            }
            Calendar itemTime = Calendar.getInstance(timeZone);
            itemTime.setTime(startTime);
            itemTime.add(Calendar.DATE, indexFrom);
            for (int index = indexFrom; index <= indexTo; index++) {
                String day = dayKeyFormat.format(itemTime.getTime());
                MenuItem2 info = dayInfosCopy.get(day);
                if (info != null) {
                    List<MediaObject> items = info.getItems();
                    if (items != null) {
                        selectedItems.addAll(items);
                    }
                }
                itemTime.add(Calendar.DATE, 1);
            }
            return selectedItems;
        }

        // List mode returns null if indexTo is past the last key.
        if (indexTo >= displayKeys.size()) {
            return null;
        }

        for (int index = indexFrom; index <= indexTo; index++) {
            String item = displayKeys.get(index);
            // Every display key has an entry here, since both come from the same map in loadDays.
            MenuItem2 info = dayInfosCopy.get(item);
            List<MediaObject> items = info.getItems();
            if (items != null) {
                selectedItems.addAll(items);
            }
        }
        return selectedItems;
    }

    /**
     * Mode, summary flag and zone are set before loadDays, so today's key in mode 10 and all
     * parsing use the new zone; then the whole list is refreshed.
     */
    public void updateData(Map<String, String> titles, List<FolderItem> items, int mode, TimeZone timeZone, boolean summaryMode) {
        this.mode = mode;
        this.summaryMode = summaryMode;
        applyTimeZone(timeZone);
        loadDays(titles, items);
        notifyDataSetChanged();
    }

    /**
     * Returns one day range per row from indexFrom to indexTo inclusive, each in the day's stored
     * zone or the adapter's; rows without a key are skipped and the loop continues.
     */
    @Override
    public List<TimeRange> rangesBetween(int indexFrom, int indexTo) {
        List<TimeRange> result = new ArrayList<>();

        for (int index = indexFrom; index <= indexTo; index++) {
            String key = getKeyAt(index);
            if (key == null) {
                continue;
            }
            String zoneId = photoSource.getTimezone(key);
            TimeZone timeZone = zoneId == null ? this.timeZone : TimeZone.getTimeZone(zoneId);
            TimeRange range = DateFormats.getDayRange(new DayFilter(timeZone, key));
            result.add(range);
        }
        return result;
    }
}
