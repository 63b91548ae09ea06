package com.rentavan.charts;

import android.support.annotation.NonNull;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

/**
 * Use this animator to trigger animations on the series of a {@link ShinobiChart}.
 */
public class SeriesAnimator {

	/**
	 * Default duration in milliseconds, used by every overload that takes no duration.
	 */
	public static final long DEFAULT_SERIES_ANIMATION_DURATION = 2400;

	private final ShinobiChart chart;
	private final AnimationEngine animationEngine = new DefaultAnimationEngine();
	private final List<Listener> listeners = new ArrayList<Listener>();
	private final SeriesFilterFactory seriesFilterFactory = new SeriesFilterFactory();

	SeriesAnimator(@NonNull ShinobiChart chart) {
		this.chart = chart;
	}

	/**
	 * Adds a {@link SeriesAnimator.Listener} that is notified when animations started by this
	 * animator start and end.
	 * 
	 * @param listener The listener to be notified.
	 */
	public void addListener(@NonNull Listener listener) {
		// The @NonNull annotation is not enforced, so null is rejected here before it can reach
		// the listener list.
		if (listener == null) {
			throw new IllegalArgumentException("Cannot add null SeriesAnimator.Listener.");
		}
		// Duplicates are not rejected. The same listener can be added twice, and removeListener
		// drops only one occurrence per call.
		listeners.add(listener);
	}

	/**
	 * Removes a listener from this animator.
	 * 
	 * @param listener The listener to be removed.
	 */
	public void removeListener(Listener listener) {
		// Removing a listener that was never added leaves the list unchanged and does not throw.
		listeners.remove(listener);
	}

	/**
	 * Starts a visibility animation for the given series using the default animation creator
	 * and duration.
	 * 
	 * @param intendedVisibility The visibility the series should end up with: VISIBLE,
	 *            INVISIBLE or GONE.
	 * @param series The series to be animated.
	 * @param more Further series to be animated.
	 */
	public void setVisibility(int intendedVisibility, 
							  @NonNull Series<?> series, 
							  @NonNull Series<?>... more) {
		setVisibility(intendedVisibility,
					  SeriesAnimationCreatorWrapper.DEFAULT,
					  DEFAULT_SERIES_ANIMATION_DURATION,
					  series, more);
	}

	/**
	 * Starts a visibility animation for the given series using the supplied animation creator
	 * and duration. Series that the visibility filter does not accept are not animated.
	 * 
	 * @param intendedVisibility The visibility the series should end up with: VISIBLE,
	 *            INVISIBLE or GONE.
	 * @param animationCreator the {@link SeriesAnimationCreator} creator to use for the animation.
	 * @param durationMillis the length of time for which this animation will last, in milliseconds.
	 * 			This will be clamped to the range [0, {@link Long#MAX_VALUE}].
	 * @param series The series to be animated.
	 * @param more Further series to be animated.
	 */
	public void setVisibility(int intendedVisibility,
							  @NonNull SeriesAnimationCreator<?, ?> animationCreator,
							  long durationMillis,
							  @NonNull Series<?> series,
							  @NonNull Series<?>... more) {
		// Validation runs before any filter or request is built, so a bad argument starts no
		// animation at all.
		validateAllArguments(intendedVisibility, animationCreator, series, more);

		// Visibility and removal requests carry no axes. Only addSeries passes axes into the
		// request.
		SeriesAnimationRequest request = new SeriesAnimationRequest(chart, null, null);

		SeriesFilter seriesFilter = seriesFilterFactory.visibilityFilter(intendedVisibility);

		// The first series always comes first, followed by the extra series in their given order.
		// Duplicates are kept.
		List<Series<?>> seriesList = toSeriesList(series, more);
		List<Series<?>> filteredSeries = filterSeries(seriesList, seriesFilter);

		startAnimations(filteredSeries, request, seriesFilter, animationCreator, durationMillis);
	}

	/**
	 * Starts an entry animation for a series using the default animation creator and duration,
	 * and the chart's x-axis and y-axis.
	 * 
	 * @param series the series being added.
	 */
	public void addSeries(@NonNull Series<?> series) {
		addSeries(SeriesAnimationCreatorWrapper.DEFAULT, 
				  DEFAULT_SERIES_ANIMATION_DURATION, 
				  series, 
				  chart.getXAxis(),
				  chart.getYAxis());
	}

	/**
	 * Starts an entry animation for a series with the given creator, duration and axes.
	 * 
	 * @param animationCreator the {@link SeriesAnimationCreator} creator to use for the animation.
	 * @param durationMillis the length of time for which this animation will last, in milliseconds.
	 * 			This will be clamped to the range [0, {@link Long#MAX_VALUE}].
	 * @param series the series being added.
	 * @param xAxis the xAxis the series will be added to.
	 * @param yAxis the yAxis the series will be added to.
	 */
	public void addSeries(@NonNull SeriesAnimationCreator<?, ?> animationCreator,
						  long durationMillis,
						  @NonNull Series<?> series,
						  @NonNull Axis<? extends Comparable<?>, ?> xAxis,
						  @NonNull Axis<? extends Comparable<?>, ?> yAxis) {
		validateArguments(animationCreator, series);

		SeriesAnimationRequest request = new SeriesAnimationRequest(chart, xAxis, yAxis);

		SeriesFilter seriesFilter = seriesFilterFactory.addSeriesFilter(chart, xAxis, yAxis);
		// Collections.singletonList is immutable and filterSeries removes through the iterator.
		// Without this ArrayList copy, a rejected series would throw
		// UnsupportedOperationException.
		List<Series<?>> filteredSeries = filterSeries(new ArrayList<Series<?>>(Collections.singletonList(series)), 
				seriesFilter);

		startAnimations(filteredSeries, request, seriesFilter, animationCreator, durationMillis);
	}
	
	/**
	 * Starts an exit animation for a series using the default animation creator and duration.
	 * 
	 * @param series the series being removed.
	 */
	public void removeSeries(@NonNull Series<?> series) {
		removeSeries(SeriesAnimationCreatorWrapper.DEFAULT, 
				DEFAULT_SERIES_ANIMATION_DURATION, 
				series);
	}

	/**
	 * Starts an exit animation for a series with the given creator and duration.
	 * 
	 * @param animationCreator the {@link SeriesAnimationCreator} creator to use for the animation.
	 * @param durationMillis the length of time for which this animation will last, in milliseconds.
	 * 			This will be clamped to the range [0, {@link Long#MAX_VALUE}].
	 * @param series the series being removed.
	 */
	public void removeSeries(@NonNull SeriesAnimationCreator<?, ?> animationCreator,
							 long durationMillis,							 
							 @NonNull Series<?> series) {
		validateArguments(animationCreator, series);

		SeriesAnimationRequest request = new SeriesAnimationRequest(chart, null, null);

		SeriesFilter seriesFilter = seriesFilterFactory.removeSeriesFilter(chart);
		List<Series<?>> filteredSeries = filterSeries(new ArrayList<Series<?>>(Collections.singletonList(series)), 
				seriesFilter);

		startAnimations(filteredSeries, request, seriesFilter, animationCreator, durationMillis);
	}

	/**
	 * Checks whether the specified series is currently being animated.
	 * @param series The series to be checked.
	 * @return True if the series is being animated, false otherwise.
	 */
	public boolean isAnimating(Series<?> series) {
		return animationEngine.isAnimating(series);
	}

	/**
	 * VISIBLE is passed so the visibility check always passes. The varargs array is empty here,
	 * not null.
	 */
	private void validateArguments(SeriesAnimationCreator<?, ?> animationCreator, Series<?> series) {
		// VISIBLE is a valid visibility, so only the other arguments are checked
		validateAllArguments(View.VISIBLE, animationCreator, series);
	}

	private void validateAllArguments(int intendedVisibility, 
									  SeriesAnimationCreator<?, ?> animationCreator, 
									  Series<?> series, 
									  Series<?>... more) {

		// Only View.VISIBLE, INVISIBLE and GONE are accepted. Any other value throws.
		if (intendedVisibility != View.VISIBLE 
				&& intendedVisibility != View.INVISIBLE 
				&& intendedVisibility != View.GONE) {
			throw new IllegalArgumentException("Invalid visibility value: must be one of VISIBLE, INVISIBLE or GONE.");
		}

		if (animationCreator == null) {
			throw new IllegalArgumentException("SeriesAnimationCreator must not be null.");
		}
		if (series == null) {
			throw new IllegalArgumentException("Series must not be null.");
		}
		// A caller can pass an explicit null array for the varargs, which would otherwise fail
		// inside the loop below.
		if (more == null) {
			throw new IllegalArgumentException("Series must not be null.");
		}
		for (Series<?> seriesMore : more) {
			if (seriesMore == null) {
				throw new IllegalArgumentException("Series must not be null.");
			}
		}
	}

	private void startAnimations(List<Series<?>> seriesList,
								 SeriesAnimationRequest request,
								 SeriesFilter seriesFilter,
								 SeriesAnimationCreator<?, ?> animationCreator,
								 long durationMillis) {
		// A new notifier is built for each call, but it shares this animator's listener list.
		AnimationListenerNotifier notifier = new AnimationListenerNotifier(this, listeners);
		
		List<SeriesAnimationTask> animations = SeriesAnimationFactory.createAnimations(seriesList,
				                  request,
				                  seriesFilter,
				                  new SeriesAnimationCreatorWrapper(animationCreator),
				                  clampDuration(durationMillis),
				                  notifier,
				                  animationEngine);

		// Every task is tracked before any task is started. Keep these two loops separate so
		// nothing starts while the tracked set is still incomplete.
		for (SeriesAnimationTask animation : animations) {
			notifier.track(animation);
		}
		for (SeriesAnimationTask animation : animations) {
			animation.start();
		}
	}
	
	private List<Series<?>> toSeriesList(@NonNull Series<?> series,
									    @NonNull Series<?>... more) {
		List<Series<?>> seriesList = new ArrayList<Series<?>>();
		seriesList.add(series);
		Collections.addAll(seriesList, more);
		return seriesList;
	}
	
	/**
	 * Filters in place and returns the same list, so the caller must pass a mutable list.
	 */
	private List<Series<?>> filterSeries(List<Series<?>> seriesList,
										 SeriesFilter seriesFilter) {
		ListIterator<Series<?>> iter = seriesList.listIterator();

		while (iter.hasNext()) {
			if (!seriesFilter.accepts(iter.next())) {
				iter.remove();
			}
		}
		return seriesList;
	}
	
	/**
	 * Only the lower bound has any effect: -500 becomes 0, and any non-negative value passes
	 * through unchanged.
	 */
	private long clampDuration(long durationMillis) {
		return Clamps.LONG.clamp(durationMillis, 0L, Long.MAX_VALUE);
	}


	/**
	 * Interface definition for a listener that will receive state change notifications from the
	 * SeriesAnimator.
	 */
	public interface Listener {

		/**
		 * Called when a series animation starts.
		 * 
		 * @param seriesAnimator the {@link SeriesAnimator} which triggered this event.
		 */
		void onAnimationStart(SeriesAnimator seriesAnimator);

		/**
		 * Called when a series animation ends.
		 * 
		 * @param seriesAnimator the {@link SeriesAnimator} which triggered this event.
		 */
		void onAnimationEnd(SeriesAnimator seriesAnimator);
	}

	/**
	 * SeriesAnimator calls only accepts directly. The filter as a whole is handed on to
	 * SeriesAnimationFactory.
	 */
	interface SeriesFilter {

		boolean accepts(Series<?> series);

		List<Series<?>> union(List<Series<?>> requested, List<Series<?>> animating);

		List<Series<?>> difference(List<Series<?>> requested, List<Series<?>> animating);

		void reset(@NonNull List<Series<?>> animating);
	}
}
