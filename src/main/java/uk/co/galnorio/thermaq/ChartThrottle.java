package uk.co.galnorio.thermaq;

/** Class to help throttle chart updates in {@link uk.co.galnorio.thermaq.ThermaQChartView} implementations.
 * Calling {@link #shouldUpdate(long, long)} repeatedly with increasing timestamp-millis values will return
 * true at intervals that depend on the range of values passed in. */
class ChartThrottle {

    static final long MIN_INTERVAL_MILLIS = 1000L;

    /**
     * Default of 0.001 means updates are spaced at 0.1% of the displayed time range.
     */
    private float mThrottleFraction = 0.001f;
    private long mLastReturnedTrue = 0L;


    /** reset the throttle such that the next call to {@link #shouldUpdate(long, long)} returns true */
    void reset() {
        mLastReturnedTrue = 0L;
    }

    /** @param throttlePercent throttle value as int from 0-100 */
    void setThrottlePercent(int throttlePercent) {
        // e.g. 5 becomes 0.05.
        float newThrottle = throttlePercent / 100f;
        // A changed fraction resets, so the next shouldUpdate call returns true at once.
        if (newThrottle != mThrottleFraction) {
            reset();
            mThrottleFraction = newThrottle;
        }
    }

    /** @return true if enough time has passed since last call that returned true */
    boolean shouldUpdate(long startTimestampMillis, long endTimestampMillis) {
        boolean ret = false;
        // Zero means no call has returned true since construction or reset, so the first call
        // always passes.
        if (mLastReturnedTrue == 0L || throttleTimeElapsed(startTimestampMillis, endTimestampMillis)) {
            ret = true;
            // Records the data timestamp, not wall-clock time, so spacing follows the data.
            mLastReturnedTrue = endTimestampMillis;
        }
        return ret;
    }

    boolean throttleTimeElapsed(long startTimestampMillis, long endTimestampMillis) {
        boolean ret;
        long tSinceLastMillis = endTimestampMillis - mLastReturnedTrue;
        long xRangeMillis = endTimestampMillis - startTimestampMillis;
        // e.g. a 2 h range is 7,200,000 ms, times 0.001 gives 7200 ms between updates.
        long throttleTimeMillis = (long)((xRangeMillis) * mThrottleFraction);
        // Throttle gaps under one second are not applied, so every call passes.
        if (throttleTimeMillis < MIN_INTERVAL_MILLIS) {
            ret = true;
        } else {
            ret = tSinceLastMillis >= throttleTimeMillis;
        }
        return ret;
    }

}
