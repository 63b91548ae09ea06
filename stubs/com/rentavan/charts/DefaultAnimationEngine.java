// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// the engine SeriesAnimator uses.
package com.rentavan.charts;

import java.util.ArrayList;
import java.util.List;

class DefaultAnimationEngine implements AnimationEngine {

    /** One entry per running animation, so a series animated twice over stays listed until both end. */
    private final List<Series<?>> animating = new ArrayList<Series<?>>();

    @Override
    public boolean isAnimating(Series<?> series) {
        return animating.contains(series);
    }

    @Override
    public void started(Series<?> series) {
        animating.add(series);
    }

    @Override
    public void finished(Series<?> series) {
        animating.remove(series);
    }
}
