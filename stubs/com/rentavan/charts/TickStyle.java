// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// the look of an axis's ticks and labels. Label size is in dp.
package com.rentavan.charts;

import android.graphics.Color;
import android.graphics.Typeface;

public class TickStyle {

    boolean majorTicksShown = true;
    boolean minorTicksShown = false;
    int labelColor = Color.BLACK;
    int lineColor = Color.BLACK;
    private final float labelTextSize = 12f;
    private final Typeface labelTypeface = Typeface.DEFAULT;

    public void setMajorTicksShown(boolean shown) {
        majorTicksShown = shown;
    }

    public void setMinorTicksShown(boolean shown) {
        minorTicksShown = shown;
    }

    public void setLabelColor(int color) {
        labelColor = color;
    }

    public void setLineColor(int color) {
        lineColor = color;
    }

    public float getLabelTextSize() {
        return labelTextSize;
    }

    public Typeface getLabelTypeface() {
        return labelTypeface;
    }
}
