// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// which series an animation request applies to: for adding and removing, the series on the chart; for
// visibility, every series (series here have no visibility of their own).
package com.rentavan.charts;

import java.util.ArrayList;
import java.util.List;

class SeriesFilterFactory {

    SeriesAnimator.SeriesFilter visibilityFilter(int intendedVisibility) {
        return new OnChartFilter(null);
    }

    SeriesAnimator.SeriesFilter addSeriesFilter(ShinobiChart chart, Axis<?, ?> xAxis, Axis<?, ?> yAxis) {
        return new OnChartFilter(chart);
    }

    SeriesAnimator.SeriesFilter removeSeriesFilter(ShinobiChart chart) {
        return new OnChartFilter(chart);
    }

    /** Accepts the series on the chart, or every series when there is no chart. Holds no other state. */
    private static class OnChartFilter implements SeriesAnimator.SeriesFilter {

        private final ShinobiChart chart;

        OnChartFilter(ShinobiChart chart) {
            this.chart = chart;
        }

        @Override
        public boolean accepts(Series<?> series) {
            return chart == null || chart.getSeries().contains(series);
        }

        @Override
        public List<Series<?>> union(List<Series<?>> requested, List<Series<?>> animating) {
            List<Series<?>> union = new ArrayList<Series<?>>(animating);
            for (Series<?> series : requested) {
                if (!union.contains(series)) {
                    union.add(series);
                }
            }
            return union;
        }

        @Override
        public List<Series<?>> difference(List<Series<?>> requested, List<Series<?>> animating) {
            List<Series<?>> difference = new ArrayList<Series<?>>(requested);
            difference.removeAll(animating);
            return difference;
        }

        @Override
        public void reset(List<Series<?>> animating) {
        }
    }
}
