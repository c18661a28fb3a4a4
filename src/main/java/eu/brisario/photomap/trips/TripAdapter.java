/*
 * Shows a RecyclerView list of trips, each row linked to the photo folder whose filter time range
 * equals the trip's date range, with thumbnail, dates, duration, distance and a time-zone label.
 * When grouped, buildTrips surrounds the trips with gap entries and displayedTrips holds that new
 * list; otherwise displayedTrips is the caller's list itself. The constructor, setGrouped and
 * updateTrips each rebuild displayedTrips. Binding, fast scrolling and the TimeRangeProvider
 * methods all take positions in displayedTrips, not in trips. Clicks are handed to
 * ItemActionListener, FolderActions or a TripActivity launch.
 */
package eu.brisario.photomap.trips;

import android.app.Activity;
import android.content.Context;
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
import eu.brisario.photomap.pro.R;

import app.util.TimeZones;

import tripdata.TripMapListener;


import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import app.browser.ItemActionListener;
import app.browser.TimeRangeProvider;

import app.track.DistanceStore;

import app.filelist.DataChangeListener;
import app.filelist.ThumbnailLoader;
import app.filelist.ObjectFolder;

import app.format.FormatUtils;
import duration.DurationFormatter;

import app.time.TimeRange;
import app.filter.PhotoFilter;

import folder.FolderItem;
import app.loader.BitmapLoader;
import media.MediaObject;

public class TripAdapter extends RecyclerView.Adapter<TripAdapter.TripViewHolder>
    implements FastScrollRecyclerView.SectionedAdapter, TimeRangeProvider, DataChangeListener {

  private final Activity activity;
  private final BitmapLoader imageLoader;
  private final DistanceStore distanceCalculator;
  private final ItemActionListener tripActions;
  private final DateFormat dateFormat;
  private final DateFormat timeFormat;
  private final ThumbnailLoader thumbnailLoader;
  private final boolean imperialUnits;
  /**
   * Short name of the constructor's time zone; rows whose zone has the same short name hide their
   * zone label.
   */
  private final String homeTimeZoneId;
  private boolean grouped;
  /**
   * trips is the source list, while displayedTrips is either that same list or a new list built
   * from it, so changes to one show in the other only when not grouped.
   */
  private List<Trip> trips;
  private List<Trip> displayedTrips;
  private List<FolderItem> photoSources;

  /**
   * Fallback zone for trips without their own zone ID, also passed to the item menu and to
   * buildTrips for the gap entries.
   */
  private TimeZone timeZone;

  public TripAdapter(
      Activity activity,
      Handler handler,
      BitmapLoader imageLoader,
      List<Trip> trips,
      List<FolderItem> photoSources,
      TimeZone timeZone,
      DistanceStore distanceCalculator,
      ItemActionListener tripActions,
      boolean grouped,
      boolean imperialUnits) {
    this.activity = activity;
    this.imageLoader = imageLoader;
    this.distanceCalculator = distanceCalculator;
    this.tripActions = tripActions;
    dateFormat = android.text.format.DateFormat.getDateFormat(activity);
    timeFormat = android.text.format.DateFormat.getTimeFormat(activity);
    thumbnailLoader = new ThumbnailLoader(handler);
    this.grouped = grouped;
    this.imperialUnits = imperialUnits;
    this.timeZone = timeZone;
    homeTimeZoneId = TimeZones.getShortZoneName(timeZone);
    this.photoSources = photoSources;
    this.trips = trips;

    if (grouped) {
      displayedTrips = buildTrips(trips, timeZone);
    } else {
      displayedTrips = trips;
    }
  }

  private void onImageClick(FolderItem folder, View view) {
    tripActions.openItem(activity, folder);
  }

  private boolean onImageLongClick(FolderItem folder, View view) {
    tripActions.showItemMenu(activity, folder, true, timeZone, view);
    return true;
  }

  private void onPopupClick(FolderItem folder, View view) {
    tripActions.showItemMenu(activity, folder, true, timeZone, view);
  }

  /**
   * Acts only when the hosting activity implements TripMapListener; otherwise the click does
   * nothing.
   */
  private void onPeriodClick(TimeRange timeRange, View view) {
    if (activity instanceof TripMapListener) {
      ((TripMapListener)activity).showTimeRange(new TimeRange(timeRange.getStart(), timeRange.getStart()));
    }
  }

  private void onTimeZoneClick(FolderItem folder, View view) {
    FolderActions.showTimeZoneDialog(activity, folder);
  }

  /**
   * The cast requires the folder to be an ObjectFolder; any other FolderItem type throws
   * ClassCastException.
   */
  private void onLocationClick(FolderItem folder, View view) {
      FolderActions.openPhotoMap(activity, (ObjectFolder) folder);
  }
  
  private void onFolderClick(FolderItem folder, View view) {
      FolderActions.openPhotoMap(activity, (ObjectFolder) folder);
  }


  // Inserts placeholder entries for the gaps before, between and after the trips.
  private static List<Trip> buildTrips(List<Trip> trips, TimeZone timeZone) {
    // Gaps are measured between neighbours in the given order; a week-long entry (604,800,000 ms)
    // is added ending at the first trip's start and another starting at the last trip's end.
    Trip lastTrip = null;
    List<Trip> processed = new ArrayList<>();
    for (Trip trip : trips) {
      if (lastTrip == null) {
        processed.add(new Trip(trip.getDateRange().getStart() - 7 * 24 * 60 * 60 * 1000L, trip.getDateRange().getStart(), timeZone.getID()));
      } else {
        // The 1 ms subtraction means a trip ending at 10:00:00.000 followed by one starting at
        // 10:01:00.000 gives 59,999 ms and no gap entry, while a start at 10:01:00.001 gives
        // 60,000 ms and an entry between them.
        long gap = trip.getDateRange().getStart() - lastTrip.getDateRange().getEnd() - 1;
        if (gap >= 60*1000) {
          processed.add(new Trip(lastTrip.getDateRange().getEnd(), trip.getDateRange().getStart(), timeZone.getID()));
        }
      }
      processed.add(trip);
      lastTrip = trip;
    }
    
    // With empty input lastTrip stays null and nothing was added, so the result is one week
    // starting now; non-empty input always ends with the trailing week.
    if (lastTrip != null) {
      processed.add(new Trip(lastTrip.getDateRange().getEnd(), lastTrip.getDateRange().getEnd() + 7 * 24 * 60 * 60 * 1000L, timeZone.getID()));
    } else if (processed.isEmpty()) {
      // no trips at all, add a placeholder entry
      long currentTime = new Date().getTime();
      processed.add(new Trip(currentTime, currentTime + 7 * 24 * 60 * 60 * 1000L, timeZone.getID()));
    }
    return processed;
  }

  /**
   * The trip travels as the "trip" extra, and startActivityForResult sends the outcome back to the
   * hosting activity's onActivityResult.
   */
  private void openTrip(Trip trip, View view) {
    Intent intent = new Intent(activity, TripActivity.class);
    intent.putExtra("trip", trip);
    activity.startActivityForResult(intent, 31824);
  }

  @Override
  public void onBindViewHolder(TripViewHolder holder, int position) {
    // Linear scan for the first folder whose PhotoFilter range equals this trip's range exactly;
    // every item's filter must be a PhotoFilter or the cast throws. No match leaves photos null,
    // which hides the image, menu, photo counts, distance and map button.
    Trip trip = displayedTrips.get(position);
    TimeRange timeRange = trip.getDateRange();
    FolderItem photos = null;
    for (FolderItem item : photoSources) {
      PhotoFilter filter = (PhotoFilter) item.getFilter();
      if (filter.getTimeRange().equals(timeRange)) {
        photos = item;
        break;
      }
    }

    holder.root.setOnClickListener(v -> openTrip(trip, v));
    if (photos == null) {
      holder.image.setVisibility(View.GONE);
      holder.popupButton.setVisibility(View.GONE);
    } else {
      holder.image.setVisibility(View.VISIBLE);
      holder.popupButton.setVisibility(View.VISIBLE);
      final FolderItem photosFinal = photos;
      holder.image.setOnClickListener(v -> onImageClick(photosFinal, v));
      holder.image.setOnLongClickListener(v -> onImageLongClick(photosFinal, v));
      holder.popupButton.setOnClickListener(v -> onPopupClick(photosFinal, v));
      // The view is bound to the folder in thumbnailLoader before the preview is requested, and
      // onViewRecycled unbinds it; clearing the bitmap keeps a reused row from showing the
      // previous thumbnail until the new one arrives.
      thumbnailLoader.bind(holder.image, photos);
      holder.image.setImageBitmap(null);
      imageLoader.loadPreview(photos, thumbnailLoader);
    }
    if (trip.isNew()) {
      holder.addTripButton.setVisibility(View.VISIBLE);
      // New trips show the add-trip button in place of the title, so the title is cleared and
      // hidden.
      String str = null;
      holder.title.setText(str);
      holder.title.setVisibility(View.GONE);
    } else {
      holder.addTripButton.setVisibility(View.GONE);
      holder.title.setText(trip.getTitle());
      holder.title.setVisibility(View.VISIBLE);
    }

    // The trip's own zone takes precedence over the adapter's; dateFormat and timeFormat are
    // shared by all rows, so their zone must be reset on every bind before formatting.
    String timeZoneId = trip.getTimeZoneId();
    TimeZone tz;
    if (timeZoneId != null) {
      tz = TimeZone.getTimeZone(timeZoneId);
    } else {
      tz = timeZone;
    }
    dateFormat.setTimeZone(tz);
    timeFormat.setTimeZone(tz);

    // New entries at the first or last position show no dates, duration or diary button, while new
    // entries between trips do; in grouped mode those end positions hold the week-long entries
    // from buildTrips.
    if (trip.isNew() && (position == 0 || position == displayedTrips.size() - 1)) {
      holder.diaryButton.setVisibility(View.GONE);
      holder.timePeriod.setVisibility(View.GONE);
      holder.tripDuration.setVisibility(View.GONE);
    } else {
      holder.diaryButton.setVisibility(View.VISIBLE);
      holder.diaryButton.setOnClickListener(v -> onPeriodClick(timeRange, v));
      holder.timePeriod.setVisibility(View.VISIBLE);
      holder.timePeriod.setText(
          dateFormat.format(timeRange.getStart())
              + " "
              + timeFormat.format(timeRange.getStart())
              + " - "
              + dateFormat.format(timeRange.getEnd())
              + " "
              + timeFormat.format(timeRange.getEnd()));
      holder.tripDuration.setVisibility(View.VISIBLE);
      holder.tripDuration.setText(DurationFormatter
          .format(activity.getResources(), trip.getDateRange().getDuration()));
    }

    // The label is the name TimeZones gives for the start date when it matches the name for the
    // end date, and the zone's short name when the two differ.
    String longTZName = TimeZones.getShortZoneName(tz);
    if (longTZName.equals(homeTimeZoneId)) {
      holder.tripTimezone.setVisibility(View.GONE);
    } else {
      holder.tripTimezone.setVisibility(View.VISIBLE);
      String longTZNameStart = TimeZones.getZoneNameAt(tz, new Date(timeRange.getStart()));
      String longTZNameEnd = TimeZones.getZoneNameAt(tz, new Date(timeRange.getEnd()));
      String label;
      if (longTZNameStart.equals(longTZNameEnd)) {
        label = longTZNameStart;
      } else {
        label = longTZName;
      }
      holder.tripTimezone.setText(label);
      final FolderItem photosFinal = photos;
      holder.tripTimezone.setOnClickListener(v -> onTimeZoneClick(photosFinal, v));
    }

    if (!trip.isNew() && trip.getShortDescr() != null && !trip.getShortDescr().isEmpty()) {
      holder.description.setText(trip.getShortDescr());
      holder.description.setVisibility(View.VISIBLE);
    } else {
      holder.description.setVisibility(View.GONE);
    }
    if (photos == null) {
      holder.tripPhotos.setVisibility(View.GONE);
    } else {
      holder.tripPhotos.setText(Integer.toString(photos.getPhotoCount()));
      holder.tripPhotos.setVisibility(View.VISIBLE);
    }
    // Total minus geotagged photos, e.g. 12 photos with 9 geotagged shows 3; zero or less hides
    // the badge.
    int folderNonGeotaggedPhotos = 0;
    if (photos != null) {
      folderNonGeotaggedPhotos = photos.getPhotoCount() - photos.getGeoPhotoCount();
    }
    if (folderNonGeotaggedPhotos > 0) {
      holder.folderNonGeoPhotos.setVisibility(View.VISIBLE);
      holder.folderNonGeoPhotos.setText(Integer.toString(folderNonGeotaggedPhotos));
    } else {
      holder.folderNonGeoPhotos.setVisibility(View.GONE);
    }
    Double distance = null;
    if (photos == null) {
      holder.tripLocations.setVisibility(View.GONE);
    } else {
      // Distance is looked up only for trips with a matching folder; an IOException leaves
      // distance null, which hides the label just as a null result does.
      try {
        distance = distanceCalculator.getDistance(trip.getDateRange().getStart(), trip.getDateRange().getEnd());
      } catch (IOException ignored) {
      }

      if (distance == null) {
        holder.tripLocations.setVisibility(View.GONE);
      } else {
        if (imperialUnits) {
          // Converts metres at 0.000621371 miles per metre, e.g. 10,000 becomes about 6.21 miles.
          double miles = distance * 0.000621371;
          holder.tripLocations.setText(FormatUtils.formatDistanceImperial(miles));
        } else {
          holder.tripLocations.setText(FormatUtils.formatDistanceMetric(distance));
        }
        holder.tripLocations.setVisibility(View.VISIBLE);
        final FolderItem photosFinal = photos;
        holder.tripLocations.setOnClickListener(v -> onLocationClick(photosFinal, v));
      }
    }

    // Hidden only when there is neither a distance nor a geotagged photo; since distance is looked
    // up only when photos is non-null, photosFinal is non-null whenever the button is shown.
    if (distance == null && (photos == null || (photos.getGeoPhotoCount()  == 0))) {
      holder.mapButton.setVisibility(View.GONE);
    } else {
      final FolderItem photosFinal = photos;
      holder.mapButton.setOnClickListener(v -> onFolderClick(photosFinal, v));
      holder.mapButton.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public TripViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    Context context = parent.getContext();
    LayoutInflater inflater = LayoutInflater.from(context);

    View view = inflater.inflate(R.layout.view_trip, parent, false);
    return new TripViewHolder(view);
  }

  /**
   * Releases the holder's image from thumbnailLoader, pairing with the bind call in
   * onBindViewHolder.
   */
  @Override
  public void onViewRecycled(TripViewHolder holder) {
    thumbnailLoader.unbind(holder.image);
  }

  /**
   * Looks up the row layout's child views once per holder, so binding needs no findViewById calls.
   */
  static class TripViewHolder extends RecyclerView.ViewHolder {
    final View root;
    final ImageView addTripButton;
    final TextView title;
    final ImageView diaryButton;
    final TextView timePeriod;
    final TextView tripDuration;
    final TextView description;
    final ImageView image;
    final TextView folderNonGeoPhotos;
    final TextView tripPhotos;
    final TextView tripLocations;
    final ImageView popupButton;
    final TextView tripTimezone;
    final ImageView mapButton;

    TripViewHolder(View root) {
      super(root);
      this.root = root;
      addTripButton = root.findViewById(R.id.add_trip);
      title = root.findViewById(R.id.title);
      diaryButton = root.findViewById(R.id.diary);
      timePeriod = root.findViewById(R.id.timePeriod);
      tripDuration = root.findViewById(R.id.tripDuration);
      description = root.findViewById(R.id.description);
      image = root.findViewById(R.id.image);
      popupButton = root.findViewById(R.id.popup);
      tripPhotos = root.findViewById(R.id.tripPhotos);
      folderNonGeoPhotos = root.findViewById(R.id.folder_non_geo_photos);
      tripLocations = root.findViewById(R.id.tripLocations);
      tripTimezone = root.findViewById(R.id.tripTimezone);
      mapButton = root.findViewById(R.id.mapButton);
    }
  }

  /**
   * Rebuilds only when the mode changes, then refreshes the whole list, since adding or removing
   * gap entries shifts every position.
   */
  public void setGrouped(boolean grouped) {
    if (this.grouped != grouped) {
      this.grouped = grouped;
      if (grouped) {
        displayedTrips = buildTrips(trips, timeZone);
      } else {
        displayedTrips = trips;
      }
      this.notifyDataSetChanged();
    }
  }

  @Override
  public String getSectionName(int position) {
    return displayedTrips.get(position).getTitle();
  }

  @Override
  public int getItemCount() {
    return displayedTrips.size();
  }

  /**
   * Returns the first position whose end is at or after the range's start, else the last position,
   * and 0 for an empty list; e.g. ends 100, 200, 300 with start 150 give 1, and start 400 gives 2.
   */
  @Override
  public int indexOf(TimeRange timeRange) {
    int index = 0;
    for (Trip trip : displayedTrips) {
      if (trip.getDateRange().getEnd() >= timeRange.getStart()) {
        return index;
      }
      index++;
    }
    return Math.max(0, index - 1);
  }

  @Override
  public TimeRange rangeAt(int start, int end) {
    // Both positions must be valid indexes, otherwise null; the result runs from the start of the
    // entry at start to the end of the entry at end.
    if (start < 0 || end < 0 || start >= displayedTrips.size() || end >= displayedTrips.size()) {
      return null;
    }
    return new TimeRange(
        displayedTrips.get(start).getDateRange().getStart(), displayedTrips.get(end).getDateRange().getEnd());
  }

  @Override
  public List<MediaObject> getPhotosInRange(int start, int end) {
    if (start < 0 || end < 0 || start >= displayedTrips.size() || end >= displayedTrips.size()) {
      return null;
    }
    // Walks start to end inclusive, adding the media of the first folder whose range equals each
    // entry's; entries without a folder or with null media add nothing, and start greater than end
    // yields an empty list.
    List<MediaObject> mediaObjects = new ArrayList<>();
    while (start <= end) {
      TimeRange timeRange = displayedTrips.get(start).getDateRange();
      for (FolderItem item : photoSources) {
        PhotoFilter filter = (PhotoFilter) item.getFilter();
        if (filter.getTimeRange().equals(timeRange)) {
          List<MediaObject> temp = item.getMediaObjects();
          if (temp != null) {
            mediaObjects.addAll(temp);
          }
          break;
        }
      }
      start++;
    }
    return mediaObjects;
  }

  @Override
  public List<TimeRange> rangesBetween(int start, int end) {
    // Same bounds rule as rangeAt; collects each entry's range from start to end inclusive, in
    // list order.
    if (start < 0 || end < 0 || start >= displayedTrips.size() || end >= displayedTrips.size()) {
      return null;
    }
    List<TimeRange> timeRanges = new ArrayList<>();
    while (start <= end) {
      timeRanges.add(displayedTrips.get(start).getDateRange());
      start++;
    }
    return timeRanges;
  }

  /**
   * Replaces all three inputs and rebuilds displayedTrips under the current grouped mode before a
   * full refresh.
   */
  public void updateTrips(List<Trip> trips, List<FolderItem> photoSources, TimeZone timeZone) {
    this.timeZone = timeZone;
    this.photoSources = photoSources;
    this.trips = trips;

    if (grouped) {
      displayedTrips = buildTrips(trips, timeZone);
    } else {
      displayedTrips = trips;
    }
    notifyDataSetChanged();
  }
}
