// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// the crosshair's colour.
package com.rentavan.charts;

public class CrosshairStyle {

    int lineColor;

    public void setLineColor(int color) {
        lineColor = color;
    }
}
