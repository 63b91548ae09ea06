package com.rentavan.charts;

import android.support.annotation.NonNull;

/**
 * Listener that drives a series' y scale from a Float animation.
 */
public class SeriesScaleYAnimationListener implements Animation.Listener<Float> {

	private final Series<?> series;

	/**
	 * Scales a series along y with the animated value, resetting the scale to 1 when the
	 * animation terminates.
	 */
	public SeriesScaleYAnimationListener(@NonNull Series<?> series) {
		if (series == null) {
			throw new IllegalArgumentException("Series must not be null");
		}
		this.series = series;
	}

	@Override
	public void onProgressChanged(Animation<Float> sender) {
		Float scaleY = sender.getAnimatedValue();
		series.setScaleY(scaleY);
	}

	@Override
	public void onInitiated(Animation<Float> sender) {
	}

	@Override
	public void onTerminatedWithProgressZero(Animation<Float> sender) {
		// The scale returns to 1 however the animation ends, so a series never stays scaled after
		// it.
		series.setScaleY(1);
	}

	@Override
	public void onTerminatedWithProgressOne(Animation<Float> sender) {
		series.setScaleY(1);
	}
}
