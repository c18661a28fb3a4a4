/*
 * Overlay that draws a compass strip: a tick and a label every 10 degrees of bearing. Each label
 * is placed horizontally by the CameraProjection and vertically on its horizon line, with the
 * whole strip rotated by the roll offset. Nothing is drawn until setProjection supplies a
 * projection, and each call redraws.
 */
package eu.brisario.photomap.ar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class ARCompassView extends View {

    private volatile CameraProjection projection = null;
    private final Paint labelPaint = new Paint();
    private final Paint borderPaint = new Paint();
    private final Paint textPaint = new Paint();
    private float textSize;

    public ARCompassView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        initPaints();
    }

    /**
     * Draws a 10 px wide, 40 px tall bar hanging below y, first filled and then outlined. The text
     * baseline sits 60 px plus the text size below y, filled in red and then traced in white.
     */
    private void drawLabel(final Canvas canvas, final float x, final float y, final String text) {
        canvas.drawRect(x - 5, y, x + 5, y + 40, labelPaint);
        canvas.drawRect(x - 5, y, x + 5, y + 40, borderPaint);

        canvas.drawText(text, x, y + 60 + textSize, labelPaint);
        canvas.drawText(text, x, y + 60 + textSize, textPaint);
    }

    private void initPaints() {
        labelPaint.setColor(0xffff0000);
        labelPaint.setAlpha(200);
        labelPaint.setStrokeWidth(10);
        labelPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        labelPaint.setTextAlign(Paint.Align.CENTER);

        borderPaint.setColor(0xffffffff);
        borderPaint.setAlpha(200);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2);

        textPaint.setColor(0xffffffff);
        textPaint.setAlpha(200);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setStrokeWidth(2);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        if (projection == null) {
            return;
        }

        int viewWidth = canvas.getWidth();
        int viewHeight = canvas.getHeight();

        // The text is 8% of the shorter side, for example 86.4 px on a 1080 px wide view, and is
        // recomputed on every draw.
        textSize = Math.min(viewWidth, viewHeight) * 0.08f;

        labelPaint.setTextSize(textSize);
        textPaint.setTextSize(textSize);

        final float centerY = projection.toScreenY(viewHeight);

        float rollOffset = projection.getRollOffset();
        canvas.rotate(rollOffset, viewWidth / 2.0f, centerY);

        // Steps from -180 to 170, so 36 labels. Negative bearings are shown on the 0 to 360 scale,
        // so -10 reads "350°". The four cardinal bearings get letters, and -180 stands for south,
        // with 180 itself never drawn.
        for (int bearing = (int)-180; bearing < (int)180; bearing += 10) {
            String label;
            switch (bearing) {
                case -90:
                    label = "W";
                    break;
                case 0:
                    label = "N";
                    break;
                case 90:
                    label = "E";
                    break;
                case -180:
                    label = "S";
                    break;
                default:
                    label = bearing < 0 ? (Integer.toString(bearing + 360)) + "°" : Integer.toString(bearing) + "°";
                    break;
            }
            final float screenX = projection.toScreenX(viewWidth, bearing);
            drawLabel(canvas, screenX, centerY, label);
        }

    }

    public void setProjection(CameraProjection projection) {
        this.projection = projection;
        invalidate();
    }
}
