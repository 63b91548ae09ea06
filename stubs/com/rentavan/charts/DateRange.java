// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// a range of dates. Its span is in seconds.
package com.rentavan.charts;

import java.util.Date;

public class DateRange extends Range<Date> {

    public DateRange(Date minimum, Date maximum) {
        super(minimum.getTime(), maximum.getTime());
    }

    @Override
    public Date getMinimum() {
        return new Date((long) minimum);
    }

    @Override
    public Date getMaximum() {
        return new Date((long) maximum);
    }

    @Override
    public double getSpan() {
        return (maximum - minimum) / 1000.0;
    }
}
