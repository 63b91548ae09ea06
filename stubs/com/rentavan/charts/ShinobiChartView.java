// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// the chart view. It draws each LineSeries as a line in its style's colour and width over the axes'
// displayed ranges (x from the point's x value, y from Data.getY() read at draw time; a NaN y breaks
// the line), the vertical line annotations, and each axis's ticks, gridlines and labels through
// TickMark. It draws on the UI thread and has no gestures.
package com.rentavan.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShinobiChartView extends View implements ShinobiChart {

    private final List<Series<?>> series = new ArrayList<Series<?>>();
    private final AnnotationsManager annotationsManager = new AnnotationsManager();
    private final Crosshair crosshair = new Crosshair();
    private ChartStyle style = new ChartStyle();
    private Axis<?, ?> xAxis;
    private Axis<?, ?> yAxis;
    private OnAxisRangeChangeListener rangeListener;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final Rect plotArea = new Rect();

    public ShinobiChartView(Context context) {
        super(context);
    }

    /** Nothing to start: drawing happens in onDraw. */
    public void onResume() {
    }

    /** Nothing to stop. */
    public void onPause() {
    }

    @Override
    public void setOnAxisRangeChangeListener(OnAxisRangeChangeListener listener) {
        rangeListener = listener;
    }

    void axisRangeChanged(Axis<?, ?> axis) {
        if (rangeListener != null) {
            rangeListener.onAxisRangeChange(axis);
        }
    }

    @Override
    public ChartStyle getStyle() {
        return style;
    }

    @Override
    public void setStyle(ChartStyle style) {
        this.style = style;
        invalidate();
    }

    @Override
    public Crosshair getCrosshair() {
        return crosshair;
    }

    @Override
    public List<Series<?>> getSeries() {
        return Collections.unmodifiableList(series);
    }

    @Override
    public void addSeries(Series<?> newSeries) {
        newSeries.chart = this;
        series.add(newSeries);
        invalidate();
    }

    @Override
    public void removeSeries(Series<?> oldSeries) {
        if (series.remove(oldSeries)) {
            oldSeries.chart = null;
        }
        invalidate();
    }

    @Override
    public Axis<?, ?> getXAxis() {
        return xAxis;
    }

    @Override
    public void setXAxis(Axis<?, ?> axis) {
        xAxis = attach(axis, true);
    }

    @Override
    public Axis<?, ?> getYAxis() {
        return yAxis;
    }

    @Override
    public void setYAxis(Axis<?, ?> axis) {
        yAxis = attach(axis, false);
    }

    private Axis<?, ?> attach(Axis<?, ?> axis, boolean horizontal) {
        axis.chart = this;
        axis.horizontal = horizontal;
        axis.density = getResources().getDisplayMetrics().density;
        invalidate();
        return axis;
    }

    @Override
    public AnnotationsManager getAnnotationsManager() {
        return annotationsManager;
    }

    @Override
    public void redrawChart() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        int pad = (int) (4 * density);
        canvas.drawColor(style.backgroundColor);
        fill(canvas, style.canvasBackgroundColor, getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        if (xAxis == null || yAxis == null || !hasSpan(xAxis.getCurrentDisplayedRange())
                || !hasSpan(yAxis.getCurrentDisplayedRange())) {
            return;
        }

        // Room for the Y labels on the left and the X labels below the plot area.
        paint.setTypeface(yAxis.getStyle().getTickStyle().getLabelTypeface());
        paint.setTextSize(DensityUtils.toPixels(density, yAxis.getStyle().getTickStyle().getLabelTextSize()));
        float yLabelWidth = paint.measureText(sampleLabel(yAxis));
        float yTextSize = paint.getTextSize();
        paint.setTextSize(DensityUtils.toPixels(density, xAxis.getStyle().getTickStyle().getLabelTextSize()));
        float xLabelWidth = paint.measureText(sampleLabel(xAxis));
        float xTextSize = paint.getTextSize();
        plotArea.set(getPaddingLeft() + pad * 3 + (int) yLabelWidth, getPaddingTop() + pad + (int) (yTextSize / 2),
                getWidth() - getPaddingRight() - pad - (int) (xLabelWidth / 2),
                getHeight() - getPaddingBottom() - pad * 3 - (int) xTextSize);
        if (plotArea.width() <= 0 || plotArea.height() <= 0) {
            return;
        }
        fill(canvas, style.plotAreaBackgroundColor, plotArea.left, plotArea.top, plotArea.right, plotArea.bottom);

        xAxis.tickLayout = new TickLayout(true, plotArea, pad, plotArea.bottom + pad * 2 + (int) (xTextSize / 2));
        yAxis.tickLayout = new TickLayout(false, plotArea, pad, plotArea.left - pad * 2 - (int) (yLabelWidth / 2));
        drawTicks(canvas, xAxis, plotArea.left, plotArea.right, density);
        drawTicks(canvas, yAxis, plotArea.bottom, plotArea.top, density);

        canvas.save();
        canvas.clipRect(plotArea);
        paint.setStyle(Paint.Style.FILL);
        for (Annotation annotation : annotationsManager.annotations) {
            if (annotation.xAxis == xAxis) {
                float x = xPixel(xAxis.toInternal(annotation.xValue));
                float halfWidth = DensityUtils.toPixels(density, annotation.width) / 2;
                paint.setColor(annotation.style.backgroundColor);
                canvas.drawRect(x - halfWidth, plotArea.top, x + halfWidth, plotArea.bottom, paint);
            }
        }
        for (Series<?> one : series) {
            if (one instanceof LineSeries && one.dataAdapter != null) {
                drawLine(canvas, (LineSeries) one, density);
            }
        }
        canvas.restore();

        paint.setStrokeWidth(density);
        paint.setColor(yAxis.getStyle().getTickStyle().lineColor);
        canvas.drawLine(plotArea.left, plotArea.top, plotArea.left, plotArea.bottom, paint);
        paint.setColor(xAxis.getStyle().getTickStyle().lineColor);
        canvas.drawLine(plotArea.left, plotArea.bottom, plotArea.right, plotArea.bottom, paint);
    }

    private static boolean hasSpan(Range<?> range) {
        return range.maximum - range.minimum > 0;
    }

    private void fill(Canvas canvas, int color, float left, float top, float right, float bottom) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawRect(left, top, right, bottom, paint);
    }

    /** The longer label of the displayed range's ends, unless the axis expects a longer one. */
    private static String sampleLabel(Axis<?, ?> axis) {
        String first = axis.formatLabel(axis.displayRange.minimum);
        String last = axis.formatLabel(axis.displayRange.maximum);
        axis.sampleLabel = first.length() > last.length() ? first : last;
        return axis.sampleLabelOverride != null ? axis.sampleLabelOverride : axis.sampleLabel;
    }

    private void drawTicks(Canvas canvas, Axis<?, ?> axis, float pixelStart, float pixelEnd, float density) {
        TickStyle tickStyle = axis.getStyle().getTickStyle();
        GridlineStyle gridlineStyle = axis.getStyle().getGridlineStyle();
        double step = axis.majorTickStep();
        TickBandPositioner positioner = new TickBandPositioner(axis, step);
        drawTicks(canvas, axis, step, true, gridlineStyle.gridlinesShown,
                renderStyle(tickStyle, gridlineStyle.lineColor, pixelStart, pixelEnd, density), positioner);
        if (tickStyle.minorTicksShown) {
            drawTicks(canvas, axis, axis.minorTickStep(), false, true,
                    renderStyle(tickStyle, tickStyle.lineColor, pixelStart, pixelEnd, density), positioner);
        }
    }

    /** Ticks at the multiples of step inside the displayed range; none if that would be over 200. */
    private static void drawTicks(Canvas canvas, Axis<?, ?> axis, double step, boolean major, boolean lineShown,
                                  Axis.TickRenderStyle renderStyle, TickBandPositioner positioner) {
        double min = axis.displayRange.minimum;
        double max = axis.displayRange.maximum;
        if (!(step > 0) || (max - min) / step > 200) {
            return;
        }
        for (double value = Math.ceil(min / step) * step; value <= max; value += step) {
            TickMark tick = new TickMark(axis);
            tick.value = value;
            tick.major = major;
            tick.labelShown = major;
            tick.lineShown = lineShown;
            tick.drawTick(canvas, positioner, 0, renderStyle);
        }
    }

    private static Axis.TickRenderStyle renderStyle(TickStyle tickStyle, int lineColor, float pixelStart,
                                                    float pixelEnd, float density) {
        Axis.TickRenderStyle renderStyle = new Axis.TickRenderStyle();
        renderStyle.pixelStart = pixelStart;
        renderStyle.pixelEnd = pixelEnd;
        renderStyle.lineColor = lineColor;
        renderStyle.labelColor = tickStyle.labelColor;
        renderStyle.labelTypeface = tickStyle.getLabelTypeface();
        renderStyle.labelTextSize = DensityUtils.toPixels(density, tickStyle.getLabelTextSize());
        renderStyle.tickWidth = 1f;
        renderStyle.tickColor = tickStyle.lineColor;
        renderStyle.tickMarksShown = tickStyle.majorTicksShown;
        return renderStyle;
    }

    private void drawLine(Canvas canvas, LineSeries line, float density) {
        LineSeriesStyle lineStyle = line.style != null ? line.style : new LineSeriesStyle();
        DataAdapter<?, ?> adapter = line.dataAdapter;
        path.reset();
        boolean penDown = false;
        for (int i = 0; i < adapter.size(); i++) {
            Data<?, ?> point = adapter.get(i);
            double y = yAxis.toInternal(point.getY());
            if (Double.isNaN(y) || Double.isInfinite(y)) {
                penDown = false;
                continue;
            }
            float px = plotArea.left + (xPixel(xAxis.toInternal(point.getX())) - plotArea.left) * line.scaleX;
            float py = plotArea.bottom - (plotArea.bottom - (float) yAxis.valueToPixel(y, plotArea.bottom, plotArea.top))
                    * line.scaleY;
            if (penDown) {
                path.lineTo(px, py);
            } else {
                path.moveTo(px, py);
                penDown = true;
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(lineStyle.lineColor.value);
        paint.setStrokeWidth(DensityUtils.toPixels(density, lineStyle.lineWidth.value));
        canvas.drawPath(path, paint);
    }

    private float xPixel(double x) {
        return (float) xAxis.valueToPixel(x, plotArea.left, plotArea.right);
    }
}
