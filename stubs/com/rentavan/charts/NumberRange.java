// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// a range of numbers; NaN ends mean an empty range.
package com.rentavan.charts;

public class NumberRange extends Range<Double> {

    public NumberRange(Double minimum, Double maximum) {
        super(minimum, maximum);
    }

    @Override
    public Double getMinimum() {
        return minimum;
    }

    @Override
    public Double getMaximum() {
        return maximum;
    }

    /** Widens this range to cover the given one; NaN ends on either side are ignored. */
    void extend(NumberRange other) {
        if (!Double.isNaN(other.minimum) && !(minimum <= other.minimum)) {
            minimum = other.minimum;
        }
        if (!Double.isNaN(other.maximum) && !(maximum >= other.maximum)) {
            maximum = other.maximum;
        }
    }
}
