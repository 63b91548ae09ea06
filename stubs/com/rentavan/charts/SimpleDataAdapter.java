// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// an adapter that announces every change.
package com.rentavan.charts;

import java.util.Collection;

public class SimpleDataAdapter<Tx, Ty> extends DataAdapter<Tx, Ty> {

    public SimpleDataAdapter() {
    }

    @Override
    public boolean add(Data<Tx, Ty> point) {
        boolean added = super.add(point);
        notifyDataChanged();
        return added;
    }

    @Override
    public boolean addAll(Collection<? extends Data<Tx, Ty>> points) {
        boolean added = super.addAll(points);
        notifyDataChanged();
        return added;
    }

    @Override
    public void clear() {
        super.clear();
        notifyDataChanged();
    }
}
