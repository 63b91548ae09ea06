// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// a step along a date axis.
package com.rentavan.charts;

public class DateFrequency {

    public enum Denomination {
        SECONDS(1000L),
        MINUTES(60 * 1000L);

        final long millis;

        Denomination(long millis) {
            this.millis = millis;
        }
    }

    private final int count;
    private final Denomination denomination;

    public DateFrequency(int count, Denomination denomination) {
        this.count = count;
        this.denomination = denomination;
    }

    long toMillis() {
        return count * denomination.millis;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DateFrequency)) {
            return false;
        }
        DateFrequency other = (DateFrequency) o;
        return count == other.count && denomination == other.denomination;
    }

    @Override
    public int hashCode() {
        return 31 * count + denomination.hashCode();
    }
}
