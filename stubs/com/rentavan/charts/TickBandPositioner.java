// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// finds where a tick's band ends: it runs from the tick to the next major tick.
package com.rentavan.charts;

import android.graphics.PointF;

class TickBandPositioner {

    private final Axis<?, ?> axis;
    private final double step;

    TickBandPositioner(Axis<?, ?> axis, double step) {
        this.axis = axis;
        this.step = step;
    }

    void findBandEnds(int axisThickness, PointF start, TickMark tickMark, PointF end, Axis.TickRenderStyle style) {
        float from = (float) axis.valueToPixel(tickMark.value, style.pixelStart, style.pixelEnd);
        float to = (float) axis.valueToPixel(tickMark.value + step, style.pixelStart, style.pixelEnd);
        if (axis.isHorizontal()) {
            start.set(from, axisThickness);
            end.set(to, axisThickness);
        } else {
            start.set(axisThickness, from);
            end.set(axisThickness, to);
        }
    }
}
