/*
 * Draws the horizontal axis of a chart on an Android Canvas by overriding the charting library's
 * AxisRenderer: the visible value range, label positions and text, a zero line, the axis line and
 * vertical limit lines. computeLabelPositions fills the inherited gridBuffer with entry values and
 * converts them in place to pixels, and drawAxisLabels hands that array to drawLabels, which reads
 * the x of entry i at index i*2. Paths, the point array and paints are reused fields reset or
 * reconfigured on each call, and every clip is wrapped in save and restoreToCount.
 */
package chart.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.renderer.AxisRenderer;
import com.github.mikephil.charting.utils.PointD;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

public class XAxisRenderer extends AxisRenderer {

    protected Path gridPath = new Path();
    protected Path limitLinePath = new Path();
    protected float[] limitLinePoints = new float[4];
    public XAxisRenderer(ViewPortHandler viewPortHandler, XAxis axis, Transformer trans) {
        super(viewPortHandler, axis, trans);
        limitLinePaint.setTextAlign(Paint.Align.LEFT);

    }

    @Override
    public void computeAxis(float xMin, float xMax, boolean inverted) {
        // Only when zoomed in more than tenfold horizontally is the range taken from the screen
        // rather than the arguments: the values under the content area's left and right edges
        // become xMin and xMax, swapped when inverted.
        if(viewPortHandler.getScaleX() > 10 && !viewPortHandler.isFullyZoomedOut()){
            PointD p1 = transformer.getValuesByTouchPoint(viewPortHandler.contentLeft(), viewPortHandler.contentTop());
            PointD p2 = transformer.getValuesByTouchPoint(viewPortHandler.contentRight(), viewPortHandler.contentTop());
            if (! inverted){
                xMin = (float) p1.x;
                xMax = (float) p2.x;

            }else {
                xMin = (float) p2.x;
                xMax = (float) p1.x;
            }
            PointD.recycleInstance(p1);
            PointD.recycleInstance(p2);
        }
        computeAxisValues(xMin,xMax);

    }

    @Override
    protected void drawLabels(Canvas c, float pos, float[] positions, float offset) {
        labelPaint.setTypeface(axis.getTypeface());
        labelPaint.setTextSize(axis.getTextSize());
        labelPaint.setColor(axis.getTextColor());

        // Dropping the first or last label just narrows the index range; for entryCount 5 with
        // both disabled, i runs from 1 to 3.
        final int from = axis.isDrawFirstLabelEnabled() ? 0 : 1;
        final int to = axis.isDrawLastLabelEnabled() ? axis.entryCount
                : (axis.entryCount - 1);

        for (int i = from; i < to; i++) {
            // Every label shares the baseline pos, shifted up by offset, which drawAxisLabels
            // passes in as the axis y offset.
            c.drawText(axis.getFormattedLabel(i), positions[i * 2] ,pos- offset  ,labelPaint);
        }
    }
    @Override
    protected void drawGridLines(Canvas c) {

            // This draws no per-entry lines, only one vertical line one pixel left of the pixel
            // for value 0, in the zero-line colour and width.
            int clipRestoreCount = c.save();
            tmpGridRect.set(viewPortHandler.contentRect());
            // Widening the clip horizontally by the line width keeps a zero line at the content
            // edge from being cut in half.
            tmpGridRect.inset(-axis.getZeroLineWidth(),0f);
            c.clipRect(tmpGridRect);

            PointD position = transformer.getPixelForValues(0.0f, 0.0f);

            gridPaint.setColor(axis.getZeroLineColor());
            gridPaint.setStrokeWidth(axis.getZeroLineWidth());

            Path gridLinePath = gridPath;
            gridLinePath.reset();

            gridLinePath.moveTo((float) position.x-1, viewPortHandler.contentTop());
            gridLinePath.lineTo((float) position.x-1, viewPortHandler.contentBottom());

            c.drawPath(gridPath, gridPaint);

            c.restoreToCount(clipRestoreCount);
    }
    @Override
    public RectF getGridClipRect() {
        // Widening by the grid line width on both sides keeps lines at the left and right edges
        // fully visible; the same gridClipRect object is returned each time.
        gridClipRect.set(viewPortHandler.contentRect());
        gridClipRect.inset(-axisSettings.getGridLineWidth(), 0.f);
        return gridClipRect;
    }

    @Override
    protected float[] computeLabelPositions() {
        // The buffer is reallocated only when the entry count changes; otherwise the previous
        // array is overwritten.
        if(gridBuffer.length != axis.entryCount*2){
            gridBuffer = new float[axis.entryCount *2];
        }
        float[] positions = gridBuffer;
        // Only even slots get values, e.g. entries [0, 5, 10] fill indices 0, 2 and 4; the odd y
        // slots keep what they held, and pointValuesToPixel then turns the pairs into pixels in
        // place.
        for (int i = 0; i < positions.length; i += 2) {
            positions[i] = axis.entries[i / 2];
        }
        transformer.pointValuesToPixel(positions);
        return positions;
    }

    @Override
    protected Path generateLinePath(Path p, int i, float[] positions) {
        p.moveTo(positions[i],
                viewPortHandler.contentTop());
        p.lineTo(positions[i],
                viewPortHandler.contentBottom());
        return p;
    }

    @Override
    public void drawAxisLabels(Canvas canvas) {

        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled())
            return;

        float[] positions = computeLabelPositions();

        labelPaint.setTypeface(axis.getTypeface());
        labelPaint.setTextSize(axis.getTextSize());
        labelPaint.setColor(axis.getTextColor());
        labelPaint.setTextAlign(Paint.Align.CENTER);

        float yOffset = Utils.convertDpToPixel(2.5f); // offset for the labels

        // The height of "Q" serves as the label height, so labels below the chart have their
        // baseline a full text height under the content bottom.
        float xtextHeight = Utils.calcTextHeight(labelPaint, "Q");
        XAxis.LabelPosition position = axis.getLabelPosition();
        XAxis.LabelPlacement placement = axis.getLabelPlacement();
        float yPos = 0f;

        // With LEFT the baseline sits yOffset above the content top, so labels are drawn above the
        // chart; otherwise it sits text height plus yOffset below the content bottom.
        if (position == XAxis.LabelPosition.LEFT) {
            if (placement == XAxis.LabelPlacement.OUTSIDE_CHART)
                yPos = viewPortHandler.contentTop();
            else
                yPos = viewPortHandler.contentTop();

            yPos -= yOffset;

        } else {
            if (placement == XAxis.LabelPlacement.OUTSIDE_CHART)
                yPos = viewPortHandler.contentBottom();
            else
                yPos = viewPortHandler.contentBottom();

            yPos += xtextHeight + yOffset;
        }

        drawLabels(canvas, yPos, positions, axis.getYOffset());
    }

    @Override
    public void drawAxisLine(Canvas c) {
        if(!(axis.isEnabled() && axis.isDrawAxisLineEnabled())){
            return;
        }
        axisLinePaint.setColor(axis.getAxisLineColor());
        axisLinePaint.setStrokeWidth(axis.getAxisLineWidth());

        if(axis.getLabelPosition() == XAxis.LabelPosition.LEFT){
            c.drawLine(viewPortHandler.contentLeft(),viewPortHandler.contentTop(),viewPortHandler.contentRight(),viewPortHandler.contentTop(),axisLinePaint);
        }else {
            c.drawLine(viewPortHandler.contentLeft(),viewPortHandler.contentBottom(),viewPortHandler.contentRight(),viewPortHandler.contentBottom(),axisLinePaint);
        }
    }

    @Override
    public void drawLimitLines(Canvas canvas) {
        List<LimitLine> limitLines = axis.getLimitLines();
        if(limitLines == null || limitLines.size() <= 0){
            return;
        }
        float[] position = limitLinePoints;
        position[0] = 0;
        position[1] = 0;
        position[2] = 0;
        position[3] = 0;

        final Path limitLinePath = this.limitLinePath;
        limitLinePath.reset();
        for (int i=0;i<limitLines.size();i++){
            LimitLine limitLine = limitLines.get(i);
            if(!limitLine.isEnabled()){
                continue;
            }
            int clipRestoreCount = canvas.save();
            limitClipRect.set(viewPortHandler.contentRect());
            limitClipRect.inset(-limitLine.getLineWidth(), 0.f);
            canvas.clipRect(limitClipRect);

            // Both points get the limit as x, so the line is vertical; the y slots are overwritten
            // with content top and bottom afterwards, so only the converted x is used.
            position[0] = limitLine.getLimit();
            position[2] = limitLine.getLimit();
            transformer.pointValuesToPixel(position);

            position[1] = viewPortHandler.contentTop();
            position[3] = viewPortHandler.contentBottom();
            limitLinePath.moveTo(position[0],position[1]);
            limitLinePath.lineTo(position[2],position[3]);

            // These paint settings are applied again for every limit line because the label
            // drawing below changes the style, path effect, colour and stroke width.
            limitLinePaint.setStyle(Paint.Style.STROKE);
            limitLinePaint.setColor(limitLine.getLineColor());
            limitLinePaint.setPathEffect(limitLine.getDashPathEffect());
            limitLinePaint.setStrokeWidth(limitLine.getLineWidth());
            canvas.drawPath(limitLinePath,limitLinePaint);
            // Resetting right after drawing keeps the path to one line instead of accumulating
            // earlier limit lines.
            limitLinePath.reset();
            String label = limitLine.getLabel();

            // draw the label if the limit line has one
            if (label != null && !label.equals("")) {

                limitLinePaint.setStyle(limitLine.getTextStyle());
                limitLinePaint.setPathEffect(null);
                limitLinePaint.setColor(limitLine.getTextColor());
                limitLinePaint.setTypeface(limitLine.getTypeface());
                limitLinePaint.setStrokeWidth(0.5f);
                limitLinePaint.setTextSize(limitLine.getTextSize());

                // Labels sit a horizontal gap of line width plus the label's x offset away from
                // the line, and 2 dp plus its y offset away from the content edge.
                float xOffset = limitLine.getLineWidth() + limitLine.getXOffset();
                float yOffset = Utils.convertDpToPixel(2.f) + limitLine.getYOffset();

                final LimitLine.LimitLabelPosition labelPosition = limitLine.getLabelPosition();

                // Top labels add their text height so the baseline lands below the content top;
                // right positions are left-aligned to the right of the line, left positions
                // right-aligned to its left, and any other position takes the last branch.
                if (labelPosition == LimitLine.LimitLabelPosition.RIGHT_TOP) {

                    final float labelLineHeight = Utils.calcTextHeight(limitLinePaint, label);
                    limitLinePaint.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText(label, position[0] + xOffset, viewPortHandler.contentTop() + yOffset + labelLineHeight, limitLinePaint);

                } else if (labelPosition == LimitLine.LimitLabelPosition.RIGHT_BOTTOM) {

                    limitLinePaint.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText(label, position[0] + xOffset, (viewPortHandler.contentBottom()) - yOffset, limitLinePaint);

                } else if (labelPosition == LimitLine.LimitLabelPosition.LEFT_TOP) {

                    limitLinePaint.setTextAlign(Paint.Align.RIGHT);
                    final float labelLineHeight = Utils.calcTextHeight(limitLinePaint, label);
                    canvas.drawText(label, position[0] - xOffset, viewPortHandler.contentTop() + yOffset + labelLineHeight, limitLinePaint);

                } else {

                    limitLinePaint.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText(label, position[0] - xOffset, (viewPortHandler.contentBottom()) - yOffset, limitLinePaint);

                }
            }
            // Restoring each time undoes this line's clip before the next line sets its own.
            canvas.restoreToCount(clipRestoreCount);

        }

    }
}
