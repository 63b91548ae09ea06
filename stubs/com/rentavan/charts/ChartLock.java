// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// the lock style changes are made under.
package com.rentavan.charts;

final class ChartLock {

    static final Object lock = new Object();

    private ChartLock() {
    }
}
