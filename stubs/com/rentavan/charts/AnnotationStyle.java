// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// the fill colour of an annotation.
package com.rentavan.charts;

public class AnnotationStyle {

    int backgroundColor = 0x40808080;

    public AnnotationStyle() {
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }
}
