// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// the chart interface the app and the library's own files call.
package com.rentavan.charts;

import java.util.List;

public interface ShinobiChart {

    interface OnAxisRangeChangeListener {
        void onAxisRangeChange(Axis<?, ?> axis);
    }

    void setOnAxisRangeChangeListener(OnAxisRangeChangeListener listener);

    ChartStyle getStyle();

    void setStyle(ChartStyle style);

    Crosshair getCrosshair();

    List<Series<?>> getSeries();

    void addSeries(Series<?> series);

    void removeSeries(Series<?> series);

    Axis<?, ?> getXAxis();

    void setXAxis(Axis<?, ?> axis);

    Axis<?, ?> getYAxis();

    void setYAxis(Axis<?, ?> axis);

    AnnotationsManager getAnnotationsManager();

    void redrawChart();
}
