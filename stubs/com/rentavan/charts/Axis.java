// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// an axis with a default, a displayed and a data range, tick frequencies and a style. The displayed
// range is the one last requested, else the default range, else the data range; a new default range
// moves it. Gestures are left out of this stand-in.
package com.rentavan.charts;

import android.graphics.PathEffect;
import android.graphics.Typeface;

public abstract class Axis<T extends Comparable<T>, U> {

    public enum DoubleTapBehavior {
        RESET_TO_DEFAULT_RANGE,
        ZOOM_IN
    }

    /** How ShinobiChartView asks a TickMark to draw one tick. */
    static class TickRenderStyle {
        float pixelStart;
        float pixelEnd;
        int lineColor;
        int labelColor;
        int labelShadowColor;
        Typeface labelTypeface;
        float labelTextSize;
        float tickWidth;
        int tickColor;
        boolean dashEnabled;
        PathEffect dashEffect;
        int bandColor;
        int highlightBandColor;
        boolean bandsShown;
        boolean tickMarksShown;
        TickMark.Orientation labelOrientation = TickMark.Orientation.HORIZONTAL;
    }

    // Read by TickMark while the chart draws.
    Range<T> displayRange;
    Range<T> dataRange;
    final TickMarkDrawer tickMarkDrawer = new TickMarkDrawer();
    TickLayout tickLayout;
    float density = 1f;
    String sampleLabel;
    String sampleLabelOverride;

    /** Set by the chart this axis is put on. */
    ShinobiChartView chart;
    boolean horizontal;

    private final AxisStyle style = new AxisStyle();
    private Range<T> defaultRange;
    private Range<T> requestedRange;
    private U majorTickFrequency;
    private U minorTickFrequency;

    public AxisStyle getStyle() {
        return style;
    }

    /** Does nothing: this stand-in has no gestures. */
    public void enableGesturePanning(boolean enable) {
    }

    /** Does nothing: this stand-in has no gestures. */
    public void enableGestureZooming(boolean enable) {
    }

    /** Does nothing: this stand-in has no gestures. */
    public void setDoubleTapBehavior(DoubleTapBehavior behavior) {
    }

    public Range<T> getDefaultRange() {
        return defaultRange;
    }

    public void setDefaultRange(Range<T> range) {
        defaultRange = range;
        requestedRange = null;
        displayedRangeSet();
    }

    public void requestCurrentDisplayedRange(T minimum, T maximum, boolean animate, boolean bounceAtLimits) {
        requestedRange = createRange(toInternal(minimum), toInternal(maximum));
        displayedRangeSet();
    }

    public Range<T> getCurrentDisplayedRange() {
        displayRange = requestedRange != null ? requestedRange
                : defaultRange != null ? defaultRange : getDataRange();
        return displayRange;
    }

    /** The range of the chart's points along this axis; never null, even without points. */
    public Range<T> getDataRange() {
        NumberRange range = new NumberRange(Double.NaN, Double.NaN);
        if (chart != null) {
            for (Series<?> series : chart.getSeries()) {
                if (series instanceof CartesianSeries) {
                    range.extend(((CartesianSeries<?>) series).getDataRange(this));
                }
            }
        }
        dataRange = createRange(range.minimum, range.maximum);
        return dataRange;
    }

    /** The chart's listener hears of a displayed range only when it differs from the last one. */
    private void displayedRangeSet() {
        Range<T> before = displayRange;
        if (!getCurrentDisplayedRange().equals(before) && chart != null) {
            chart.axisRangeChanged(this);
        }
    }

    public U getMajorTickFrequency() {
        return majorTickFrequency;
    }

    public void setMajorTickFrequency(U frequency) {
        majorTickFrequency = frequency;
    }

    public void setMinorTickFrequency(U frequency) {
        minorTickFrequency = frequency;
    }

    protected void setExpectedLongestLabel(String label) {
        sampleLabelOverride = label;
    }

    /** Major tick step in internal units; without a set frequency, a power of ten giving 4-40 ticks. */
    double majorTickStep() {
        if (majorTickFrequency != null) {
            return frequencyToInternal(majorTickFrequency);
        }
        return displayRange == null ? Double.NaN
                : Math.pow(10, Math.floor(Math.log10((displayRange.maximum - displayRange.minimum) / 4)));
    }

    /** Minor tick step in internal units; NaN when none is set. */
    double minorTickStep() {
        return minorTickFrequency == null ? Double.NaN : frequencyToInternal(minorTickFrequency);
    }

    double valueToPixel(double value, float pixelStart, float pixelEnd) {
        return pixelStart + (value - displayRange.minimum) / (displayRange.maximum - displayRange.minimum)
                * (pixelEnd - pixelStart);
    }

    static boolean isBlankLabel(String label) {
        return label == null || label.trim().length() == 0;
    }

    boolean isHorizontal() {
        return horizontal;
    }

    abstract String formatLabel(double value);

    abstract Object transformInternalValueToUser(double value);

    /** A user value (or null) as an internal double; NaN for null. */
    abstract double toInternal(Object value);

    abstract Range<T> createRange(double minimum, double maximum);

    abstract double frequencyToInternal(U frequency);
}
