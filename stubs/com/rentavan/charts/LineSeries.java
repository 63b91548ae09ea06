// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// a series drawn as a line.
package com.rentavan.charts;

public class LineSeries extends CartesianSeries<LineSeriesStyle> {

    public LineSeries() {
    }
}
