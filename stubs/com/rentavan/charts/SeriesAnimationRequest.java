// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// the chart and axes an animation request is for.
package com.rentavan.charts;

class SeriesAnimationRequest {

    final ShinobiChart chart;
    final Axis<?, ?> xAxis;
    final Axis<?, ?> yAxis;

    SeriesAnimationRequest(ShinobiChart chart, Axis<?, ?> xAxis, Axis<?, ?> yAxis) {
        this.chart = chart;
        this.xAxis = xAxis;
        this.yAxis = yAxis;
    }
}
