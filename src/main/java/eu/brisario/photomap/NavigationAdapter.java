/*
 * Feeds the navigation drawer's RecyclerView from a list of DrawerItems and gives each item one of
 * four row types. Type 1 is the tracker row with a rendered clock, type 4 a world map with red
 * dots for the given GeoPoints, type 3 a titled row, and type 2 a padded row with every child
 * hidden when the title is null. getItemViewType picks the type, onCreateViewHolder inflates a
 * layout for it and onBindViewHolder fills the shared DrawerViewHolder. Clicks go to the
 * ItemClickListener. On the map row, a released touch is also turned back into a GeoPoint through
 * the same projection and reported through onPointClicked.
 */
package eu.brisario.photomap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.bitmap.BitmapUtils;

import display.DisplayUtils;

import eu.brisario.photomap.pro.R;

import geo.GeoPoint;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import projection.MapProjection;
import projection.PixelPoint;
import geometry.ProjectedPoint;

import app.track.ClockWidgetProvider;

public class NavigationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * One holder class serves every layout. interval is used only by type 1, and icon2 and
     * titleView only by types 2 and 3.
     */
    static class DrawerViewHolder extends RecyclerView.ViewHolder {

        final View root;
        final ImageView icon;
        final ImageView interval;
        final ImageView icon2;
        final TextView titleView;

        public DrawerViewHolder(View root) {
            super(root);
            this.root = root;
            icon = root.findViewById(R.id.icon);
            interval = root.findViewById(R.id.interval);
            icon2 = root.findViewById(R.id.icon2);
            titleView = root.findViewById(R.id.title);
        }
    }

    private final Context context;
    private final List<DrawerItem> items;
    /**
     * Stored by reference, not copied, so changes to the caller's list show up the next time the
     * map row is bound.
     */
    private final List<GeoPoint> points;
    private final ItemClickListener listener;

    interface ItemClickListener {
        void onItemClicked(DrawerItem item);

        void onPointClicked(GeoPoint point);
    }

    NavigationAdapter(Context context, List<DrawerItem> items, List<GeoPoint> points, ItemClickListener clickListener) {
        this.context = context;
        // Copied, so the caller's list can change without affecting the adapter; replaceItems
        // edits only this copy.
        this.items = new ArrayList<>(items);
        this.points = points;
        listener = clickListener;
    }

    private void onTrackerClicked(DrawerItem item, View trackButton) {
        listener.onItemClicked(item);
    }

    private void onWorldMapItemClicked(DrawerItem item, View trackButton) {
        listener.onItemClicked(item);
    }

    private void onDrawerItemClicked(DrawerItem item, View view) {
        listener.onItemClicked(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The icon checks run before the title check, so a tracker or world map item stays type 1 or 4
     * even when its title is null.
     */
    @Override
    public int getItemViewType(int position) {
        DrawerItem item = items.get(position);
        if (item.iconRes == R.drawable.menu_geo_tracker)
            return 1;
        if (item.iconRes == R.drawable.worldmap) {
            return 4;
        }
        return item.title == null ? 2 : 3;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DrawerViewHolder vh = (DrawerViewHolder) holder;
        DrawerItem item = items.get(position);
        switch (holder.getItemViewType()) {
            case 2:
                vh.icon.setVisibility(View.GONE);
                vh.icon2.setVisibility(View.GONE);
                vh.titleView.setVisibility(View.GONE);
                // 2 dp converted to pixels, e.g. 6 px at a density of 3.
                int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                        context.getResources().getDisplayMetrics());
                vh.root.setPadding(pad, pad, pad, pad);
                break;
            case 1:
                vh.icon.setImageResource(item.iconRes);
                vh.icon.setVisibility(View.VISIBLE);

                vh.interval.setVisibility(View.VISIBLE);
                // The clock is sized from the drawable that was just set on icon, so this has to
                // follow setImageResource. For example, an intrinsic height of 48 gives (int) 76.8
                // = 76 px.
                vh.interval.setImageBitmap(ClockWidgetProvider.renderClock(context, (int) (vh.icon.getDrawable().getIntrinsicHeight() * 1.6f)));

                vh.root.setOnClickListener(v -> onTrackerClicked(item, v));
                break;
            case 4:
                Resources res = context.getResources();
                int width = DisplayUtils.dipToPx(res, 240);
                Bitmap source = BitmapFactory.decodeResource(res, R.drawable.worldmap);
                // Keeps the source's aspect ratio in integer arithmetic: a 1000x500 source with
                // width 720 gives height 720 * 500 / 1000 = 360.
                int height = source.getHeight() * width / source.getWidth();
                Bitmap bitmap0 = BitmapUtils.scaleBitmapToFit(source, width, height);
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawBitmap(bitmap0, 0, 0, null);

                // For width 720 the offset is 0.288 * 720 / 2 = 103.68 px. Points are drawn that
                // much higher, and the touch handler adds it back.
                final float offset = 0.288f * width / 2;
                MapProjection proj = new MapProjection(width);
                if (!points.isEmpty()) {
                    Paint paint = new Paint();
                    paint.setColor(Color.RED);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setStrokeWidth(DisplayUtils.dipToPxFloat(res, 4));
                    paint.setStrokeCap(Paint.Cap.ROUND);

                    // Coordinates are doubled and truncated, which snaps them to a half-pixel
                    // grid. A HashSet then drops points that PixelPoint's equality treats as the
                    // same, so each is drawn once.
                    Set<PixelPoint> array = new HashSet<>();
                    for (GeoPoint point : points) {
                        ProjectedPoint xy = proj.project(point.getLatitude(), point.getLongitude(), 0);
                        array.add(new PixelPoint((int) (xy.x * 2), (int) (xy.y * 2)));
                    }

                    float[] pts = new float[2 * array.size()];
                    int i = 0;
                    for (PixelPoint point : array) {
                        // Halving undoes the doubling: x = 10.3 becomes 20 and then 10.0, while x
                        // = 10.7 becomes 21 and then 10.5.
                        pts[i++] = point.x / 2.f;
                        pts[i++] = (point.y / 2.f) - offset;
                    }
                    canvas.drawPoints(pts, paint);
                }

                vh.icon.setImageBitmap(bitmap);
                vh.icon.setVisibility(View.VISIBLE);
                vh.root.setOnClickListener(v -> onWorldMapItemClicked(item, v));
                // Returning false leaves the event unconsumed, so the click listener above still
                // fires after the tapped point has been reported.
                vh.root.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // Adding the offset reverses the upward shift used when drawing, so a
                            // tap on a dot maps back near that dot's GeoPoint.
                            GeoPoint point = proj.unproject(event.getX(), event.getY() + offset, 0);
                            listener.onPointClicked(point);
                        }
                        return false;
                    }
                });
                break;
            default:
                vh.icon.setImageResource(item.iconRes);
                vh.icon.setVisibility(View.VISIBLE);
                vh.icon2.setImageResource(item.iconRes2);
                // An icon2 of 0 means no second icon, so its view is removed from the layout.
                if (item.iconRes2 == 0)
                    vh.icon2.setVisibility(View.GONE);
                else
                    vh.icon2.setVisibility(View.VISIBLE);
                vh.titleView.setText(item.title);
                vh.titleView.setVisibility(View.VISIBLE);
                vh.titleView.setTextColor(item.textColor);
                vh.root.setPadding(0, 0, 0, 0);
                vh.root.setOnClickListener(v -> onDrawerItemClicked(item, v));
        }
        // Runs for every view type, after the switch.
        vh.root.setBackgroundResource(item.backgroundRes);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_drawer_item_tracker, parent, false);
                break;
            case 4:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_drawer_item_worldmap, parent, false);
                TextView textView = view.findViewById(R.id.attribution);
                // The attribution is parsed from HTML so the link shows as the text "ODbL".
                textView.setText(Html.fromHtml("© OpenStreetMap, <a href=\"http://www.openstreetmap.org/copyright\">ODbL</a>"));
                break;
            default:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.navigation_drawer_item, parent, false);
        }
        return new DrawerViewHolder(view);
    }

    /**
     * Changes the contents in place; the list object built in the constructor is kept.
     */
    public void replaceItems(ArrayList<DrawerItem> newItems) {
        items.clear();
        items.addAll(newItems);
    }
}
