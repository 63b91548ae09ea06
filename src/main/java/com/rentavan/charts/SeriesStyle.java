package com.rentavan.charts;

import android.support.annotation.Nullable;

/**
 * Base style class for all {@link Series} classes.
 */
public abstract class SeriesStyle {
    
    /**
     * The fill styles a series can be drawn with.
     */
	public enum FillStyle {
	    /**
	     * No fill.
	     */
		NONE,
		
		/**
		 * A flat fill.
		 */
		FLAT,
		
		/**
		 * A gradient fill.
		 */
		GRADIENT
	}
	
	/**
	 * enabled defaults to false. A null padding means no inter-series padding has been set.
	 */
	final StyleValue<Boolean> enabled = new StyleValue<Boolean>(false);
	final StyleValue<Float> interSeriesPadding = new StyleValue<Float>(null);
	
	private final ChartEventDispatcher changeListeners =
	        new ChartEventDispatcher();
	
	/**
	 * Default constructor for {@link SeriesStyle}.
	 */
	SeriesStyle() {}
	
	/**
	 * Construct a {@link SeriesStyle}, copying all the properties of the provided {@link SeriesStyle}.
	 * @param from The {@link SeriesStyle} to copy.
	 */
	<T extends SeriesStyle> SeriesStyle(@Nullable T from) {
		if(from != null) {
			// Unlike copyFrom, this also carries over whether each value was explicitly set on the
			// source.
			enabled.assign(from.isEnabled(), from.enabled.isSet);
			interSeriesPadding.assign(from.getInterSeriesSetPadding(), from.interSeriesPadding.isSet);
		}
	}
	
	/**
	 * Copies all the properties from {@link SeriesStyle from} to this
	 * {@link SeriesStyle}.
	 * 
	 * @param from
	 *            The {@link SeriesStyle from} to copy.
	 */
	void copyFrom(final SeriesStyle from) {
		if (from != null) {
			enabled.update(from.isEnabled());
			interSeriesPadding.update(from.getInterSeriesSetPadding());
		}
	}

	/**
	 * @return Whether the series is enabled.
	 */
	boolean isEnabled() {
		return enabled.value;
	}

	/**
	 * Sets whether the series is enabled and notifies listeners of the change.
	 * @param enabled Whether the series is enabled.
	 */
	void setEnabled(boolean enabled) {
		// The lock is held through the notification, so listeners run while ChartLock.lock is
		// still held.
		synchronized (ChartLock.lock) {
			this.enabled.set(enabled);
			notifyChanged();
		}
	}

	/**
	 * Fires without asking for an automatic rebuild.
	 */
	final void notifyChanged() {
		 notifyStyleChanged(false);
	}
	
	final void notifyStyleChanged(boolean autoRebuild) {
		changeListeners.fire(
		        new StyleChangedEvent(autoRebuild));
	}
	
	EventHandlerRegistration registerCallback(StyleChangedEvent.Handler callback) {
		return changeListeners.register(StyleChangedEvent.TYPE, callback);
	}
	
	/**
	 * Returns the padding between series sets, or null if none has been set.
	 * 
	 * @return The padding between series sets.
	 */
	@Nullable
	Float getInterSeriesSetPadding() {
		return interSeriesPadding.value;
	}

	/**
	 * Sets the padding between series sets and notifies listeners of the change.
	 * 
	 * @param interSeriesPadding
	 *            The padding between series sets, or null.
	 */
	void setInterSeriesSetPadding(final @Nullable Float interSeriesPadding) {
		synchronized (ChartLock.lock) {
			this.interSeriesPadding.set(interSeriesPadding);
			// A padding change fires with autoRebuild true, while setEnabled fires with false.
			notifyStyleChanged(true);
		}
		
	}

}
