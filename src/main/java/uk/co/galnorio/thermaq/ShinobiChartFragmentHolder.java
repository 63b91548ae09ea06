/*
 * Plots a sensor's history as three line series (reading, high alarm and low alarm) on a date-time
 * X axis and a numeric Y axis, with checkpoint events drawn as vertical-line annotations inside
 * the chart fragment held by the superclass. setupChart styles the chart, builds the axes, gives
 * each series a fresh adapter and then registers this object as the axis-range listener; reset
 * runs the same build again. draw appends only the unseen tail when the adapters already start at
 * the same timestamp as the history, and otherwise replots everything. Updates can be held back by
 * a throttle, and are skipped while either axis is panned or zoomed away from its default range.
 * After each batch of points is added, tick spacing and default ranges are worked out again from
 * the data, with the Y range padded and widened to at least MIN_RANGE.
 */
package uk.co.galnorio.thermaq;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Toast;

import com.rentavan.charts.Annotation;
import com.rentavan.charts.AnnotationStyle;
import com.rentavan.charts.AnnotationsManager;
import com.rentavan.charts.Axis;
import com.rentavan.charts.AxisStyle;
import com.rentavan.charts.ChartStyle;
import com.rentavan.charts.Data;
import com.rentavan.charts.DataAdapter;
import com.rentavan.charts.DataPoint;
import com.rentavan.charts.DateFrequency;
import com.rentavan.charts.DateRange;
import com.rentavan.charts.DateTimeAxis;
import com.rentavan.charts.GridlineStyle;
import com.rentavan.charts.LineSeries;
import com.rentavan.charts.LineSeriesStyle;
import com.rentavan.charts.NumberAxis;
import com.rentavan.charts.NumberRange;
import com.rentavan.charts.Range;
import com.rentavan.charts.Series;
import com.rentavan.charts.ShinobiChart;
import com.rentavan.charts.SimpleDataAdapter;
import com.rentavan.charts.SupportChartFragment;
import com.rentavan.charts.TickStyle;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.Sensor;

/**
 * The class is its own axis-range listener, so user pans and zooms feed the mPannedOrZoomedX and
 * mPannedOrZoomedY flags and tick recalculation through onAxisRangeChange.
 */
public class ShinobiChartFragmentHolder extends ChartFragmentHolder implements ThermaQChartView, ShinobiChart.OnAxisRangeChangeListener {

    /**
     * Smallest Y span, in display units, that clampedRange will return. For example, 20 to 22 has
     * centre 21 and becomes 18.5 to 23.5.
     */
    private static final double MIN_RANGE = 5.0;

    // Marker value for a missing reading
    private static final float NO_VALUE = Sensor.NO_VALUE;


    /**
     * Set by onAxisRangeChange when that axis shows something other than its default range, and
     * cleared by setupChart. While either flag is true, draw adds no data and setDefaultRangeX
     * leaves the visible window alone.
     */
    private boolean mPannedOrZoomedX;
    private boolean mPannedOrZoomedY;

    private static final String TAG = "ShinobiChartHolder";
    /**
     * Y label format with at most one decimal place, used when the major tick step is 1 or more.
     */
    private static final DecimalFormat TemperatureLabelFormatWhole = new DecimalFormat("#.#");
    /**
     * Y label format with at most two decimal places, used when setTickSizeY picks a step below 1.
     */
    private static final DecimalFormat TemperatureLabelFormatPart = new DecimalFormat("#.##");

    /**
     * Receives outOfMemory from draw. When no delegate is set, draw shows a toast instead.
     */
    private Delegate mDelegate;
    private ShinobiChart mChart;
    /**
     * Each series is bound to the adapter of the same name in makeLineSeries.
     */
    private LineSeries mReadingSeries;
    private LineSeries mHighAlarmSeries;
    private LineSeries mLowAlarmSeries;
    private NumberAxis mAxisY;
    private DateTimeAxis mAxisX;
    /**
     * Configured line widths are divided by this, so at density 3 a width of 6 is passed to the
     * series as 2.
     */
    private float mScreenDensity;
    /**
     * Built in styleChart and shared by every checkpoint annotation draw creates.
     */
    private AnnotationStyle mCheckpointAnnotationStyle;

    /**
     * Decides whether a non-immediate draw goes ahead, judged from the first and last timestamps.
     * reset clears its state.
     */
    private ChartThrottle mThrottle;

    private float mRawReading;

    /**
     * These initial adapters are replaced by initialiseSeries during setupChart, before makeSeries
     * binds them to series.
     */
    private DataAdapter<Date, Float> mReadingDataAdapter = new SimpleDataAdapter<>();
    private DataAdapter<Date, Float> mHighAlarmDataAdapter = new SimpleDataAdapter<>();
    private DataAdapter<Date, Float> mLowAlarmDataAdapter = new SimpleDataAdapter<>();
    /**
     * How many history events (readings and checkpoints) the adapters hold.
     */
    private int mPlottedEventCount;
    /**
     * While true, the first draw with a non-empty list sets the Y default range from the events
     * themselves. setupChart sets it back to true.
     */
    private boolean mFirstTime = true;

    /**
     * Each constructor creates a fresh throttle and reads styled attributes through init; none of
     * them touches the chart, which only exists once setupChart runs.
     */
    public ShinobiChartFragmentHolder(Context context) {
        super(context);
        mThrottle = new ChartThrottle();
        init(context, null, 0, 0);
    }

    public ShinobiChartFragmentHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        mThrottle = new ChartThrottle();
        init(context, attrs, 0, 0);
    }

    public ShinobiChartFragmentHolder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mThrottle = new ChartThrottle();
        init(context, attrs, defStyle, 0);
    }

    @Override
    public void setUnit(Device.Unit unit) {
        // Only stores the unit. Points already held convert through PlotPoint.getY when they are
        // read, but ranges and ticks are not recomputed here.
        mUnit = unit;
    }

    @Override
    public Device.Unit getUnit() {
        return mUnit;
    }


    /**
     * Copies the ChartView attributes into superclass fields, with these defaults: axes hidden,
     * ten Y labels, now indicator off and elapsed time instead of time of day. The TypedArray is
     * recycled once read.
     */
    private void init(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        Resources resources = context.getResources();
        mScreenDensity = resources.getDisplayMetrics().density;
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChartView, defStyle, defStyleRes);
        mShowAxes = a.getBoolean(R.styleable.ChartView_chart_show_axes, false);
        mMaxLabelsY = a.getInteger(R.styleable.ChartView_chart_max_labels_y, 10);
        mNowIndicatorEnabled = a.getBoolean(R.styleable.ChartView_chart_now_indicator_enabled, false);
        mShowTimeOfDay = a.getBoolean(R.styleable.ChartView_chart_show_time_of_day, false);
        a.recycle();
    }


    @Override
    void setupChart() {
        // Needs mChartFragment to be a SupportChartFragment; any other fragment type fails this
        // cast.
        mChart = ((SupportChartFragment) mChartFragment).getShinobiChart();
        mPannedOrZoomedX = false;
        mPannedOrZoomedY = false;
        // While the axes and series are rebuilt, range changes go to this no-op listener instead
        // of onAxisRangeChange, so they cannot set the panned flags or retune ticks. This object
        // is registered again as the last step.
        mChart.setOnAxisRangeChangeListener(new ShinobiChart.OnAxisRangeChangeListener() {

            @Override
            public void onAxisRangeChange(@SuppressWarnings("rawtypes") Axis axis) {
            }
        });
        mFirstTime = true;
        styleChart();
        makeAxes();
        // Must run before makeSeries, which binds whichever adapters these fields hold at that
        // moment.
        initialiseSeries();
        makeSeries();
        mChart.setOnAxisRangeChangeListener(this);
    }

    /**
     * Paints the chart, canvas and plot area in one colour, colours the crosshair, and builds the
     * checkpoint annotation style.
     */
    private void styleChart() {
        ChartStyle chartStyle = mChart.getStyle();
        chartStyle.setBackgroundColor(resToColor(R.color.colorPrimaryDark));
        chartStyle.setCanvasBackgroundColor(resToColor(R.color.colorPrimaryDark));
        chartStyle.setPlotAreaBackgroundColor(resToColor(R.color.colorPrimaryDark));
        mChart.setStyle(chartStyle);

        mChart.getCrosshair().getStyle().setLineColor(mChartCharacteristics.cursorColor);
        mCheckpointAnnotationStyle = new AnnotationStyle();
        int checkPointColor = mChartCharacteristics.checkpointColor;
        // Keeps the checkpoint colour's red, green and blue but sets alpha to 64 out of 255, so
        // the band is translucent.
        mCheckpointAnnotationStyle.setBackgroundColor(Color.argb(64, Color.red(checkPointColor), Color.green(checkPointColor), Color.blue(checkPointColor)));

    }


    /**
     * Removes all series from the chart, then adds high alarm, low alarm and reading in that
     * order. Only the reading series responds to the crosshair.
     */
    private void makeSeries() {
        clearExistingSeries();
        mHighAlarmSeries = makeLineSeries(mHighAlarmDataAdapter, mChartCharacteristics.highAlarmColor, mChartCharacteristics.alarmLineWidth / mScreenDensity);
        mLowAlarmSeries = makeLineSeries(mLowAlarmDataAdapter, mChartCharacteristics.lowAlarmColor, mChartCharacteristics.alarmLineWidth / mScreenDensity);
        mReadingSeries = makeLineSeries(mReadingDataAdapter, mChartCharacteristics.graphColor, mChartCharacteristics.graphWidth / mScreenDensity);
        mReadingSeries.setCrosshairEnabled(true);
        mHighAlarmSeries.setTitle("High");
        mLowAlarmSeries.setTitle("Low");
        mReadingSeries.setTitle("Reading");
    }

    private void clearExistingSeries() {
        if (mChart != null) {
            // Copies the list first, so removing series does not change the collection being
            // iterated.
            List<Series> seriesList = new ArrayList<Series>(mChart.getSeries());
            for (Series series : seriesList) {
                mChart.removeSeries(series);
            }
        }
    }

    private void makeAxes() {
        makeXAxis();
        makeYAxis();
    }


    /**
     * Y axis with gridlines but no major tick marks. Its label format starts as the whole-number
     * format, and setTickSizeY may change it later.
     */
    private void makeYAxis() {
        mAxisY = new NumberAxis();
        AxisStyle axisStyle = mAxisY.getStyle();
        TickStyle tickStyle = axisStyle.getTickStyle();
        tickStyle.setMajorTicksShown(false);
        tickStyle.setLabelColor(mChartCharacteristics.textColor);
        tickStyle.setLineColor(mChartCharacteristics.textColor);
        GridlineStyle gridlineStyle = axisStyle.getGridlineStyle();
        gridlineStyle.setGridlinesShown(true);
        gridlineStyle.setLineColor(mChartCharacteristics.gridColor);
        mAxisY.setLabelFormat(TemperatureLabelFormatWhole);
        mAxisY.enableGesturePanning(true);
        mAxisY.enableGestureZooming(true);
        mChart.setYAxis(mAxisY);
    }

    private void makeXAxis() {
        // The subclass supplies the X labels through getFormattedString, as time of day or as
        // elapsed time.
        mAxisX = new MyDateTimeAxis();
        mAxisX.enableGesturePanning(true);
        mAxisX.enableGestureZooming(true);
        TickStyle tickStyle = mAxisX.getStyle().getTickStyle();
        tickStyle.setMajorTicksShown(true);
        tickStyle.setLabelColor(mChartCharacteristics.textColor);
        tickStyle.setLineColor(mChartCharacteristics.textColor);
        mChart.setXAxis(mAxisX);
    }


    /**
     * Adds the series to the chart straight away, so callers only keep the returned reference for
     * later styling.
     */
    private LineSeries makeLineSeries(DataAdapter<Date, Float> dataAdapter, int colorRgb, float lineWidth) {
        LineSeries lineSeries = new LineSeries();
        LineSeriesStyle lineSeriesStyle = new LineSeriesStyle();
        lineSeriesStyle.setLineWidth(lineWidth);
        lineSeriesStyle.setLineColor(colorRgb);
        lineSeries.setStyle(lineSeriesStyle);
        lineSeries.setDataAdapter(dataAdapter);
        addSeries(lineSeries);
        return lineSeries;
    }

    private void addSeries(LineSeries lineSeries) {
        mChart.addSeries(lineSeries);
    }


    /**
     * SHINOBI DATA POINT CLASS
     */
    private class PlotPoint extends DataPoint<Date, Float> {

        /**
         * Stores NO_VALUE as Float.NaN, so the adapters never hold the marker as a real
         * temperature.
         */
        PlotPoint(Date timestamp, float tempCelsius) {
            super(timestamp, tempCelsius == NO_VALUE ? Float.NaN : tempCelsius);
        }

        /**
         * Converts the stored value into the outer mUnit each time it is read, so a later setUnit
         * changes what the chart reads without rebuilding points.
         */
        @Override
        public Float getY() {
            Float tempCelsius = super.getY();
            return (tempCelsius != Float.NaN) ? Util.convertToUnit(tempCelsius, mUnit) : Float.NaN;
        }

    }


    /**
     * Creates new adapters instead of clearing the old ones, and zeroes the event count so the
     * next draw replots from index 0.
     */
    private void initialiseSeries() {
        mReadingDataAdapter = new SimpleDataAdapter<>();
        mHighAlarmDataAdapter = new SimpleDataAdapter<>();
        mLowAlarmDataAdapter = new SimpleDataAdapter<>();
        mPlottedEventCount = 0;
    }


    @Override
    public void reset() {
        // Order matters here: the throttle is reset, every series is removed, and then the whole
        // chart is rebuilt through setupChart. mChart must already be set, because
        // removeExistingSeries reads it directly.
        mThrottle.reset();
        removeExistingSeries();
        setupChart();
    }


    private void removeExistingSeries() {
        // The series are gathered into a copy first, so removal does not happen while iterating
        // the chart's own list.
        List<Series<?>> seriesToRemove = new ArrayList<>();
        for (Series<?> series : mChart.getSeries()) {
            seriesToRemove.add(series);
        }
        for (Series<?> series : seriesToRemove) {
            removeSeries(series);
        }
    }

    private void removeSeries(Series<?> series) {
        if (series != null) {
            mChart.removeSeries(series);
        }
    }

    /**
     * readingData is treated as the whole history, not just new events. If the chart's first point
     * has the same timestamp as the first event, only the events after those already plotted are
     * added. For example, 100 plotted and 120 supplied gives iStart 100 and nNewPoints 20.
     * Otherwise everything is replotted from index 0.
     */
    @Override
    public void draw(List<SensorEvent> readingData, boolean immediate) {
        // Turns on the timing log lines below.
        boolean log = true;
        // Runs before the pan/zoom check, so the first non-empty history sets the Y default range
        // even while the user is zoomed.
        if (mFirstTime && (readingData.size() > 0)) {
            mFirstTime = false;
            NumberRange dataRange = numberRangeFromEvents(readingData);
            Log.v(TAG, "draw: first time in: initial data range => " + dataRange);
            setDefaultRangeY(dataRange);
        }

        int iStart = 0;
        int nTotalPoints = readingData.size();
        int nNewPoints = nTotalPoints;

        // An empty list changes nothing: the adapters, annotations and event count keep their
        // current contents.
        if (readingData.size() > 0) {
            // While panned or zoomed nothing is added and mPlottedEventCount stays the same, so a
            // later draw with the same start picks up the missed events.
            if (!isPannedOrZoomed()) {
                // Only append the new points when the chart already holds the start of this data
                if (mReadingDataAdapter.size() > 0) {
                    // Compares the first plotted point's millisecond time with the first event's
                    // timestamp. A match means the history still starts where the chart does.
                    if (mReadingDataAdapter.get(0).getX().getTime() == readingData.get(0).getTimestampMillis()) {
                        iStart = mPlottedEventCount;
                        nNewPoints = readingData.size() - mPlottedEventCount;
                    }
                }

                // Zero or fewer new points, for example 100 plotted and 100 supplied, skips all
                // work.
                if (nNewPoints > 0) {
                    try {
                        AnnotationsManager annotationsManager = mChart.getAnnotationsManager();
                        long chartStartMillis = readingData.get(0).getTimestampMillis();
                        long chartEndMillis = readingData.get(readingData.size() - 1).getTimestampMillis();
                        // Passing immediate skips the throttle. A suppressed draw leaves
                        // mPlottedEventCount as it was, so these events are included next time.
                        if (immediate || shouldUpdate(chartStartMillis, chartEndMillis)) {

                            Log.v("CHART", String.format("%d New points, %d Total points", nNewPoints, nTotalPoints));

                            List<PlotPoint> newValues = new ArrayList<PlotPoint>(nNewPoints);
                            List<PlotPoint> newHighAlarms = new ArrayList<PlotPoint>(nNewPoints);
                            List<PlotPoint> newLowAlarms = new ArrayList<PlotPoint>(nNewPoints);


                            // The history no longer starts where the chart does, so all three
                            // adapters and the checkpoint annotations are emptied before replotting.
                            if (iStart == 0) {
                                clearExistingReadings();
                                annotationsManager.removeAllAnnotations();
                            }

                            long tBefore = System.currentTimeMillis();
                            // Each reading adds one point to all three lists, which keeps the
                            // adapters the same length. A checkpoint only adds an annotation, so
                            // ten events with two checkpoints give eight points per adapter and a
                            // count of ten.
                            for (int i = iStart; i < readingData.size(); i++) {
                                SensorEvent sensorEvent = readingData.get(i);
                                Date date = new Date(sensorEvent.getTimestampMillis());
                                switch (sensorEvent.getType()) {
                                    case READING:
                                        SensorReading sensorReading = (SensorReading) sensorEvent;
                                        // Only the reading value goes through roundedReading;
                                        // alarm levels are plotted as supplied.
                                        newValues.add(new PlotPoint(date, roundedReading(sensorReading.getValue())));
                                        newHighAlarms.add(new PlotPoint(date, sensorReading.getHighAlarm()));
                                        newLowAlarms.add(new PlotPoint(date, sensorReading.getLowAlarm()));
                                        break;
                                    case CHECKPOINT:
                                        Annotation annotation = annotationsManager.addVerticalLineAnnotation(date, 4.0f, mChart.getXAxis(), mChart.getYAxis());
                                        annotation.setStyle(mCheckpointAnnotationStyle);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            long tAfter = System.currentTimeMillis();
                            if (log) Log.v("CHART", String.format("Shinobi: time to prepare %d points = %d ms", nNewPoints, (tAfter - tBefore)));

                            tBefore = tAfter;
                            addValuesToChart(newValues, newHighAlarms, newLowAlarms);
                            // Set to the full history size, which the next draw uses as its
                            // starting index when the timestamps still match.
                            mPlottedEventCount = readingData.size();
                            tAfter = System.currentTimeMillis();
                            if (log) Log.v("CHART", String.format("Shinobi: time to add %d points = %d ms", nNewPoints, (tAfter - tBefore)));

                        } else {
                            if (log) Log.v("CHART", String.format("Draw of %d points suppressed", nNewPoints));
                        }
                    } catch (OutOfMemoryError e) {
                        Log.e(TAG, "OUT OF MEMORY ERROR WHEN PREPARING GRAPH DATA");
                        if (mDelegate != null) mDelegate.outOfMemory();
                        else {
                            Toast.makeText(getContext(), R.string.insufficient_memory_to_draw_all_graphs, Toast.LENGTH_LONG).show();
                            mReadingDataAdapter.clear();
                            System.gc();
                        }
                    }

                }
            }
        }
    }

    /**
     * Converts the Celsius value to the display unit, rounds it with
     * Util.roundAwayFromZeroTo1DecimalPlace, and converts it back, so the stored point matches the
     * rounded display value. NO_VALUE passes through unchanged for PlotPoint to replace.
     */
    private float roundedReading(float rawReading) {
        if (rawReading != NO_VALUE) {
            float tempInUnit = Util.convertToUnit(rawReading, mUnit);
            float roundedTempInUnit = Util.roundAwayFromZeroTo1DecimalPlace(tempInUnit);
            rawReading = Util.convertToCelsius(roundedTempInUnit, mUnit);
        }
        return rawReading;
    }


    private boolean shouldUpdate(long chartStartMillis, long chartEndMillis) {
        // With no throttle every draw proceeds.
        if (mThrottle == null) return true;
        return mThrottle.shouldUpdate(chartStartMillis, chartEndMillis);
    }

    @Override
    public void drawSaved(List<SavedSensorReading> data, Device.Unit unit) {
        if (data.size() > 0) {
            setDefaultRangeY(numberRangeFromSavedReadings(data));

            reset();
            setUnit(unit);

            int nReadings = data.size();
            List<PlotPoint> values = new ArrayList<>(nReadings);
            List<PlotPoint> highAlarms = new ArrayList<>(nReadings);
            List<PlotPoint> lowAlarms = new ArrayList<>(nReadings);

            for (SavedSensorReading savedSensorReading : data) {
                Date date = new Date(savedSensorReading.getTimestampMillis());
                values.add(new PlotPoint(date, roundedReading(savedSensorReading.getValue())));
                highAlarms.add(new PlotPoint(date, savedSensorReading.getHighAlarm()));
                lowAlarms.add(new PlotPoint(date, savedSensorReading.getLowAlarm()));
            }
            setDefaultRangeY(numberRangeFromSavedReadings(data));
            addValuesToChart(values, highAlarms, lowAlarms);
        }


    }


    /**
     * Skips checkpoints and counts alarm levels along with values, so the range also covers the
     * alarm lines. The result is in the display unit and at least MIN_RANGE wide.
     */
    private NumberRange numberRangeFromEvents(List<SensorEvent> events) {
        float rangeMin = NO_VALUE;  // Initial min & max = NO_VALUE.  Any reading value will pull min & max to sensible value
        float rangeMax = NO_VALUE;
        for (SensorEvent event : events) {
            if (event.isReading()) {
                SensorReading sensorReading = (SensorReading) event;
                float value = sensorReading.getValue();
                float lowAlarm = sensorReading.getLowAlarm();
                float highAlarm = sensorReading.getHighAlarm();
                rangeMax = Util.maxOf4(rangeMax, value, lowAlarm, highAlarm);
                rangeMin = Util.minOf4(rangeMin, value, lowAlarm, highAlarm);
            }
        }
        return clampedRange(Util.convertToUnit(rangeMin, mUnit), Util.convertToUnit(rangeMax, mUnit));

    }

    /**
     * Same scan as numberRangeFromEvents, but every saved item counts as a reading.
     */
    private NumberRange numberRangeFromSavedReadings(List<SavedSensorReading> readings) {
        float rangeMin = NO_VALUE;  // Initial min & max = NO_VALUE.  Any reading value will pull min & max to sensible value
        float rangeMax = NO_VALUE;
        for (SavedSensorReading sensorReading : readings) {
            float value = sensorReading.getValue();
            float lowAlarm = sensorReading.getLowAlarm();
            float highAlarm = sensorReading.getHighAlarm();
            rangeMax = Util.maxOf4(rangeMax, value, lowAlarm, highAlarm);
            rangeMin = Util.minOf4(rangeMin, value, lowAlarm, highAlarm);
        }
        return clampedRange(Util.convertToUnit(rangeMin, mUnit), Util.convertToUnit(rangeMax, mUnit));

    }


    /**
     * Appends to all three adapters, works out tick spacing from the current displayed ranges,
     * resets both default ranges from the axes' data ranges, and then redraws. Each step's
     * duration is logged.
     */
    private void addValuesToChart(List<PlotPoint> values, List<PlotPoint> highAlarms, List<PlotPoint> lowAlarms) {
        boolean log = true;
        long tBefore = System.currentTimeMillis();
        mReadingDataAdapter.addAll(values);
        mHighAlarmDataAdapter.addAll(highAlarms);
        mLowAlarmDataAdapter.addAll(lowAlarms);
        long tAfter = System.currentTimeMillis();
        if (log)
            Log.v("CHART", String.format("Shinobi: time to transfer %d points = %d ms", values.size(), (tAfter - tBefore)));
        tBefore = tAfter;
        setTickSizes();
        tAfter = System.currentTimeMillis();
        if (log)
            Log.v("CHART", String.format("Shinobi: time to set Tick Sizes for %d points = %d ms", values.size(), (tAfter - tBefore)));
        tBefore = tAfter;
        setDefaultRangeFromDataRange();
        tAfter = System.currentTimeMillis();
        if (log)
            Log.v("CHART", String.format("Shinobi: time to set default range for %d points = %d ms", values.size(), (tAfter - tBefore)));
        tBefore = tAfter;
        mChart.redrawChart();
        tAfter = System.currentTimeMillis();
        if (log)
            Log.v("CHART", String.format("Shinobi: time to redraw %d points = %d ms", values.size(), (tAfter - tBefore)));

    }

    /**
     * Zeroing the count with the adapters keeps draw's iStart logic consistent with what is
     * plotted.
     */
    private void clearExistingReadings() {
        mReadingDataAdapter.clear();
        mHighAlarmDataAdapter.clear();
        mLowAlarmDataAdapter.clear();
        mPlottedEventCount = 0;
    }

    private void setDefaultRangeFromDataRange() {
        setDefaultRangeX();
        setDefaultRangeY();
    }

    /**
     * Takes the Y axis's own data range, clamps it to MIN_RANGE and then pads it through the
     * overload below.
     */
    private void setDefaultRangeY() {
        double yRangeMin = ((NumberRange) mAxisY.getDataRange()).getMinimum();
        double yRangeMax = ((NumberRange) mAxisY.getDataRange()).getMaximum();
        setDefaultRangeY(clampedRange((float) yRangeMin, (float) yRangeMax));
    }

    private NumberRange clampedRange(float min, float max) {
        if (max == NO_VALUE)
            min = max = 0;    // No readings: centre the range on 0
        if (max - min < MIN_RANGE) {
            float displayCenter = (max + min) / 2;
            float displayHalfRange = (float) MIN_RANGE / 2;
            min = displayCenter - displayHalfRange;
            max = displayCenter + displayHalfRange;
        }
        return new NumberRange((double) min, (double) max);
    }

    /**
     * A zero span gets two units either side, so 21 becomes 19 to 23. A normal span gets 5%
     * padding on each end, so 10 to 30 becomes 9 to 31. A NaN span falls back to -2.5 to 2.5.
     */
    private void setDefaultRangeY(NumberRange numberRange) {

        NumberRange defaultRange = (NumberRange) mAxisY.getDefaultRange();
        NumberRange newDefaultRange;


        if (numberRange.getSpan() == 0) {
            double yMid = numberRange.getMinimum();
            double yMin = yMid - 2.0;
            double yMax = yMid + 2.0;
            newDefaultRange = new NumberRange(yMin, yMax);
        } else if (!Double.isNaN(numberRange.getSpan())) {
            double extraSpace = numberRange.getSpan() * 0.05;
            Double minimumValueY = numberRange.getMinimum() - extraSpace;
            Double maximumValueY = numberRange.getMaximum() + extraSpace;
            newDefaultRange = new NumberRange(minimumValueY, maximumValueY);
        } else {
            newDefaultRange = new NumberRange(-MIN_RANGE / 2, MIN_RANGE / 2);
        }
        // The default range is only set when it differs from the current one, which avoids extra
        // range-change callbacks.
        if (defaultRange == null || !defaultRange.equals(newDefaultRange)) {
            mAxisY.setDefaultRange(newDefaultRange);
        }

    }

    /**
     * Builds the X default range from the data range, trimmed to the last Defs.TRIM_CHARTS_SECONDS
     * when that is positive and shorter than the span. Each side gets max(3, ceil(5% of span))
     * seconds of padding, so 600 s gives 30 s and 20 s gives 3 s.
     */
    private void setDefaultRangeX() {

        DateRange dateRange = (DateRange) mAxisX.getDataRange();
        DateRange oldDefaultRange = (DateRange) mAxisX.getDefaultRange();

        Date dataStartDate = dateRange.getMinimum();
        Date dataEndDate = dateRange.getMaximum();

        // The span is used as seconds here, both for trimming and for padding.
        double dataSpanInSecondsDouble = dateRange.getSpan();

        long trimToSeconds = Defs.TRIM_CHARTS_SECONDS;    // Seconds to trim from the start; 0 disables trimming
        if (trimToSeconds > 0 && (dataSpanInSecondsDouble > trimToSeconds)) {
            dataStartDate.setTime(dataEndDate.getTime() - (1000 * trimToSeconds));
        }

        long extraSpace = (int) Math.max(3, Math.ceil((.05 * dataSpanInSecondsDouble)));
        Date newStartDate = new Date(dataStartDate.getTime() - extraSpace * 1000);
        Date newEndDate = new Date(dataEndDate.getTime() + extraSpace * 1000);

        DateRange newDefaultRange = new DateRange(newStartDate, newEndDate);
        // An empty or reversed range is left unapplied, and the axis keeps its old default.
        if (!isValidDateRange(newDefaultRange)) {
            return;
        }
        if (oldDefaultRange == null || !oldDefaultRange.equals(newDefaultRange)) {
            mAxisX.setDefaultRange(newDefaultRange);
            // The visible window follows the new default only when the user has not panned or
            // zoomed.
            if (!isPannedOrZoomed()) {
                mAxisX.requestCurrentDisplayedRange(newDefaultRange.getMinimum(), newDefaultRange.getMaximum(), false, false);
            }
        }
    }

    /**
     * Valid only when both ends exist and the start is strictly earlier than the end.
     */
    private boolean isValidDateRange(DateRange range) {
        return (
                range.getMinimum() != null &&
                        range.getMaximum() != null &&
                        range.getMinimum().compareTo(range.getMaximum()) < 0);
    }


    private int resToColor(int colorResId) {
        return Util.colorFromResource(getContext(), colorResId);
    }

    /**
     * Runs only with more than one reading point. Both axes are always processed, because each
     * result is assigned before they are combined.
     */
    private boolean setTickSizes() {
        boolean ret = false;
        if (mReadingDataAdapter.size() > 1) {
            boolean modX = setTickSizeX();
            boolean modY = setTickSizeY();
            ret = modX || modY;
        }
        return ret;
    }

    /**
     * Starts from a step of 1 and doubles or halves it until the span holds 4 to 6 steps. A span
     * of 20 goes 1, 2, 4, giving step 4 with the whole format. A span of 2 gives 0.5 with the
     * two-decimal format. A span of 5 changes nothing, so the previous step and format stay.
     */
    private boolean setTickSizeY() {
        boolean modified = false;
        boolean ret = false;
        NumberRange displayedRange = (NumberRange) mAxisY.getCurrentDisplayedRange();
        if (displayedRange != null) {
            double yRangeSize = displayedRange.getSpan();

            // Aim for between 4 and 6 major ticks
            double yTickSize = 1;
            while (yRangeSize / yTickSize > 6) {
                yTickSize *= 2;
                modified = true;
            }
            while (yRangeSize / yTickSize < 4) {
                yTickSize /= 2;
                modified = true;
            }

            if (modified) {
                DecimalFormat labelFormat;

                if (yTickSize < 1) {
                    labelFormat = TemperatureLabelFormatPart;
                } else {
                    labelFormat = TemperatureLabelFormatWhole;
                }

                mAxisY.setLabelFormat(labelFormat);
                mAxisY.setMajorTickFrequency(yTickSize);
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Picks spacing from the table for the displayed span. The axis is changed only when the major
     * frequency differs from the current one. Major tick marks are hidden, and minor marks are
     * shown only when the entry has a minor frequency.
     */
    private boolean setTickSizeX() {
        boolean modified = false;
        DateFrequency currentMajorTickSize = mAxisX.getMajorTickFrequency();
        DateRange dateRange = (DateRange) mAxisX.getCurrentDisplayedRange();
        DateRangeTickSize tickSize = tickSizeForDateRange(dateRange);

        if (currentMajorTickSize == null || !currentMajorTickSize.equals(tickSize.majorTicks)) {
            TickStyle tickStyle = mAxisX.getStyle().getTickStyle();
            tickStyle.setMajorTicksShown(false);
            mAxisX.setMajorTickFrequency(tickSize.majorTicks);
            DateFrequency minorTickSize = tickSize.minorTicks;
            tickStyle.setMinorTicksShown(minorTickSize != null);
            if (minorTickSize != null) {
                mAxisX.setMinorTickFrequency(minorTickSize);
            }
            modified = true;
        }

        return modified;
    }

    /**
     * seconds is the longest span an entry covers; it is 0 for entries computed outside the table.
     */
    private static class DateRangeTickSize {
        int seconds;
        DateFrequency majorTicks;
        DateFrequency minorTicks;

        public DateRangeTickSize(int seconds, DateFrequency major, DateFrequency minor) {
            super();
            this.seconds = seconds;
            this.majorTicks = major;
            this.minorTicks = minor;
        }
    }

    /**
     * Must stay in ascending order of seconds, because tickSizeForDateRange takes the first entry
     * whose seconds are at least the span.
     */
    private final static DateRangeTickSize DateRangeTickSizes[] = {
            new DateRangeTickSize(5, new DateFrequency(1, DateFrequency.Denomination.SECONDS), new DateFrequency(1, DateFrequency.Denomination.SECONDS)),
            new DateRangeTickSize(15, new DateFrequency(5, DateFrequency.Denomination.SECONDS), new DateFrequency(1, DateFrequency.Denomination.SECONDS)),
            new DateRangeTickSize(60, new DateFrequency(15, DateFrequency.Denomination.SECONDS), new DateFrequency(1, DateFrequency.Denomination.SECONDS)),
            new DateRangeTickSize(240, new DateFrequency(1, DateFrequency.Denomination.MINUTES), new DateFrequency(10, DateFrequency.Denomination.SECONDS)),
            new DateRangeTickSize(480, new DateFrequency(2, DateFrequency.Denomination.MINUTES), new DateFrequency(10, DateFrequency.Denomination.SECONDS)),
            new DateRangeTickSize(900, new DateFrequency(5, DateFrequency.Denomination.MINUTES), new DateFrequency(1, DateFrequency.Denomination.MINUTES)),
            new DateRangeTickSize(1800, new DateFrequency(10, DateFrequency.Denomination.MINUTES), new DateFrequency(2, DateFrequency.Denomination.MINUTES)), // 30 Minutes
            new DateRangeTickSize(3600, new DateFrequency(20, DateFrequency.Denomination.MINUTES), new DateFrequency(5, DateFrequency.Denomination.MINUTES)), // 1 Hour
            new DateRangeTickSize(7200, new DateFrequency(30, DateFrequency.Denomination.MINUTES), new DateFrequency(15, DateFrequency.Denomination.MINUTES)), // 2 Hours
    };

    /**
     * For example, a 200 s span matches the 240 entry, giving 1 minute major and 10 s minor ticks.
     * Beyond 7200 s the major step is span/240 minutes rounded down to a multiple of 15, so 10800
     * s gives 45 minutes major and 22 minutes minor.
     */
    private DateRangeTickSize tickSizeForDateRange(DateRange dateRange) {
        DateRangeTickSize tickSize = null;
        int dateRangeSizeSeconds = (int) dateRange.getSpan();
        int i;
        for (i = 0; i < DateRangeTickSizes.length; i++) {
            tickSize = DateRangeTickSizes[i];
            if (dateRangeSizeSeconds <= tickSize.seconds) {
                break;
            }
        }
        if (i == DateRangeTickSizes.length) {
            int minutesPerMajorTickIdeal = dateRangeSizeSeconds / (4 * 60);
            int minutesPerMajorTick = minutesPerMajorTickIdeal / 15 * 15;
            tickSize = new DateRangeTickSize(0, new DateFrequency(minutesPerMajorTick, DateFrequency.Denomination.MINUTES), new DateFrequency(minutesPerMajorTick / 2, DateFrequency.Denomination.MINUTES));
        }
        return tickSize;
    }


    @SuppressWarnings("unused")
    private int tickSecondsSizeForDateRange(DateRange dateRange) {
        int dateRangeSizeSeconds = (int) dateRange.getSpan();
        int tickSecondsSize = 60;
        int majorTickCount = (dateRangeSizeSeconds / tickSecondsSize);
        while (majorTickCount > 4) {
            tickSecondsSize *= 2;
            majorTickCount = (dateRangeSizeSeconds / tickSecondsSize);
        }
        while (majorTickCount < 3) {
            if (tickSecondsSize < 1)
                break;
            switch (tickSecondsSize) {
                case 60:
                    tickSecondsSize = 30;
                    break;
                case 30:
                    tickSecondsSize = 15;
                    break;
                case 15:
                    tickSecondsSize = 10;
                    break;
                case 10:
                    tickSecondsSize = 5;
                    break;
                case 5:
                    tickSecondsSize = 1;
                    break;
                default:
                    tickSecondsSize /= 2;
                    break;
            }
            majorTickCount = (dateRangeSizeSeconds / tickSecondsSize);
        }
        return tickSecondsSize;
    }

    /**
     * An axis counts as changed when it has a default range and its displayed range is missing or
     * different. Any axis other than mAxisX is handled as Y. Double tap resets a changed axis to
     * its default and zooms in otherwise.
     */
    @Override
    public void onAxisRangeChange(Axis axis) {
        Range defaultRange = axis.getDefaultRange();
        Range displayedRange = axis.getCurrentDisplayedRange();

        boolean changed = (defaultRange != null) && ((displayedRange == null) || (! defaultRange.equals(displayedRange)));
        if (axis == mAxisX) {
            setTickSizeX();
            mPannedOrZoomedX = changed;
        } else {
            setTickSizeY();
            mPannedOrZoomedY = changed;
        }
        axis.setDoubleTapBehavior(changed ? Axis.DoubleTapBehavior.RESET_TO_DEFAULT_RANGE : Axis.DoubleTapBehavior.ZOOM_IN);
    }

    private boolean isPannedOrZoomed() {
        return mPannedOrZoomedX || mPannedOrZoomedY;
    }

    @Override
    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public void setShowTimeOfDayOnAxis(boolean showTimeOfDayOnAxis) {
        // Read each time an X label is formatted, so it takes effect at the next redraw.
        mShowTimeOfDay = showTimeOfDayOnAxis;
    }

    /**
     * With time of day on and more than one point, data spanning over 24 hours gets weekday and
     * hour:minute labels, and shorter data gets the axis's default format. With one point or none
     * the label is empty. Otherwise labels show elapsed time.
     */
    private class MyDateTimeAxis extends DateTimeAxis {
        @Override
        public String getFormattedString(Date date) {
            String ret = "";
            if (mShowTimeOfDay) {
                if (mReadingDataAdapter.size() > 1) {
                    Date first = mReadingDataAdapter.get(0).getX();
                    Date last = mReadingDataAdapter.get(mReadingDataAdapter.size() - 1).getX();
                    long seconds = (last.getTime() - first.getTime()) / 1000;
                    if (seconds > (60 * 60 * 24)) {
                        DateFormat formatter = new SimpleDateFormat("EE HH:mm");
                        ret = formatter.format(date);
                    } else {
                        ret = super.getFormattedString(date);
                    }
                }
            } else {
                ret = formatElapsedTime(date);
            }
            // Each label is passed on as the expected longest label, so the axis sizes itself to
            // the most recent text.
            setExpectedLongestLabel(ret);
            return ret;
        }
    }

    /**
     * Elapsed time runs from the first reading point as hours:minutes:seconds, with hours not
     * wrapped at 24: 3725 s gives 1:02:05 and 90000 s gives 25:00:00. With one point or none it
     * shows 0:00:00, and times before the first point give an empty label.
     */
    private String formatElapsedTime(Date date) {
        long totalSecondsElapsed = 0;
        if (mReadingDataAdapter.size() > 1) {
            totalSecondsElapsed = (date.getTime() - mReadingDataAdapter.get(0).getX().getTime()) / 1000;
        }
        int seconds = (int) (totalSecondsElapsed % 60);
        int totalMinutes = (int) totalSecondsElapsed / 60;
        String ret;
        if (0 > totalSecondsElapsed) {
            ret = "";
        } else if ((totalMinutes / 60) < 24) {
            int hours = totalMinutes / 60;
            int minutes = totalMinutes % 60;
            ret = String.format("%d:%02d:%02d", hours, minutes, seconds);
        } else {
            int hours = totalMinutes / 60;
            int minutes = totalMinutes % 60;
            ret = String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return ret;
    }

    class CustomDataAdapter<Tx, Ty> extends DataAdapter<Tx, Ty> {
        private int pendingUpdates = 0;

        @Override
        public boolean add(Data<Tx, Ty> dataPoint) {
            boolean ret = super.add(dataPoint);
            if (ret) {
                pendingUpdates++;
            }
            if (pendingUpdates >= 10) {
                notifyDataChanged();
                pendingUpdates = 0;
            }
            return ret;
        }
    }
}
