// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// keeps track of which series are being animated.
package com.rentavan.charts;

interface AnimationEngine {
    boolean isAnimating(Series<?> series);

    void started(Series<?> series);

    void finished(Series<?> series);
}
