// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// the animation of one series. This stand-in does not animate: a task runs straight to its end, where
// the series' scale is back to 1.
package com.rentavan.charts;

class SeriesAnimationTask {

    private final Series<?> series;
    private final AnimationEngine engine;
    private final AnimationListenerNotifier notifier;

    SeriesAnimationTask(Series<?> series, AnimationEngine engine, AnimationListenerNotifier notifier) {
        this.series = series;
        this.engine = engine;
        this.notifier = notifier;
    }

    void start() {
        engine.started(series);
        notifier.started(this);
        Animation<Float> end = new Animation<Float>(1f);
        finish(new SeriesScaleXAnimationListener(series), end);
        finish(new SeriesScaleYAnimationListener(series), end);
        engine.finished(series);
        notifier.finished(this);
    }

    private static void finish(Animation.Listener<Float> listener, Animation<Float> end) {
        listener.onInitiated(end);
        listener.onProgressChanged(end);
        listener.onTerminatedWithProgressOne(end);
    }
}
