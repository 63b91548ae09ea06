// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// an animated value and the listeners told of its progress.
package com.rentavan.charts;

class Animation<T> {

    interface Listener<T> {
        void onProgressChanged(Animation<T> sender);

        void onInitiated(Animation<T> sender);

        void onTerminatedWithProgressZero(Animation<T> sender);

        void onTerminatedWithProgressOne(Animation<T> sender);
    }

    private final T animatedValue;

    Animation(T animatedValue) {
        this.animatedValue = animatedValue;
    }

    T getAnimatedValue() {
        return animatedValue;
    }
}
