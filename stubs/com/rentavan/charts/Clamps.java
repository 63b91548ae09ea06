// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// clamping of values to a range.
package com.rentavan.charts;

enum Clamps {
    LONG;

    long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }
}
