// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// the colour and width of a line series.
package com.rentavan.charts;

import android.graphics.Color;

public class LineSeriesStyle extends SeriesStyle {

    final StyleValue<Float> lineWidth = new StyleValue<Float>(1f);
    final StyleValue<Integer> lineColor = new StyleValue<Integer>(Color.BLACK);

    public LineSeriesStyle() {
    }

    public void setLineWidth(float width) {
        synchronized (ChartLock.lock) {
            lineWidth.set(width);
            notifyChanged();
        }
    }

    public void setLineColor(int color) {
        synchronized (ChartLock.lock) {
            lineColor.set(color);
            notifyChanged();
        }
    }
}
