// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// where a tick's line, label, tick path and band go around the plot area.
// A major tick's line is a gridline across the plot area; a minor tick's is a short stub outside it.
package com.rentavan.charts;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

class TickLayout {

    private final boolean horizontal;
    private final Rect plotArea;
    private final int tickLength;
    /** Label centres across the axis: y below a horizontal axis, x left of a vertical one. */
    private final int labelPosition;

    TickLayout(boolean horizontal, Rect plotArea, int tickLength, int labelPosition) {
        this.horizontal = horizontal;
        this.plotArea = plotArea;
        this.tickLength = tickLength;
        this.labelPosition = labelPosition;
    }

    void layoutLine(Rect line, Axis.TickRenderStyle style, int coordinate, boolean major) {
        int stub = tickLength / 2;
        if (horizontal) {
            line.set(coordinate, major ? plotArea.top : plotArea.bottom,
                    coordinate + 1, major ? plotArea.bottom : plotArea.bottom + stub);
        } else {
            line.set(major ? plotArea.left : plotArea.left - stub, coordinate,
                    major ? plotArea.right : plotArea.left, coordinate + 1);
        }
    }

    void layoutLabel(Point centre, Axis.TickRenderStyle style, int coordinate) {
        if (horizontal) {
            centre.set(coordinate, labelPosition);
        } else {
            centre.set(labelPosition, coordinate);
        }
    }

    void layoutTickPath(Path path, Axis.TickRenderStyle style, int coordinate, Paint paint) {
        path.reset();
        if (horizontal) {
            path.moveTo(coordinate, plotArea.bottom);
            path.lineTo(coordinate, plotArea.bottom + tickLength);
        } else {
            path.moveTo(plotArea.left - tickLength, coordinate);
            path.lineTo(plotArea.left, coordinate);
        }
    }

    void layoutBand(Rect band, Axis.TickRenderStyle style, PointF start, PointF end) {
        if (horizontal) {
            band.set((int) start.x, plotArea.top, (int) end.x, plotArea.bottom);
        } else {
            band.set(plotArea.left, (int) end.y, plotArea.right, (int) start.y);
        }
    }
}
