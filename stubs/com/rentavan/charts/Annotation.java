// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// a vertical line across the plot area at an x value, drawn while its x axis is the chart's.
package com.rentavan.charts;

public class Annotation {

    final Object xValue;
    /** Width in dp. */
    final float width;
    final Axis<?, ?> xAxis;
    AnnotationStyle style = new AnnotationStyle();

    Annotation(Object xValue, float width, Axis<?, ?> xAxis) {
        this.xValue = xValue;
        this.width = width;
        this.xAxis = xAxis;
    }

    public void setStyle(AnnotationStyle style) {
        this.style = style;
    }
}
