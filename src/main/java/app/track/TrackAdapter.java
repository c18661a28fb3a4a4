/*
 * RecyclerView adapter that turns a list of track groups into rows. Each row shows a duration
 * icon, the segment count, the formatted total duration and two bar charts built by ChartBuilder.
 * The list is held by reference and read on every bind, so a caller that changes it must notify
 * the adapter. Clicks and long clicks on the row and on either chart all go to the same two
 * listeners with the adapter and the row position; only the clicked view tells them apart.
 */
package app.track;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.format.FormatUtils;
import display.DisplayUtils;
import app.ui.DurationIcon;

import com.github.mikephil.charting.charts.BarChart;

import java.util.List;
import java.util.TimeZone;

/**
 * Adapter that displays track groups with their total duration and their hour and weekday charts.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackViewHolder>
{
    /**
     * Keeps the row's child views so that a bind does not search the view tree again.
     */
    static class TrackViewHolder extends RecyclerView.ViewHolder
    {
        final View rowView;
        final TextView dateText;
        final TextView countText;
        final ImageView thumbnail;
        final BarChart hourChart;
        final BarChart weekChart;

        TrackViewHolder(View view)
        {
            super(view);

            this.rowView = view;
            this.countText = view.findViewById(ResIds.countText);
            this.thumbnail = view.findViewById(ResIds.thumbnail);
            this.dateText = view.findViewById(ResIds.dateText);
            this.hourChart = view.findViewById(ResIds.hourChart);
            this.weekChart = view.findViewById(ResIds.weekChart);
        }
    }

    /**
     * Neither listener is checked for null when a click is forwarded, so both must be non-null.
     */
    public TrackAdapter(List<TrackGroup> tracks, TimeZone timeZone, final AdapterClickListener clickListener, final AdapterLongClickListener longClickListener)
    {
        super();

        this.tracks = tracks;
        this.zone = timeZone;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
    }

    private void dispatchRowClick(int position, View view)
    {
        this.clickListener.onAdapterClick(view, this, position);
    }

    private boolean dispatchRowLongClick(int position, View view)
    {
        return this.longClickListener.onAdapterLongClick(view, this, position);
    }

    /**
     * The chart handlers forward exactly like the row handlers.
     */
    private void dispatchHourClick(int position, View view)
    {
        this.clickListener.onAdapterClick(view, this, position);
    }

    private boolean dispatchHourLongClick(int position, View view)
    {
        return this.longClickListener.onAdapterLongClick(view, this, position);
    }

    private void dispatchWeekClick(int position, View view)
    {
        this.clickListener.onAdapterClick(view, this, position);
    }

    private boolean dispatchWeekLongClick(int position, View view)
    {
        return this.longClickListener.onAdapterLongClick(view, this, position);
    }

    @NonNull
    @Override
    public TrackAdapter.TrackViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflated against the parent for layout parameters but not attached, because RecyclerView
        // adds the view itself.
        View v = inflater.inflate(ResLayout.trackItem, parent, false);
        return new TrackAdapter.TrackViewHolder(v);
    }

    public void onBindViewHolder(@NonNull TrackAdapter.TrackViewHolder holder, int position)
    {
        TrackGroup trackGroup = this.tracks.get(position);
        long duration = trackGroup.getDuration();
        List<TrackSegment2> trackSegments = trackGroup.getTracks();

        // The icon is 24 dp, converted to pixels for the screen density of this device.
        int thumbWidth = DisplayUtils.dpToPx(holder.rowView.getResources(), 24.0f);
        holder.thumbnail.setImageBitmap(DurationIcon.createBitmap(duration, thumbWidth));
        // Shows the number of segments followed by a multiplication sign, for example "3 ×".
        holder.countText.setText(trackSegments.size() + " \u00d7");
        holder.dateText.setText(FormatUtils.formatDurationLong(duration));

        // Holders are reused, so the listeners are set again on every bind; each lambda captures
        // the position of this bind.
        holder.hourChart.setOnClickListener(view -> this.dispatchHourClick(position, view));
        holder.hourChart.setOnLongClickListener(view -> this.dispatchHourLongClick(position, view));
        // The chart data is rebuilt on every bind from the group and the adapter's time zone.
        ChartBuilder.setupHourChart(holder.hourChart, trackGroup, this.zone);

        holder.weekChart.setOnClickListener(view -> this.dispatchWeekClick(position, view));
        holder.weekChart.setOnLongClickListener(view -> this.dispatchWeekLongClick(position, view));
        ChartBuilder.setupWeekdayChart(holder.weekChart, trackGroup, this.zone);

        holder.rowView.setOnClickListener(view -> this.dispatchRowClick(position, view));
        holder.rowView.setOnLongClickListener(view -> this.dispatchRowLongClick(position, view));
    }

    @Override
    public int getItemCount()
    {
        return this.tracks.size();
    }

    /**
     * Returns the backing list itself, not a copy.
     */
    public List<TrackGroup> getTracks()
    {
        return this.tracks;
    }

    private final AdapterClickListener clickListener;
    private final AdapterLongClickListener longClickListener;
    private final TimeZone zone;
    private final List<TrackGroup> tracks;
}
