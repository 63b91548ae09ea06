// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// what a caller of SeriesAnimator chooses its animations by. This stand-in plays no animation, so it asks
// nothing of it.
package com.rentavan.charts;

interface SeriesAnimationCreator<A, B> {
}
