// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart is not served here), written for
// this project's build and Robolectric runs.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Base of an x-axis renderer: the paints, clip rectangles and buffers a subclass draws with, the
 * label values (computeAxisValues) and the grid drawn through generateLinePath.
 */
public abstract class AxisRenderer {
    protected final ViewPortHandler viewPortHandler;
    protected final Transformer transformer;
    protected final XAxis axis;
    /** The same axis, seen as its common settings. */
    protected final AxisBase axisSettings;

    protected final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint gridPaint = new Paint();
    protected final Paint axisLinePaint = new Paint();
    protected final Paint limitLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final RectF tmpGridRect = new RectF();
    protected final RectF gridClipRect = new RectF();
    protected final RectF limitClipRect = new RectF();
    protected float[] gridBuffer = new float[2];

    public AxisRenderer(ViewPortHandler viewPortHandler, XAxis axis, Transformer trans) {
        this.viewPortHandler = viewPortHandler;
        this.transformer = trans;
        this.axis = axis;
        this.axisSettings = axis;
        gridPaint.setColor(Color.GRAY);
        gridPaint.setStyle(Paint.Style.STROKE);
        axisLinePaint.setColor(Color.BLACK);
        axisLinePaint.setStyle(Paint.Style.STROKE);
        limitLinePaint.setStyle(Paint.Style.STROKE);
    }

    /** Works out the label values for the value range min..max. */
    public void computeAxis(float min, float max, boolean inverted) {
        computeAxisValues(min, max);
    }

    protected void computeAxisValues(float min, float max) {
        axis.computeEntries(min, max);
    }

    public RectF getGridClipRect() {
        gridClipRect.set(viewPortHandler.contentRect());
        return gridClipRect;
    }

    /** Pixel positions of the labels as x,y pairs. */
    protected abstract float[] computeLabelPositions();

    /** Adds the grid line of label i to p. */
    protected abstract Path generateLinePath(Path p, int i, float[] positions);

    protected abstract void drawLabels(Canvas c, float pos, float[] positions, float offset);

    /** One grid line per label, clipped to getGridClipRect(). */
    protected void drawGridLines(Canvas c) {
        if (!axis.isEnabled() || !axis.isDrawGridLinesEnabled()) {
            return;
        }
        int save = c.save();
        c.clipRect(getGridClipRect());
        float[] positions = computeLabelPositions();
        gridPaint.setColor(axis.getGridColor());
        gridPaint.setStrokeWidth(axis.getGridLineWidth());
        Path path = new Path();
        for (int i = 0; i < positions.length; i += 2) {
            c.drawPath(generateLinePath(path, i, positions), gridPaint);
            path.reset();
        }
        c.restoreToCount(save);
    }

    public abstract void drawAxisLabels(Canvas c);

    public abstract void drawAxisLine(Canvas c);

    public abstract void drawLimitLines(Canvas c);
}
