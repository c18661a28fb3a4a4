/*
 * Renders the logging update interval as a digital-style "minutes:seconds" image, coloured by
 * logging state, and installs it into every home-screen widget of the concrete subclass. A tap on
 * the image opens the activity class the subclass passes in. An "UPDATE" broadcast makes onReceive
 * look up this provider's widget ids and rerun onUpdate. onUpdate calls renderClock once per
 * widget. renderClock builds four text bitmaps with drawText2, then places them and a scaled logo
 * on one canvas.
 */
package app.track;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.widget.RemoteViews;

import app.bitmap.BitmapUtils;

public abstract class ClockWidgetProvider extends AppWidgetProvider {


    /**
     * Activity launched by the pending intent when the clock image is tapped.
     */
    final Class<? extends Activity> activityClass;

    protected ClockWidgetProvider(Class<? extends Activity> activityClass) {
        this.activityClass = activityClass;
    }

    /**
     * Example: an interval of 125 s gives min 2 and sec 5, drawn as "2" and ":05". Digit text is
     * 3*(height/4) with integer division, so height 110 gives 81 px digits and 27 px unit labels.
     */
    public static Bitmap renderClock(Context context, int height) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int interval = GeoPrefs.getUpdateInterval(prefs);
        int min = interval / 60;
        int sec = interval % 60;
        Resources resources = context.getResources();
        int color;
        // Colour rule: red when logging is enabled and active, gray when enabled but inactive,
        // dark gray when logging is off.
        if (GeoPrefs.isGeoLogging(prefs)) {
            if (GeoPrefs.isGeoLoggingActive(prefs))
                color = Color.argb(0xff, 0xee, 0, 0);
            else
                color = Color.GRAY;
        } else
            color = Color.DKGRAY;
        Bitmap minutesBitmap = drawText2(context, Integer.toString(min), 3 * (height / 4), color);
        Bitmap colonBmp = drawText2(context, ":" + String.format("%02d", sec), 3 * (height / 4), color);
        Bitmap minUnit = drawText2(context, "min", height / 4, Color.WHITE);
        Bitmap secUnit = drawText2(context, "sec", height / 4, Color.WHITE);
        // Width is two columns, each as wide as its wider member: minutes over "min", seconds over
        // "sec". Height is one digit row plus one unit row. drawText2's height depends only on
        // font metrics, so both columns' rows line up.
        int colonWidth = Math.max(minutesBitmap.getWidth(), minUnit.getWidth()) + Math.max(colonBmp.getWidth(), secUnit.getWidth());
        int unitHeight = minUnit.getHeight() + minutesBitmap.getHeight();
        Bitmap bitmap1 = Bitmap.createBitmap(colonWidth, unitHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas1 = new Canvas(bitmap1);
        Bitmap logo = BitmapFactory.decodeResource(resources, DrawableIds.logo);
        // Logo is shrunk to fit a square as tall as the unit labels, so it fits in the bottom row.
        logo = BitmapUtils.scaleBitmapToFit(logo, minUnit.getHeight(), minUnit.getHeight());

        // Logo is centred horizontally in the bottom row, between the "min" and "sec" labels.
        canvas1.drawBitmap(logo, colonWidth / 2 - logo.getWidth() / 2, unitHeight - logo.getHeight(), null);
        // Minutes are right-aligned against the seconds column so they sit just left of the colon,
        // resting on the unit row.
        canvas1.drawBitmap(minutesBitmap, colonWidth - Math.max(colonBmp.getWidth(), secUnit.getWidth()) - minutesBitmap.getWidth(), unitHeight - minUnit.getHeight() - minutesBitmap.getHeight(), null);
        canvas1.drawBitmap(minUnit, 0, unitHeight - minUnit.getHeight(), null);
        // Seconds text is right-aligned to the full width, directly above "sec".
        canvas1.drawBitmap(colonBmp, colonWidth - colonBmp.getWidth(), unitHeight - secUnit.getHeight() - colonBmp.getHeight(), null);
        canvas1.drawBitmap(secUnit, colonWidth - secUnit.getWidth(), unitHeight - secUnit.getHeight(), null);
        return bitmap1;
    }

    /**
     * Produces a bitmap exactly the size of the text: the width is the measured advance rounded to
     * nearest, and the height is ascent plus descent. The font asset is loaded again on every
     * call.
     */
    private static Bitmap drawText2(Context context, String text, float textSize, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.LEFT);
        AssetManager am = context.getAssets();
        Typeface tf = Typeface.createFromAsset(am, "digital-7.ttf");
        paint.setTypeface(tf);
        paint.setStyle(Paint.Style.FILL);
        paint.setShadowLayer(10f, 0f, 0f, Color.BLACK);
        // ascent() is negative, so negating it puts the baseline low enough that the tallest
        // glyphs start at y 0.
        float baseline = -paint.ascent();
        int width = (int) (paint.measureText(text) + 0.5f);
        int height = (int) (Math.abs(paint.ascent()) + Math.abs(paint.descent()) + 0.5f);
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawText(text, 0, baseline, paint);
        return image;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // getClass() makes each concrete subclass refresh only its own widgets. super.onReceive
        // still runs, so the standard widget broadcasts are handled too.
        if ("UPDATE".equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName widget = new ComponentName(context, getClass());
            int[] widgetIds = appWidgetManager.getAppWidgetIds(widget);
            onUpdate(context, appWidgetManager, widgetIds);
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int N = appWidgetIds.length;
        for (int j = 0; j < N; j++) {
            RemoteViews views = new RemoteViews(context.getPackageName(), ResLayout.clockWidget);
            // 110 dp is converted to pixels for the current display, so the clock keeps the same
            // physical size on every density.
            Bitmap clock = renderClock(context, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, context.getResources().getDisplayMetrics()));
            views.setImageViewBitmap(ResIds.clockImage, clock);
            Intent mapIntent = new Intent(context, activityClass);
            // Immutable pending intent with request code 0 that simply starts activityClass.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mapIntent, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(ResIds.clockImage, pendingIntent);
            // Tell the widget manager
            appWidgetManager.updateAppWidget(appWidgetIds[j], views);
        }
    }
}
