// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// the kind of series that stacks cumulatively (StackingToken tells it apart); none is drawn here.
package com.rentavan.charts;

abstract class BarColumnSeries<S extends SeriesStyle> extends CartesianSeries<S> {

    @Override
    boolean canStackCumulatively() {
        return true;
    }
}
