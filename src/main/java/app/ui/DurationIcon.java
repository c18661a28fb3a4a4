package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * A small dial that shows a duration: the filled sector is the share of an hour (green), of a day
 * (orange) or of a week (red, full beyond a week). E.g. 15 minutes fill a green quarter.
 */
public final class DurationIcon {

    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;
    private static final long WEEK = 7 * DAY;

    private DurationIcon() {
    }

    /**
     * The colour of the dial for a duration in milliseconds.
     */
    public static int colorFor(long duration) {
        if (duration < HOUR) {
            return Color.rgb(0x32, 0xcd, 0x32);
        }
        if (duration < DAY) {
            return Color.rgb(255, 165, 0);
        }
        return Color.RED;
    }

    /**
     * The filled share of the dial, 0 to 1.
     */
    public static float fractionOf(long duration) {
        long scale = duration < HOUR ? HOUR : duration < DAY ? DAY : WEEK;
        return Math.max(0f, Math.min(1f, (float) duration / scale));
    }

    /**
     * A square bitmap of the given size (pixels, at least 1).
     */
    public static Bitmap createBitmap(long duration, int size) {
        size = Math.max(1, size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float stroke = Math.max(1f, size / 12f);
        RectF oval = new RectF(stroke, stroke, size - stroke, size - stroke);
        int color = colorFor(duration);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        // Clockwise from twelve o'clock, like a clock hand.
        canvas.drawArc(oval, -90f, 360f * fractionOf(duration), true, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        canvas.drawOval(oval, paint);
        return bitmap;
    }
}
