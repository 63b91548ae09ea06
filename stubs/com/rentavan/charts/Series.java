// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// a series: a style, a data adapter, and the chart it is on.
package com.rentavan.charts;

public abstract class Series<S extends SeriesStyle> {

    ShinobiChartView chart;
    DataAdapter<?, ?> dataAdapter;
    S style;
    String title;
    float scaleX = 1f;
    float scaleY = 1f;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setStyle(S style) {
        this.style = style;
        redraw();
    }

    public void setDataAdapter(DataAdapter<?, ?> adapter) {
        if (dataAdapter != null) {
            dataAdapter.series.remove(this);
        }
        dataAdapter = adapter;
        if (adapter != null) {
            adapter.series.add(this);
        }
        redraw();
    }

    void setScaleX(float scaleX) {
        this.scaleX = scaleX;
        redraw();
    }

    void setScaleY(float scaleY) {
        this.scaleY = scaleY;
        redraw();
    }

    private void redraw() {
        if (chart != null) {
            chart.redrawChart();
        }
    }
}
