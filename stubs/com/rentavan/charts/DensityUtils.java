// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// dp to pixels.
package com.rentavan.charts;

final class DensityUtils {

    private DensityUtils() {
    }

    static float toPixels(float density, float dp) {
        return dp * density;
    }
}
