// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// an axis of dates (held as epoch millis), labelled by getFormattedString.
package com.rentavan.charts;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeAxis extends Axis<Date, DateFrequency> {

    public DateTimeAxis() {
    }

    /** Hours and minutes, with seconds when the major ticks are not whole minutes apart. */
    public String getFormattedString(Date date) {
        return new SimpleDateFormat(majorTickStep() % 60000 == 0 ? "HH:mm" : "HH:mm:ss").format(date);
    }

    @Override
    String formatLabel(double value) {
        return getFormattedString(new Date((long) value));
    }

    @Override
    Object transformInternalValueToUser(double value) {
        return new Date((long) value);
    }

    @Override
    double toInternal(Object value) {
        return value == null ? Double.NaN : ((Date) value).getTime();
    }

    /** Without points, the range is the current moment. */
    @Override
    Range<Date> createRange(double minimum, double maximum) {
        if (Double.isNaN(minimum) || Double.isNaN(maximum)) {
            Date now = new Date();
            return new DateRange(now, now);
        }
        return new DateRange(new Date((long) minimum), new Date((long) maximum));
    }

    @Override
    double frequencyToInternal(DateFrequency frequency) {
        return frequency.toMillis();
    }
}
