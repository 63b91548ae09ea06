// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// a series' part in a stack, as StackingToken uses it.
package com.rentavan.charts;

import java.util.List;

class StackingHandler {

    /** The cumulative stack the series is in, or null. */
    private List<CartesianSeries<?>> stack;

    void clearStack() {
        stack = null;
    }

    void applyCumulativeStack(List<CartesianSeries<?>> stack) {
        for (CartesianSeries<?> series : stack) {
            series.stackingHandler.stack = stack;
        }
    }

    NumberRange getStackRange(Axis<?, ?> axis, List<CartesianSeries<?>> stack) {
        return cumulativeRange(axis, stack, false);
    }

    NumberRange getStackBoundsRange(Axis<?, ?> axis, List<CartesianSeries<?>> stack) {
        return cumulativeRange(axis, stack, true);
    }

    /** Stacked series sit on one another: the stack reaches from the lowest value to the sum of the highest. */
    private static NumberRange cumulativeRange(Axis<?, ?> axis, List<CartesianSeries<?>> stack, boolean bounds) {
        NumberRange range = new NumberRange(Double.NaN, Double.NaN);
        double top = 0;
        for (CartesianSeries<?> series : stack) {
            NumberRange own = bounds ? series.getBoundsRange(axis) : series.getDataRange(axis);
            range.extend(own);
            if (!Double.isNaN(own.maximum)) {
                top += own.maximum;
            }
        }
        range.extend(new NumberRange(top, top));
        return range;
    }
}
