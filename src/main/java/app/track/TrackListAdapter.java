/*
 * Binds a list of TrackSegment items into RecyclerView rows of one view type. Each row shows a
 * type icon chosen from a SummaryStats category, a duration icon and text, the start time in the
 * given time zone, a bar whose offset and width place the item inside the shared TimeRange, and
 * distance, elevation and speeds in metric or imperial units. Clicks and long clicks go to the
 * listeners given to the constructor, together with this adapter and the row's position.
 */
package app.track;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.percentlayout.widget.PercentLayoutHelper;
import androidx.percentlayout.widget.PercentRelativeLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.format.FormatUtils;
import app.time.TimeRange;
import display.DisplayUtils;
import app.ui.DurationIcon;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

public class TrackListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, not copied; getItems returns this same list, so RecyclerView has to be
     * notified of any change made through it.
     */
    private final List<TrackSegment> items;
    private final RecordClickListener clickListener;
    private final RecordLongClickListener longClickListener;
    /**
     * Time span of the whole list; each row's bar is laid out as a fraction of it.
     */
    private final TimeRange stats;
    private final boolean imperialUnits;
    /**
     * Long date and long time format, with its time zone fixed at construction.
     */
    private final DateFormat dateFormat;

    /**
     * Looks up each child view once when the holder is created, so binding only sets values.
     */
    static class TrackViewHolder extends RecyclerView.ViewHolder {

        final ImageView iconView;
        final View barView;
        final ImageView mapView;
        final TextView dateView;
        final TextView timeView;
        final View gpsIcon;
        final View networkIcon;
        final TextView distanceView;
        final TextView altitudeView;
        final TextView speedView;
        final TextView maxSpeedView;
        final View itemView;

        TrackViewHolder(View itemView) {
            super(itemView);
            this.iconView = itemView.findViewById(ViewIds.icon);
            this.barView = itemView.findViewById(ViewIds.bar);
            this.mapView = itemView.findViewById(ViewIds.map);
            this.dateView = itemView.findViewById(ViewIds.date);
            this.timeView = itemView.findViewById(ViewIds.time);
            this.gpsIcon = itemView.findViewById(ViewIds.gpsIcon);
            this.networkIcon = itemView.findViewById(ViewIds.networkIcon);
            this.distanceView = itemView.findViewById(ViewIds.distance);
            this.altitudeView = itemView.findViewById(ViewIds.altitude);
            this.speedView = itemView.findViewById(ViewIds.speed);
            this.maxSpeedView = itemView.findViewById(ViewIds.maxSpeed);
            this.itemView = itemView;
        }
    }

    public TrackListAdapter(List<TrackSegment> items, TimeRange stats, TimeZone timeZone,
                            boolean imperialUnits, RecordClickListener clickListener,
                            RecordLongClickListener longClickListener) {
        this.items = items;
        this.stats = stats;
        this.imperialUnits = imperialUnits;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.dateFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
        this.dateFormat.setTimeZone(timeZone);
    }

    private void onItemClick(int adapterPosition, View view) {
        clickListener.onRecordClick(view, this, adapterPosition);
    }

    private boolean onItemLongClick(int adapterPosition, View view) {
        return longClickListener.onRecordLongClick(view, this, adapterPosition);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder genericHolder, int adapterPosition) {
        // onCreateViewHolder creates only TrackViewHolder, so this cast holds.
        TrackViewHolder holder = (TrackViewHolder) genericHolder;
        TrackSegment item = items.get(adapterPosition);
        int trackIconId;
        // Categories 1 to 5 get their own icon; any other category, and any item that is not a
        // SummaryStats, gets the default icon.
        if (item instanceof SummaryStats) {
            SummaryStats summary = (SummaryStats) item;
            switch (summary.getCategory()) {
                case 1:
                    trackIconId = DrawableIds.iconType1;
                    break;
                case 2:
                    trackIconId = DrawableIds.iconType2;
                    break;
                case 3:
                    trackIconId = DrawableIds.iconType3;
                    break;
                case 4:
                    trackIconId = DrawableIds.iconType4;
                    break;
                case 5:
                    trackIconId = DrawableIds.iconType5;
                    break;
                default:
                    trackIconId = DrawableIds.iconDefault;
                    break;

            }
        } else {
            trackIconId = DrawableIds.iconDefault;
        }
        holder.iconView.setImageResource(trackIconId);

        // Recycled holders keep their earlier visibility, so both cases are set; the GPS and
        // network icons show only alongside a category icon.
        if (trackIconId == DrawableIds.iconDefault) {
            holder.gpsIcon.setVisibility(View.GONE);
            holder.networkIcon.setVisibility(View.GONE);
        } else {
            holder.gpsIcon.setVisibility(View.VISIBLE);
            holder.networkIcon.setVisibility(View.VISIBLE);
        }

        long duration = item.getDuration();
        // 24 dp converted to pixels for the current display density.
        int size = DisplayUtils.dpToPx(holder.itemView.getResources(), 24.0F);
        holder.mapView.setImageBitmap(DurationIcon.createBitmap(duration, size));
        holder.dateView.setText(FormatUtils.formatDurationLong(duration));
        holder.timeView.setText(dateFormat.format(item.getFirstPointTime()));

        PercentRelativeLayout.LayoutParams barLayoutParams =
                (PercentRelativeLayout.LayoutParams) holder.barView.getLayoutParams();
        PercentLayoutHelper.PercentLayoutInfo info = barLayoutParams.getPercentLayoutInfo();
        // Offset and width are fractions of the range scaled by 0.99: with a range of 10000 ms
        // starting at 0, an item starting at 2500 ms and lasting 5000 ms gets offset 0.2475 and
        // width 0.495, and the width never drops below 0.01 so very short items stay visible.
        info.leftMarginPercent = 0.99f * (item.getFirstPointTime() - stats.getStartTime()) / stats.getDuration();
        info.widthPercent = Math.max(0.01f, 0.99f * duration / stats.getDuration());
        holder.barView.setLayoutParams(barLayoutParams);

        if (imperialUnits) {
            // 0.000621371 converts meters to miles before formatting, so 10000 m becomes about
            // 6.21 miles.
            holder.distanceView.setText(FormatUtils.formatDistanceImperial(item.getDistanceMeters() * 0.000621371));
        } else {
            holder.distanceView.setText(FormatUtils.formatDistanceMetric(item.getDistanceMeters()));
        }
        // Elevation is always shown in meters, rounded to a whole number; a null elevation shows a
        // dash.
        if (item.getElevation() != null) {
            holder.altitudeView.setText(Integer.toString((int) Math.round(item.getElevation())) + " m");
        } else {
            holder.altitudeView.setText("-");
        }
        if (imperialUnits) {
            // Speeds are treated as km/h, and 0.621371 converts them to mph: 100 km/h shows as "62
            // mi/h".
            holder.speedView.setText(Integer.toString((int) Math.round(item.getAverageSpeed() * 0.621371)) + " mi/h");
        } else {
            holder.speedView.setText(Integer.toString((int) Math.round(item.getAverageSpeed())) + " km/h");
        }
        if (imperialUnits) {
            holder.maxSpeedView.setText(Integer.toString((int) Math.round(item.getMaxSpeed() * 0.621371)) + " mi/h");
        } else {
            holder.maxSpeedView.setText(Integer.toString((int) Math.round(item.getMaxSpeed())) + " km/h");
        }
        // set actions
        holder.itemView.setOnClickListener(view -> onItemClick(adapterPosition, view));
        holder.itemView.setOnLongClickListener(view -> onItemLongClick(adapterPosition, view));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView adds the view itself, while the parent still
        // supplies its layout params.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(LayoutIds.trackListItem, viewGroup, false);
        return new TrackViewHolder(view);
    }

    public List<TrackSegment> getItems() {
        return items;
    }
}
