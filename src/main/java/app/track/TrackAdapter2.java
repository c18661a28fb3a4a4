/*
 * Shows a list of track points as RecyclerView rows, one row per point, with its time, coordinates
 * and optional sensor values. From the second row on, each row also shows the time, distance and
 * average speed since the previous point, colored by thresholds. TrackBuilder.buildTimeline splits
 * the points into segments, and a row whose time equals a segment's first-point time gets a
 * segment icon and badge. This split is computed only in the constructor and in deleteSelected.
 * Taps and long presses go to the supplied listeners with the row position, and the selected set
 * drives row highlighting and deletion.
 */
package app.track;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.percentlayout.widget.PercentRelativeLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import app.format.FormatUtils;
import geo.GeoPoint;
import app.time.TimeRange;

public class TrackAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The caller's list is kept by reference, so deleteSelected removes points from the caller's
     * own list and getTracks returns that same list.
     */
    private final List<TrackPoint> tracks;
    private final TimeRange timeRange;
    private final DateFormat timeFormat;
    private final boolean imperial;
    private final ItemClickListener clickHandler;
    private final ItemLongClickListener longClickHandler;
    /**
     * Membership uses TrackPoint.equals, which compares every field. getSelected hands out this
     * set itself, so callers select rows by changing it directly.
     */
    private final Set<TrackPoint> selected = new HashSet<>();
    /**
     * Not final because deleteSelected rebuilds it from the shortened list.
     */
    private List<TrackSegment> segments;

    public TrackAdapter2(List<TrackPoint> tracks, TimeRange timeRange, TimeZone timeZone, boolean imperial, ItemClickListener clickHandler, ItemLongClickListener longClickHandler) {
        this.tracks = tracks;
        this.timeRange = timeRange;
        this.imperial = imperial;
        this.clickHandler = clickHandler;
        this.longClickHandler = longClickHandler;

        // Long date plus long time, shown in the given time zone rather than the device default.
        timeFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
        timeFormat.setTimeZone(timeZone);

        segments = TrackBuilder.buildTimeline(tracks);
    }

    private void onItemClick(int position, View view) {
        clickHandler.onItemClick(view, this, position);
    }

    private boolean onItemLongClick(int position, View view) {
        return longClickHandler.onItemLongClick(view, this, position);
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        RowViewHolder holder = (RowViewHolder) viewHolder;

        TrackPoint point = tracks.get(position);
        TrackSegment segment = null;
        // Each bind does a linear search. The first segment whose first-point time equals this
        // point's time is used, so a match needs exactly equal milliseconds.
        for (TrackSegment currentSegment : segments) {
            if (currentSegment.getFirstPointTime() == tracks.get(position).getTime()) {
                segment = currentSegment;
                break;
            }
        }

        if (segment != null) {
            // Categories 1 to 5 pick a matching icon. Any other category, and any segment that is
            // not a SummaryStats, gets the default icon.
            if (segment instanceof SummaryStats) {
                switch (((SummaryStats) segment).getCategory()) {
                    case 1:
                        holder.icon.setImageResource(DrawableIds.ic_segment_1);
                        break;
                    case 2:
                        holder.icon.setImageResource(DrawableIds.ic_segment_2);
                        break;
                    case 3:
                        holder.icon.setImageResource(DrawableIds.ic_segment_3);
                        break;
                    case 4:
                        holder.icon.setImageResource(DrawableIds.ic_segment_4);
                        break;
                    case 5:
                        holder.icon.setImageResource(DrawableIds.ic_segment_5);
                        break;
                    default:
                        holder.icon.setImageResource(DrawableIds.ic_segment_default);
                }
            } else {
                holder.icon.setImageResource(DrawableIds.ic_segment_default);
            }
            holder.icon.setVisibility(View.VISIBLE);
            holder.badge.setVisibility(View.VISIBLE);
        } else {
            // The icon is removed from layout (GONE), but the badge only turns INVISIBLE and so
            // keeps its space.
            holder.icon.setVisibility(View.GONE);
            holder.badge.setVisibility(View.INVISIBLE);
        }

        // The first row has no previous point, so the divider is hidden and duration, distance and
        // speed are not computed.
        if (position - 1 < 0) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
            TrackPoint lastTrack = tracks.get(position - 1);
            // Elapsed milliseconds since the previous row. For example, 900000 ms is exactly 15
            // minutes and still counts as green.
            long duration = point.getTime() - lastTrack.getTime();
            holder.durationText.setText("⏱ " + FormatUtils.formatDurationShort(duration));
            if (duration <= 900000L) { // up to 15 minutes
                holder.durationText.setBackgroundColor(Color.parseColor("#32CD32"));
            }
            else if (duration <= 3600000L) { // 16 - 60 minutes
                holder.durationText.setBackgroundColor(Color.rgb(255, 165, 0));
            } else { // 61+ minutes
                holder.durationText.setBackgroundColor(Color.RED);
            }
            if (imperial) {
                double distance = GeoPoint.distanceMiles(
                        new GeoPoint(point.getLatitude(), point.getLongitude()),
                        new GeoPoint(lastTrack.getLatitude(), lastTrack.getLongitude())
                );
                holder.distanceText.setText(FormatUtils.formatDistanceImperial(distance));
                // Miles per ms times 3600000 gives mph, e.g. 1 mile in 60000 ms is 60 mph. Equal
                // timestamps give no speed.
                double speed = duration > 0 ? distance / duration * 1000 * 3600 : 0; // mph
                holder.speedText.setText("⌀ " + (int) Math.round(speed) + " mi/h");
                // 124.2742 mph is 200 km/h and 621.371 mph is 1000 km/h, so both unit systems
                // switch colors at the same real speeds.
                if (speed < 124.27420000000001) {
                    holder.speedText.setBackgroundColor(Color.parseColor("#32CD32"));
                } else if (speed < 621.371) {
                    holder.speedText.setBackgroundColor(Color.rgb(255, 165, 0));
                } else {
                    holder.speedText.setBackgroundColor(Color.RED);
                }
            } else {
                double distance = GeoPoint.distanceMeters(
                        new GeoPoint(point.getLatitude(), point.getLongitude()),
                        new GeoPoint(lastTrack.getLatitude(), lastTrack.getLongitude())
                );
                holder.distanceText.setText(FormatUtils.formatDistanceMetric(distance));
                // Meters per millisecond divided by 1000 and multiplied by 3600000 gives km/h. For
                // example, 500 m in 60000 ms gives 30 km/h. Equal timestamps give 0.
                double speed = duration > 0 ? distance / duration / 1000.0 * 3600000 : 0; // km/h
                holder.speedText.setText("⌀ " + (int) Math.round(speed) + " km/h");
                if (speed < 200.0) {
                    holder.speedText.setBackgroundColor(Color.parseColor("#32CD32"));
                } else if (speed < 1000.0) {
                    holder.speedText.setBackgroundColor(Color.rgb(255, 165, 0));
                } else {
                    holder.speedText.setBackgroundColor(Color.RED);
                }
            }
        }

        if (selected != null && selected.contains(point)) {
            holder.highlight.setBackgroundColor(Color.LTGRAY);
        } else {
            holder.highlight.setBackgroundColor(Color.WHITE);
        }

        holder.timeText.setText(timeFormat.format(point.getTime()));

        // The guideline is placed at the point's relative position within the time range,
        // scaled by 0.99 so that the latest points stay inside the row.
        PercentRelativeLayout.LayoutParams params = (PercentRelativeLayout.LayoutParams) holder.guide.getLayoutParams();
        params.getPercentLayoutInfo().leftMarginPercent = (float) (point.getTime() - timeRange.getStartTime()) * 0.99f / timeRange.getDuration();
        holder.guide.setLayoutParams(params);

        holder.providerText.setText(point.getProvider() + " ");

        // String.format without a Locale uses the device's default locale, so the decimal
        // separator follows it.
        holder.coordsText.setText(String.format("%.5f", point.getLatitude()) + "°, " + String.format("%.5f", point.getLongitude()) + "°");
        // A null value means the source Location did not report it, and the row shows "-".
        if (point.getAccuracy() == null) {
            holder.accuracyText.setText("-");
        } else {
            holder.accuracyText.setText(String.format("%.2f", point.getAccuracy()) + "m");
        }
        if (point.getAltitude() == null) {
            holder.altitudeText.setText("-");
        } else {
            holder.altitudeText.setText(String.format("%.2f", point.getAltitude()) + "m");
        }
        if (point.getBearing() == null) {
            holder.bearingText.setText("-");
        } else {
            holder.bearingText.setText(String.format("%.2f", point.getBearing()) + "°");
        }
        if (point.getSpeed() == null) {
            holder.speedValueText.setText("-");
        } else {
            holder.speedValueText.setText(String.format("%.2f", point.getSpeed()) + "m/s");
        }

        // Both listeners are replaced on every bind and capture this bind's position, which is the
        // index the handlers receive.
        holder.root.setOnClickListener(view -> onItemClick(position, view));
        holder.root.setOnLongClickListener((view) -> onItemLongClick(position, view));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.track_point_item, parent, false);
        return new RowViewHolder(view);
    }

    public Set<TrackPoint> getSelected() {
        return selected;
    }

    public List<TrackPoint> getTracks() {
        return tracks;
    }

    /**
     * Removes from tracks each point found in selected. Then it clears any selections that matched
     * nothing and recomputes segments. It sends no RecyclerView change notification itself.
     */
    public void deleteSelected() {
        Iterator<TrackPoint> it = tracks.iterator();
        while (it.hasNext()) {
            TrackPoint next = it.next();
            // remove returns true only once per selected point. If the list holds two equal
            // points, only the first one is deleted.
            if (selected.remove(next)) {
                it.remove();
            }
        }
        selected.clear();
        segments = TrackBuilder.buildTimeline(tracks);
    }

    /**
     * Looks up every child view once per inflated row, so each bind only sets values.
     */
    static class RowViewHolder extends RecyclerView.ViewHolder {
        final View root;
        final ImageView icon;
        final ImageView badge;
        final View divider;
        final TextView durationText;
        final TextView distanceText;
        final TextView speedText;
        final View highlight;
        final View guide;
        final TextView timeText;
        final TextView providerText;
        final TextView coordsText;
        final TextView accuracyText;
        final TextView altitudeText;
        final TextView bearingText;
        final TextView speedValueText;

        RowViewHolder(View view) {
            super(view);
            root = view;
            icon = view.findViewById(ViewIds.icon);
            badge = view.findViewById(ViewIds.badge);
            divider = view.findViewById(ViewIds.divider);
            durationText = view.findViewById(ViewIds.duration);
            distanceText = view.findViewById(ViewIds.distance);
            speedText = view.findViewById(ViewIds.speed);
            highlight = view.findViewById(ViewIds.highlight);
            guide = view.findViewById(ViewIds.guide);
            timeText = view.findViewById(ViewIds.time);
            providerText = view.findViewById(ViewIds.provider);
            coordsText = view.findViewById(ViewIds.coords);
            accuracyText = view.findViewById(ViewIds.accuracy);
            altitudeText = view.findViewById(ViewIds.altitude);
            bearingText = view.findViewById(ViewIds.bearing);
            speedValueText = view.findViewById(ViewIds.speed_value);
        }
    }
}
