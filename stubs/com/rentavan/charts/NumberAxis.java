// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// an axis of numbers, labelled with a NumberFormat.
package com.rentavan.charts;

import java.text.NumberFormat;

public class NumberAxis extends Axis<Double, Double> {

    private NumberFormat labelFormat = NumberFormat.getInstance();

    public NumberAxis() {
    }

    public void setLabelFormat(NumberFormat format) {
        labelFormat = format;
    }

    @Override
    String formatLabel(double value) {
        return labelFormat.format(value);
    }

    @Override
    Object transformInternalValueToUser(double value) {
        return value;
    }

    @Override
    double toInternal(Object value) {
        return value == null ? Double.NaN : ((Number) value).doubleValue();
    }

    @Override
    Range<Double> createRange(double minimum, double maximum) {
        return new NumberRange(minimum, maximum);
    }

    @Override
    double frequencyToInternal(Double frequency) {
        return frequency;
    }
}
