// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// the crosshair. It follows touch gestures, which this stand-in leaves out, so it is never drawn.
package com.rentavan.charts;

public class Crosshair {

    private final CrosshairStyle style = new CrosshairStyle();

    public CrosshairStyle getStyle() {
        return style;
    }
}
