// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// an axis's hook for drawing its own ticks. This one leaves every tick to TickMark's own drawing.
package com.rentavan.charts;

import android.graphics.Canvas;
import android.graphics.Rect;

class TickMarkDrawer {

    void prepareTickMark(TickMark tickMark, Axis<?, ?> axis) {
    }

    boolean drawTickMark(Canvas canvas, TickMark tickMark, Rect labelRect, Rect lineRect, Axis<?, ?> axis) {
        return false;
    }
}
