// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// a range of axis values, held as internal doubles (dates as epoch millis). Ranges compare by value.
package com.rentavan.charts;

public abstract class Range<T> {

    double minimum;
    double maximum;

    Range(double minimum, double maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public abstract T getMinimum();

    public abstract T getMaximum();

    public double getSpan() {
        return maximum - minimum;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        Range<?> other = (Range<?>) o;
        return Double.compare(minimum, other.minimum) == 0 && Double.compare(maximum, other.maximum) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.valueOf(minimum).hashCode() + Double.valueOf(maximum).hashCode();
    }

    @Override
    public String toString() {
        return "[" + getMinimum() + ", " + getMaximum() + "]";
    }
}
