// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// TickMark treats ticks of a category axis differently; this stand-in has no category axis to offer.
package com.rentavan.charts;

abstract class CategoryAxis extends Axis<Double, Double> {
}
