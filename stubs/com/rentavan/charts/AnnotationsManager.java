// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// the annotations of a chart.
package com.rentavan.charts;

import java.util.ArrayList;
import java.util.List;

public class AnnotationsManager {

    final List<Annotation> annotations = new ArrayList<Annotation>();

    AnnotationsManager() {
    }

    /** The line spans the whole plot area, so the y axis plays no part. */
    public Annotation addVerticalLineAnnotation(Object xValue, float width, Axis<?, ?> xAxis, Axis<?, ?> yAxis) {
        Annotation annotation = new Annotation(xValue, width, xAxis);
        annotations.add(annotation);
        return annotation;
    }

    public void removeAllAnnotations() {
        annotations.clear();
    }
}
