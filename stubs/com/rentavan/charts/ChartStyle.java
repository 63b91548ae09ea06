// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// the chart's background colours: whole view, inside its padding, and the plot area.
package com.rentavan.charts;

import android.graphics.Color;

public class ChartStyle {

    int backgroundColor = Color.WHITE;
    int canvasBackgroundColor = Color.WHITE;
    int plotAreaBackgroundColor = Color.WHITE;

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setCanvasBackgroundColor(int color) {
        canvasBackgroundColor = color;
    }

    public void setPlotAreaBackgroundColor(int color) {
        plotAreaBackgroundColor = color;
    }
}
