// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// the value a series is stacked from.
package com.rentavan.charts;

enum StackValueAccessor {
    BASELINE {
        @Override
        double getValue(CartesianSeries<?> series) {
            return series.baseline;
        }
    },
    /** Bars and columns rise from zero. */
    BAR_COLUMN {
        @Override
        double getValue(CartesianSeries<?> series) {
            return 0;
        }
    },
    /** Any other series without a baseline is drawn from zero too. */
    OTHER {
        @Override
        double getValue(CartesianSeries<?> series) {
            return 0;
        }
    };

    abstract double getValue(CartesianSeries<?> series);
}
