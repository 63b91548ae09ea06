// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// whether an axis draws gridlines across the plot area, and their colour.
package com.rentavan.charts;

import android.graphics.Color;

public class GridlineStyle {

    boolean gridlinesShown;
    int lineColor = Color.LTGRAY;

    public void setGridlinesShown(boolean shown) {
        gridlinesShown = shown;
    }

    public void setLineColor(int color) {
        lineColor = color;
    }
}
