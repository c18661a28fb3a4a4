// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart is not served here), written for
// this project's build and Robolectric runs.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * A bar chart view. onDraw draws the bars as rectangles scaled to the data, the left axis labels
 * and grid, the x axis labels and the bar labels of the data's value formatter. The description
 * and legend are not drawn; touch does nothing.
 */
public class BarChart extends View {
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    /**
     * The right axis is handed out for settings but is never measured, drawn or used for the value
     * range, whereas MPAndroidChart draws its right axis by default.
     */
    private final YAxis axisRight = new YAxis();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Transformer transformer = new Transformer(viewPortHandler);
    private final Paint barPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private ChartData<? extends IBarDataSet> data;
    private boolean drawValueAboveBar = true;
    private boolean touchEnabled = true;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
        invalidate();
    }

    public void setTouchEnabled(boolean enabled) {
        // Only the flag is stored and nothing reads it, so the view ignores gestures either way,
        // unlike MPAndroidChart, where an enabled chart pans, zooms and highlights bars on touch.
        touchEnabled = enabled;
    }

    public boolean isTouchEnabled() {
        return touchEnabled;
    }

    public void setData(ChartData<? extends IBarDataSet> data) {
        this.data = data;
        invalidate();
    }

    public ChartData<? extends IBarDataSet> getData() {
        return data;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) Utils.convertDpToPixel(50f);
        setMeasuredDimension(Math.max(getSuggestedMinimumWidth(), resolveSize(size, widthMeasureSpec)),
                Math.max(getSuggestedMinimumHeight(), resolveSize(size, heightMeasureSpec)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (data == null || data.getEntryCount() == 0) {
            textPaint.setColor(Color.rgb(247, 189, 51));
            textPaint.setTextSize(Utils.convertDpToPixel(12f));
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", width / 2f, height / 2f, textPaint);
            return;
        }

        // Value ranges: bars are centred on their x; the value axis starts at 0 or the set
        // minimum and leaves 10% room above the tallest bar.
        float barWidth = data instanceof BarData ? ((BarData) data).getBarWidth() : 0.85f;
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        for (IBarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        }
        float xChartMin = xMin - barWidth / 2f;
        float xChartMax = xMax + barWidth / 2f;
        float yChartMin = axisLeft.isAxisMinCustom() ? axisLeft.getAxisMinimum() : Math.min(0f, yMin);
        float yChartMax = Math.max(yMax, yChartMin);
        if (yChartMax == yChartMin) {
            yChartMax = yChartMin + 1f;
        }
        yChartMax += (yChartMax - yChartMin) * 0.1f;
        axisLeft.computeEntries(yChartMin, yChartMax);
        xAxis.computeEntries(xChartMin, xChartMax);

        // The content rectangle leaves room for the enabled axes' labels.
        float pad = Utils.convertDpToPixel(4f);
        float offsetLeft = pad, offsetTop = pad, offsetRight = pad, offsetBottom = pad;
        if (axisLeft.isEnabled() && axisLeft.isDrawLabelsEnabled()) {
            applyTextStyle(axisLeft);
            float widest = 0;
            for (int i = 0; i < axisLeft.entryCount; i++) {
                widest = Math.max(widest, textPaint.measureText(axisLeft.getFormattedLabel(i)));
            }
            offsetLeft += widest + axisLeft.getXOffset();
        }
        if (xAxis.isEnabled() && xAxis.isDrawLabelsEnabled()) {
            applyTextStyle(xAxis);
            float labelHeight = Utils.calcTextHeight(textPaint, "Q") + xAxis.getYOffset();
            if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
                offsetBottom += labelHeight;
            } else {
                offsetTop += labelHeight;
            }
        }
        viewPortHandler.setChartDimens(width, height);
        viewPortHandler.restrainViewPort(offsetLeft, offsetTop, offsetRight, offsetBottom);
        transformer.prepareMatrixValuePx(xChartMin, xChartMax - xChartMin, yChartMax - yChartMin, yChartMin);

        // Limit lines added to either axis are never drawn here, while MPAndroidChart renders
        // them.
        drawValueAxis(canvas);
        drawXAxis(canvas);

        ValueFormatter formatter = data.getValueFormatter();
        float base = Math.max(yChartMin, Math.min(yChartMax, 0f));
        float[] pts = new float[4];
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(Utils.convertDpToPixel(9f));
        textPaint.setTypeface(null);
        for (IBarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                pts[0] = e.getX() - barWidth / 2f;
                pts[1] = e.getY();
                pts[2] = e.getX() + barWidth / 2f;
                pts[3] = base;
                transformer.pointValuesToPixel(pts);
                RectF bar = new RectF(pts[0], Math.min(pts[1], pts[3]), pts[2], Math.max(pts[1], pts[3]));
                barPaint.setColor(set.getColor(i));
                canvas.drawRect(bar, barPaint);
                String label = formatter != null ? formatter.getBarLabel(e) : null;
                if (label != null && !label.isEmpty()) {
                    float textHeight = Utils.calcTextHeight(textPaint, label);
                    // Bar labels are always black and ignore any value text colour set on the data
                    // set, which MPAndroidChart uses for them.
                    textPaint.setColor(Color.BLACK);
                    float y = drawValueAboveBar ? bar.top - pad : bar.top + pad + textHeight;
                    canvas.drawText(label, bar.centerX(), y, textPaint);
                }
            }
        }
    }

    private void applyTextStyle(AxisBase axis) {
        textPaint.setTypeface(axis.getTypeface());
        textPaint.setTextSize(axis.getTextSize());
        textPaint.setColor(axis.getTextColor());
    }

    /** Left axis: grid lines and labels at its entries, and the axis line. */
    private void drawValueAxis(Canvas canvas) {
        if (!axisLeft.isEnabled()) {
            return;
        }
        float[] pts = new float[2];
        applyTextStyle(axisLeft);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        float textHeight = Utils.calcTextHeight(textPaint, "A");
        for (int i = 0; i < axisLeft.entryCount; i++) {
            pts[0] = 0;
            pts[1] = axisLeft.entries[i];
            transformer.pointValuesToPixel(pts);
            if (axisLeft.isDrawGridLinesEnabled()) {
                linePaint.setColor(axisLeft.getGridColor());
                linePaint.setStrokeWidth(axisLeft.getGridLineWidth());
                canvas.drawLine(viewPortHandler.contentLeft(), pts[1], viewPortHandler.contentRight(), pts[1], linePaint);
            }
            if (axisLeft.isDrawLabelsEnabled()) {
                canvas.drawText(axisLeft.getFormattedLabel(i),
                        viewPortHandler.contentLeft() - axisLeft.getXOffset(), pts[1] + textHeight / 2f, textPaint);
            }
        }
        if (axisLeft.isDrawAxisLineEnabled()) {
            linePaint.setColor(axisLeft.getAxisLineColor());
            linePaint.setStrokeWidth(axisLeft.getAxisLineWidth());
            canvas.drawLine(viewPortHandler.contentLeft(), viewPortHandler.contentTop(),
                    viewPortHandler.contentLeft(), viewPortHandler.contentBottom(), linePaint);
        }
    }

    /** X axis: optional grid lines, labels under (or over) the bars, and the axis line. */
    private void drawXAxis(Canvas canvas) {
        if (!xAxis.isEnabled()) {
            return;
        }
        boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float[] pts = new float[2];
        applyTextStyle(xAxis);
        textPaint.setTextAlign(Paint.Align.CENTER);
        float textHeight = Utils.calcTextHeight(textPaint, "Q");
        float labelY = bottom ? viewPortHandler.contentBottom() + xAxis.getYOffset() + textHeight
                : viewPortHandler.contentTop() - xAxis.getYOffset();
        for (int i = 0; i < xAxis.entryCount; i++) {
            pts[0] = xAxis.entries[i];
            pts[1] = 0;
            transformer.pointValuesToPixel(pts);
            if (xAxis.isDrawGridLinesEnabled()) {
                linePaint.setColor(xAxis.getGridColor());
                linePaint.setStrokeWidth(xAxis.getGridLineWidth());
                canvas.drawLine(pts[0], viewPortHandler.contentTop(), pts[0], viewPortHandler.contentBottom(), linePaint);
            }
            if (xAxis.isDrawLabelsEnabled()) {
                canvas.drawText(xAxis.getFormattedLabel(i), pts[0], labelY, textPaint);
            }
        }
        if (xAxis.isDrawAxisLineEnabled()) {
            float y = bottom ? viewPortHandler.contentBottom() : viewPortHandler.contentTop();
            linePaint.setColor(xAxis.getAxisLineColor());
            linePaint.setStrokeWidth(xAxis.getAxisLineWidth());
            canvas.drawLine(viewPortHandler.contentLeft(), y, viewPortHandler.contentRight(), y, linePaint);
        }
    }
}
