// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// holds the creator of an animation request.
package com.rentavan.charts;

class SeriesAnimationCreatorWrapper {

    static final SeriesAnimationCreator<?, ?> DEFAULT = new SeriesAnimationCreator<Float, Float>() {
    };

    final SeriesAnimationCreator<?, ?> creator;

    SeriesAnimationCreatorWrapper(SeriesAnimationCreator<?, ?> creator) {
        this.creator = creator;
    }
}
