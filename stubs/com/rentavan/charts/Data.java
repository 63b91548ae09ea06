// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// one data point of a series.
package com.rentavan.charts;

public interface Data<Tx, Ty> {
    Tx getX();

    Ty getY();
}
