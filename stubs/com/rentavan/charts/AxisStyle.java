// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// an axis's tick and gridline styles.
package com.rentavan.charts;

public class AxisStyle {

    private final TickStyle tickStyle = new TickStyle();
    private final GridlineStyle gridlineStyle = new GridlineStyle();

    public TickStyle getTickStyle() {
        return tickStyle;
    }

    public GridlineStyle getGridlineStyle() {
        return gridlineStyle;
    }
}
