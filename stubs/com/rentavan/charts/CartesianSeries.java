// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// a series plotted against an x and a y axis.
package com.rentavan.charts;

public abstract class CartesianSeries<S extends SeriesStyle> extends Series<S> {

    /** The value the series is drawn from, or null. */
    Double baseline;
    final StackingHandler stackingHandler = new StackingHandler();

    /** Does nothing: the crosshair follows touch gestures, which this stand-in leaves out. */
    public void setCrosshairEnabled(boolean enabled) {
    }

    /** Smallest and largest finite value of the points along the axis (x if horizontal); NaN ends when none. */
    NumberRange getDataRange(Axis<?, ?> axis) {
        double min = Double.NaN;
        double max = Double.NaN;
        if (dataAdapter != null) {
            for (int i = 0; i < dataAdapter.size(); i++) {
                Data<?, ?> point = dataAdapter.get(i);
                double value = axis.toInternal(axis.isHorizontal() ? point.getX() : point.getY());
                if (!Double.isInfinite(value) && !Double.isNaN(value)) {
                    if (!(min <= value)) {
                        min = value;
                    }
                    if (!(max >= value)) {
                        max = value;
                    }
                }
            }
        }
        return new NumberRange(min, max);
    }

    /** A line's bounds are its data. */
    NumberRange getBoundsRange(Axis<?, ?> axis) {
        return getDataRange(axis);
    }

    boolean canStackCumulatively() {
        return false;
    }
}
