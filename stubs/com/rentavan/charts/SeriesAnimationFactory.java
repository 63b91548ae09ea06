// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// makes one task per series of a request.
package com.rentavan.charts;

import java.util.ArrayList;
import java.util.List;

final class SeriesAnimationFactory {

    private SeriesAnimationFactory() {
    }

    /** No animation is played (see SeriesAnimationTask), so creator and duration shape nothing. */
    static List<SeriesAnimationTask> createAnimations(List<Series<?>> series, SeriesAnimationRequest request,
                                                      SeriesAnimator.SeriesFilter filter,
                                                      SeriesAnimationCreatorWrapper creator, long durationMillis,
                                                      AnimationListenerNotifier notifier, AnimationEngine engine) {
        List<SeriesAnimationTask> tasks = new ArrayList<SeriesAnimationTask>();
        for (Series<?> one : series) {
            tasks.add(new SeriesAnimationTask(one, engine, notifier));
        }
        return tasks;
    }
}
