// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// tells a SeriesAnimator's listeners when the first tracked task starts and the last one ends.
package com.rentavan.charts;

import java.util.ArrayList;
import java.util.List;

class AnimationListenerNotifier {

    private final SeriesAnimator animator;
    private final List<SeriesAnimator.Listener> listeners;
    private final List<SeriesAnimationTask> running = new ArrayList<SeriesAnimationTask>();
    private boolean started;

    AnimationListenerNotifier(SeriesAnimator animator, List<SeriesAnimator.Listener> listeners) {
        this.animator = animator;
        this.listeners = listeners;
    }

    void track(SeriesAnimationTask task) {
        running.add(task);
    }

    void started(SeriesAnimationTask task) {
        if (!started) {
            started = true;
            for (SeriesAnimator.Listener listener : new ArrayList<SeriesAnimator.Listener>(listeners)) {
                listener.onAnimationStart(animator);
            }
        }
    }

    void finished(SeriesAnimationTask task) {
        if (running.remove(task) && running.isEmpty()) {
            for (SeriesAnimator.Listener listener : new ArrayList<SeriesAnimator.Listener>(listeners)) {
                listener.onAnimationEnd(animator);
            }
        }
    }
}
