// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// the points of one or more series. Changes are announced only by notifyDataChanged.
package com.rentavan.charts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class DataAdapter<Tx, Ty> {

    private final List<Data<Tx, Ty>> data = new ArrayList<Data<Tx, Ty>>();
    /** Series that draw this adapter's points; they are redrawn on notifyDataChanged. */
    final List<Series<?>> series = new ArrayList<Series<?>>();

    public boolean add(Data<Tx, Ty> point) {
        return data.add(point);
    }

    public boolean addAll(Collection<? extends Data<Tx, Ty>> points) {
        return data.addAll(points);
    }

    public void clear() {
        data.clear();
    }

    public int size() {
        return data.size();
    }

    public Data<Tx, Ty> get(int index) {
        return data.get(index);
    }

    protected void notifyDataChanged() {
        for (Series<?> s : series) {
            if (s.chart != null) {
                s.chart.redrawChart();
            }
        }
    }
}
