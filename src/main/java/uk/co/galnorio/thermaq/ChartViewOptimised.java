/*
 * Renders a chart of sensor readings over time as an Android view. It draws a reading line, high
 * and low alarm lines with value labels, vertical checkpoint lines, a horizontal grid, axis labels
 * and an optional "now" marker. Callers hand in a list of live events or saved readings, which is
 * copied into a snapshot iterator; axis ranges and labels are computed from it, and the points
 * become Paths, built on the calling thread or on a new worker thread. onDraw only paints what
 * DrawingState has prepared. A thread-id lock keeps path building and onDraw apart: onDraw skips a
 * frame while a worker holds the lock, and the worker posts an invalidate once it releases it.
 */
package uk.co.galnorio.thermaq;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.util.Pair;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.TimeZone;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.Sensor;
import uk.co.galnorio.thermaq.util.Font;

/**
 * Displays a chart, exposing the android view interface.
 */
public class ChartViewOptimised extends View implements ThermaQChartView {
    protected static final String TAG = "CVOptim";

    /**
     * Each chart has its own formats, since charts build their labels on their own worker
     * threads. Their time zone is set again before each use.
     */
    private final DateFormat TimeFormat = new SimpleDateFormat("HH:mm");
    private final DateFormat NowFormat = new SimpleDateFormat("HH:mm:ss");

    /**
     * Upper bounds on how many labels each axis shows; DrawingState's label arrays are sized from
     * them, and generateLabelsY/X never produce more. mMaxLabelsY can be replaced from the layout
     * attribute. Both must be at least 2 so computeIntervalsPerSegment has at least one segment to
     * aim for.
     */
    private int mMaxLabelsY = 10;
    private int mMaxLabelsX = 6;

    private ChartCharacteristics mChartCharacteristics = new ChartCharacteristics();

    /**
     * Starting insets from the default characteristics; setInsets replaces all four once init has
     * read the styled characteristics.
     */
    private float mInsetLeftX = (int) (3f * mChartCharacteristics.axisLabelSize);
    private float mInsetRightX = 50;
    private float mInsetTop = mChartCharacteristics.axisLabelSize * 2f;
    private float mInsetBottom = mChartCharacteristics.axisLabelSize * 2.5f;
    /**
     * Y axis limits are rounded to multiples of this many degrees on the chart's internal scale,
     * which is Celsius because plotted values are converted back to Celsius.
     */
    private int mLabelIntervalY = 2;
    /**
     * Baseline offset, in pixels, of the now-time text below the graph's top edge.
     */
    private float mNowIndicatorY = 4;
    /**
     * Pixels kept free to the right of the now line: generateNowIndicator stretches the X scale so
     * that now lands this far inside the graph's right edge.
     */
    private float mNowIndicatorXInset = 50;

    // Paints
    private Paint mPaintAxis, mPaintGrid, mPaintNowIndicator, mPaintLabels, mPaintCheckpoint;
    private Paint mPaintGraph;
    private Paint mPaintAlarmLineHigh;
    private Paint mPaintAlarmLineLow;

    private Device.Unit mUnit = Device.Unit.CELSIUS;
    /**
     * The request comes from the layout attribute. The enabled flag is recomputed by setDimensions
     * for each chart and also needs a recent last reading.
     */
    private boolean mNowIndicatorRequested = true;
    private boolean mNowIndicatorEnabled = mNowIndicatorRequested;
    /**
     * When false, the axis path is still built but never drawn.
     */
    private boolean mShowAxes = false;

    // Other
    Calendar mCalendar = GregorianCalendar.getInstance();
    /**
     * Set by onMeasure to the view bounds minus the insets; all pixel mapping is relative to it.
     */
    private Rect mGraphRect = new Rect();  // rect used for rendering graph in.

    private Typeface mTypeface;
    private DrawingState mDrawingState = new DrawingState();

    /**
     * Counts frames that actually rendered under the drawing lock.
     */
    private int mDrawCount = 0;
    private int mOnDrawCount;

    private ThermaQChartView.Delegate mDelegate;
    /**
     * Decides whether a live update that is not forced gets redrawn; a null throttle lets every
     * update through.
     */
    private ChartThrottle mThrottle = new ChartThrottle();
    /**
     * Set on the first measure with positive width and height.
     */
    private boolean mMeasured = false;

    private boolean mShowTimeOfDay = true;
    /**
     * Id of the thread holding the drawing lock, or 0 when free; Java thread ids are positive, so
     * 0 never names a thread.
     */
    private long mDrawingThreadId = 0;

    /*
     * Drawing lock - only one thread at a time may be running draw code
     */
    synchronized private boolean trySetDrawingLock() {
        boolean got = false;
        if (mDrawingThreadId == 0) {
            mDrawingThreadId = Thread.currentThread().getId();
            got = true;
        }
        return got;
    }

    synchronized private boolean isDrawingLocked() {
        return mDrawingThreadId != 0;
    }

    /**
     * Only the holder may release. Releasing a free lock, or another thread's lock, throws, so
     * each release must pair with a successful trySetDrawingLock.
     */
    synchronized private void releaseDrawingLock() {
        long threadId = Thread.currentThread().getId();
        if (mDrawingThreadId == 0) {
            throw new IllegalStateException(String.format("thread %d tried to release drawing lock when it was not locked", threadId));
        } else if (mDrawingThreadId != threadId) {
            throw new IllegalStateException(String.format("thread %d tried to release drawing lock held by thread %d", threadId, mDrawingThreadId));
        }
        mDrawingThreadId = 0;
    }

    /**
     * Every performance log in this class is guarded by this check, so with false they are all
     * skipped.
     */
    private static boolean shouldLogPerformance() {
        return false;
    }

    private boolean shouldUpdate(long firstReadingMillis, long nowMillis) {
        return mThrottle == null || mThrottle.shouldUpdate(firstReadingMillis, nowMillis);
    }

    @Override
    public void setUnit(Device.Unit unit) {
        this.mUnit = unit;
    }

    @Override
    public Device.Unit getUnit() {
        return mUnit;
    }

    public ChartViewOptimised(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public ChartViewOptimised(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public ChartViewOptimised(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(21)
    public ChartViewOptimised(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Order matters: the styled characteristics must be read before setInsets and makePaints,
     * which size and colour everything from them.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        if (shouldLogPerformance()) {
            Log.v(Defs.TAG_PERF, "CHART CONSTRUCTED...");
        }
        mTypeface = Font.getDefaultFont(getContext());

        getAttributes(context, attrs, defStyleAttr, defStyleRes);
        mChartCharacteristics.get(context, attrs, defStyleAttr, defStyleRes);

        setInsets();
        makePaints();
    }

    /**
     * Called from every constructor, so the now-indicator request ends up false unless the
     * attribute sets it, whatever the field's initial value.
     */
    private void getAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ChartView, defStyleAttr, defStyleRes);
        {
            mShowAxes = array.getBoolean(R.styleable.ChartView_cv_showAxes, false);
            mMaxLabelsY = array.getInteger(R.styleable.ChartView_mMaxLabelsY, 10);
            // The drawing state was built with the default count, before the attributes were read.
            mDrawingState.mLabelsY = new String[mMaxLabelsY];
            mNowIndicatorRequested = array.getBoolean(R.styleable.ChartView_cv_showNowIndicator, false);
        }
        array.recycle();
    }

    /**
     * The top inset leaves room for the now-time text and the right inset for alarm labels drawn
     * just past the graph's right edge. The bottom and left insets hold the X and Y axis labels.
     */
    private void setInsets() {
        mInsetTop = mChartCharacteristics.labelSize * 1.5f;
        mInsetBottom = mChartCharacteristics.axisLabelSize * 2f;
        mInsetLeftX = mChartCharacteristics.axisLabelSize * 2.5f;
        mInsetRightX = mChartCharacteristics.labelSize * 2.5f;
    }

    /**
     * Grid and checkpoint paints get alpha 64 and 128 out of 255, so they show translucent behind
     * the reading line, which is opaque and has round joins.
     */
    private void makePaints() {
        mPaintAxis = makeStrokePaint(mChartCharacteristics.textColor, 2);
        mPaintGrid = makeStrokePaint(mChartCharacteristics.gridColor, mChartCharacteristics.gridWidth, 64);
        mPaintNowIndicator = makeNowIndicatorPaint();
        mPaintGraph = makeStrokePaint(mChartCharacteristics.graphColor, mChartCharacteristics.graphWidth);
        mPaintGraph.setStrokeJoin(Paint.Join.ROUND);
        mPaintAlarmLineHigh = makeAlarmLinePaint(mChartCharacteristics.highAlarmColor);
        mPaintAlarmLineLow = makeAlarmLinePaint(mChartCharacteristics.lowAlarmColor);
        mPaintLabels = makeLabelPaint(mChartCharacteristics.textColor, mChartCharacteristics.axisLabelSize);
        mPaintCheckpoint = makeStrokePaint(mChartCharacteristics.checkpointColor, mChartCharacteristics.checkpointLineWidth, 128);
    }

    /**
     * The same paint strokes an alarm line and fills its label. Left alignment makes the text
     * start at the graph's right edge, where drawAlarmLine places it.
     */
    private Paint makeAlarmLinePaint(int color) {
        final Paint paint;
        paint = makeStrokePaint(color, mChartCharacteristics.alarmLineWidth);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(mChartCharacteristics.labelSize);
        paint.setTypeface(mTypeface);
        return paint;
    }

    /**
     * Centred so the now-time text sits over the now line, at 0.6 of the label size.
     */
    private Paint makeNowIndicatorPaint() {
        final Paint paint;
        paint = makeStrokePaint(Color.WHITE, mChartCharacteristics.cursorWidth);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(mChartCharacteristics.labelSize * .6f);
        return paint;
    }

    /**
     * setAlpha comes after setColor, so the alpha argument replaces whatever alpha the colour
     * carried.
     */
    protected Paint makeStrokePaint(int color, float width, int alpha) {
        final Paint paint;
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(width);
        paint.setColor(color);
        paint.setAlpha(alpha);
        return paint;
    }

    protected Paint makeStrokePaint(int color, float width) {
        return makeStrokePaint(color, width, 0xff);
    }

    private Paint makeLabelPaint(int color, float size) {
        final Paint paint;
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(size);
        paint.setTypeface(mTypeface);
        paint.setColor(color);
        return paint;
    }

    /**
     * Recomputes the graph area on every measure. A zero width or height leaves both the previous
     * rect and mMeasured untouched.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int wd = getMeasuredWidth();
        int ht = getMeasuredHeight();

        if (wd > 0 && ht > 0) {
            mGraphRect.set((int) mInsetLeftX, (int) mInsetTop, wd - (int) mInsetRightX, ht - (int) mInsetBottom);
            mMeasured = true;
        }
    }

    /**
     * A cursor over one of two element types, so the chart code reads timestamps, values and
     * alarms the same way for live events and for saved readings. The getters read mCurrentEvent,
     * which the move methods set; moveToStart followed by repeated moveToNext visits every element
     * once.
     */
    private abstract static class EventIterator<T> {
        protected T mCurrentEvent;
        protected List<T> mList;
        private ListIterator<T> mIter;

        private EventIterator(List<T> list) {
            mList = list;
            mIter = list.listIterator();
        }

        private List<T> list() {
            return mList;
        }

        abstract float getReading();

        abstract float getHighAlarm();

        abstract float getLowAlarm();

        abstract long getTimestampMillis();

        abstract SensorEvent eventFrom(T event);

        abstract SensorEvent.Type getType();

        /**
         * Returns false at the end of the list, and also when the next element is null, which ends
         * a walk early.
         */
        private boolean moveToNext() {
            boolean ok = mIter.hasNext();
            mCurrentEvent = ok ? mIter.next() : null;
            return mCurrentEvent != null;
        }

        /**
         * Puts the cursor on element i, with the underlying iterator just past it, so moveToNext
         * continues at i + 1. Needs i >= 0; setDimensions calls moveToLast only after finding a
         * reading, so the list then has at least one element.
         */
        boolean moveToPosition(int i) {
            boolean ok = mList.size() > i;
            if (ok) {
                mIter = mList.listIterator(i);
                mCurrentEvent = mIter.next();
            }
            return ok;
        }

        boolean moveToFirst() {
            return moveToPosition(0);
        }

        /**
         * Leaves the cursor before the first element, so the next moveToNext lands on element 0.
         */
        void moveToStart() {
            mIter = mList.listIterator();
            mCurrentEvent = null;
        }

        boolean moveToLast() {
            return moveToPosition(mList.size() - 1);
        }

        int size() {
            return mList == null ? 0 : mList.size();
        }

        /**
         * Copies every element into a list of SensorEvents while holding the source list's
         * monitor, so the copy is consistent against writers that lock the same list. The result
         * is always a SensorEventIterator, whatever the source type. On OutOfMemoryError it
         * returns an empty iterator, and createChartInner then plots nothing. This iterator's
         * cursor is left moved.
         */
        EventIterator getSnapshotIterator() {
            List<SensorEvent> newList;
            try {
                newList = new ArrayList<SensorEvent>(this.size());
                long tStart = System.currentTimeMillis();
                synchronized (mList) {
                    boolean ok = moveToFirst();
                    while (ok) {
                        newList.add(this.eventFrom(mCurrentEvent));
                        ok = moveToNext();
                    }

                    if (shouldLogPerformance()) {
                        Log.v("CHART", String.format("Snapshot took %d ms", System.currentTimeMillis() - tStart));
                    }
                }
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "OUT OF MEMORY WHEN CREATING SNAPSHOT");
                newList = new ArrayList<SensorEvent>();
            }
            return new SensorEventIterator(newList);
        }
    }

    /**
     * Events that are not readings, such as checkpoints, report Sensor.NO_VALUE for the value and
     * both alarms, so setMaxMinValue never counts them as readings.
     */
    private static class SensorEventIterator extends EventIterator<SensorEvent> {
        SensorEventIterator(List<SensorEvent> list) {
            super(list);
        }

        @Override
        float getReading() {
            return mCurrentEvent.isReading() ? ((SensorReading) mCurrentEvent).getValue() : Sensor.NO_VALUE;
        }

        @Override
        float getHighAlarm() {
            return mCurrentEvent.isReading() ? ((SensorReading) mCurrentEvent).getHighAlarm() : Sensor.NO_VALUE;
        }

        @Override
        float getLowAlarm() {
            return mCurrentEvent.isReading() ? ((SensorReading) mCurrentEvent).getLowAlarm() : Sensor.NO_VALUE;
        }

        @Override
        long getTimestampMillis() {
            return mCurrentEvent.getTimestampMillis();
        }

        @Override
        SensorEvent eventFrom(SensorEvent event) {
            return event.copy();
        }

        @Override
        SensorEvent.Type getType() {
            return mCurrentEvent.mType;
        }
    }

    /**
     * Every saved element is a reading; eventFrom rebuilds it as a SensorReading with the same
     * time, value and alarms.
     */
    private static class SavedReadingIterator extends EventIterator<SavedSensorReading> {
        SavedReadingIterator(List<SavedSensorReading> list) {
            super(list);
        }

        @Override
        float getReading() {
            return mCurrentEvent.getValue();
        }

        @Override
        float getHighAlarm() {
            return mCurrentEvent.getHighAlarm();
        }

        @Override
        float getLowAlarm() {
            return mCurrentEvent.getLowAlarm();
        }

        @Override
        long getTimestampMillis() {
            return mCurrentEvent.getTimestampMillis();
        }

        @Override
        SensorEvent eventFrom(SavedSensorReading sensorReading) {
            return new SensorReading(sensorReading.getTimestampMillis(), sensorReading.getValue(), sensorReading.getHighAlarm(), sensorReading.getLowAlarm());
        }

        @Override
        SensorEvent.Type getType() {
            return SensorEvent.Type.READING;
        }
    }

    /**
     * Entry point for live data; force bypasses the throttle.
     */
    @Override
    public void draw(List<SensorEvent> events, boolean force) {
        mDrawingState.drawLive(events, force);
    }

    /**
     * Entry point for saved data, which always redraws and sets the display unit first.
     */
    @Override
    public void drawSaved(List<SavedSensorReading> readings, Device.Unit unit) {
        mDrawingState.drawSaved(readings, unit);
    }

    /**
     * Draw a solid circular point at (x, y) with the given radius
     */
    private void plotSinglePoint(Path path, Paint paint, float x, float y, float radius) {
        Paint.Style style = paint.getStyle();
        paint.setStyle(Paint.Style.FILL);
        path.addCircle(x, y, radius, Path.Direction.CCW);
        paint.setStyle(style);
    }

    /**
     * Compute the number of intervals per segment
     * e.g. 11 intervals with at most 4 segments gives 3 intervals per segment (4 segments, the last containing only two intervals).
     */
    private int computeIntervalsPerSegment(int numIntervals, int maxSegments) {
        int intervalsPerSegment = 1;
        int numSegments = numIntervals;
        while (numSegments > maxSegments) {
            intervalsPerSegment++;
            numSegments = numIntervals / intervalsPerSegment;
            if (numIntervals % intervalsPerSegment != 0) {
                numSegments++;
            }
        }
        return intervalsPerSegment;
    }

    /**
     * Only paints the paths and labels already built. If path building holds the lock, this frame
     * paints nothing from the chart, and the worker's postInvalidate after it releases the lock
     * asks for another frame. When the delegate disables drawing, the lock is not touched.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (shouldLogPerformance()) {
            Log.v("CHART",
                    String.format("onDraw() in - %s, drawing %s",
                            isDrawingLocked() ? "not ready" : "ready",
                            isDrawingEnabled() ? "enabled" : "disabled"));
        }

        boolean locked = false;

        if (isDrawingEnabled()) {
            try {
                locked = trySetDrawingLock();
                if (locked) {
                    long t = System.currentTimeMillis();

                    mDrawCount++;

                    mDrawingState.drawStateOnCanvas(canvas);
                    if (shouldLogPerformance()) {
                        Log.v("CHART", String.format("onDraw took %d ms", System.currentTimeMillis() - t));
                    }
                } else {
                    if (shouldLogPerformance()) {
                        Log.v(TAG, "onDraw() - drawing was locked");
                    }
                }
            } finally {
                if (locked) {
                    releaseDrawingLock();
                }
            }
        }
    }

    /**
     * Returns low or high when x lies outside the range; low is tested first.
     */
    private float clamp(float x, float low, float high) {
        return x < low ? low : (x > high ? high : x);
    }

    /**
     * An absent value gives an empty label. Otherwise the value is converted from Celsius to the
     * current unit and shown to one decimal place, so a converted 21.46 becomes "21.5".
     */
    private String valueToText(float v) {
        return v == Sensor.NO_VALUE ? "" : String.format("%.1f", Util.convertToUnit(v, mUnit));
    }

    /**
     * Does nothing; each draw call rebuilds the chart state.
     */
    @Override
    public void reset() {
    }

    @Override
    public void setDelegate(ThermaQChartView.Delegate delegate) {
        this.mDelegate = delegate;
    }

    /**
     * Without a delegate, drawing is always enabled.
     */
    private boolean isDrawingEnabled() {
        return mDelegate == null || mDelegate.isChartDrawingEnabled();
    }

    /**
     * Adds only optional logging around the standard invalidate.
     */
    @Override
    public void invalidate() {
        if (shouldLogPerformance()) {
            Log.v("CHART", "invalidate() IN");
        }
        super.invalidate();
        if (shouldLogPerformance()) {
            Log.v("CHART", "invalidate() OUT");
        }
    }

    @Override
    public void setShowTimeOfDayOnAxis(boolean showTimeOfDay) {
        this.mShowTimeOfDay = showTimeOfDay;
    }

    /**
     * Holds everything derived from one data snapshot: axis limits, scale factors, label strings
     * and the Paths that onDraw paints. It is written by createChartInner and populateChart,
     * possibly on a worker thread, and read by onDraw; the drawing lock keeps those phases apart.
     */
    private class DrawingState {

        private boolean mHaveReadings;  // true iff we have any non-NV readings
        private Path mPathAxis = new Path();  // used for drawing X and Y axes
        private Path mPathGrid = new Path();  // used for draw grid lines
        private Path mPathLowAlarm = new Path(), mPathHighAlarm = new Path();
        private Path mPathGraph = new Path();
        private Path mPathNowIndicator = new Path();
        private Path mPathCheckpoint = new Path();

        /**
         * Times of the first and last snapshot elements, in milliseconds since the epoch.
         */
        private long mFirstReadingTime, mLastReadingTime;
        private long mNowSeconds; // system time when this state was created, in seconds

        private int mLabelCountY;

        private int mMaxAxisValueY;     // graph axes limits to round to nearest interval
        private int mMinAxisValueY;
        /**
         * The X limits are whole seconds since the epoch, while the Y limits are whole degrees
         * Celsius.
         */
        private long mMaxAxisValueX;
        private long mMinAxisValueX;

        /**
         * Pixel x of the now line, used by drawNowIndicator and as the right limit in drawCursor.
         */
        private float mNowX;
        /**
         * mScaleX stretches the time axis so the now line lands inset from the right edge;
         * mTranslateX is only ever set to 0 in this class.
         */
        private float mScaleX = 1, mTranslateX = 0;

        private float mMinValue;        // min/max values obtained from readings alone
        private float mMaxValue;
        private float mHighAlarm, mLowAlarm;

        private String mNowText = "", mLowAlarmText = "", mHighAlarmText = "";

        private int mLabelIntervalSecondsX = 60;  // interval between X axis labels, in seconds
        private int mIntervalsPerSegmentY = 1;
        private int mIntervalsPerSegmentX = 1;

        /**
         * Points dropped by plotPoint during the latest plotEvents run, used for logging.
         */
        private int mSuppressedPoints;
        /**
         * Minimum pixel movement, in x or in y, before plotPoint adds a new vertex; set by
         * setVisualThresholds.
         */
        private double mVisualThresholdX, mVisualThresholdY;
        /**
         * Rebuilt by setupEventLoop for every chart.
         */
        PathState mValuePathState;
        PathState mHighAlarmPathState;
        PathState mLowAlarmPathState;
        PathState mCheckpointPathState;

        /**
         * Filled by generateLabelsX/Y; only the first mLabelCountX/Y entries belong to the current
         * chart.
         */
        private String[] mLabelsX;
        private String[] mLabelsY;
        private int mLabelCountX;

        /**
         * setupEventLoop replaces the path states made here, using the paints and widths current
         * by then, before any point is plotted.
         */
        DrawingState() {
            super();
            mValuePathState = new PathState(mPathGraph, mPaintGraph, mChartCharacteristics.graphWidth);
            mHighAlarmPathState = new PathState(mPathHighAlarm, mPaintAlarmLineHigh, mChartCharacteristics.alarmLineWidth);
            mLowAlarmPathState = new PathState(mPathLowAlarm, mPaintAlarmLineLow, mChartCharacteristics.alarmLineWidth);
            mCheckpointPathState = new PathState(mPathCheckpoint, mPaintCheckpoint, mChartCharacteristics.checkpointLineWidth);

            mLabelsX = new String[mMaxLabelsX];
            mLabelsY = new String[mMaxLabelsY];
        }

        /**
         * Turns a sequence of (seconds, Celsius) points into one polyline on its Path. A NO_VALUE
         * point breaks the line, and a point that has moved no more than the visual threshold from
         * the last vertex is dropped. plotting says whether the current run continues, pointRun
         * counts its vertices, and x, y hold the last vertex in pixels.
         */
        private class PathState {
            private boolean plotting = false;
            private int pointRun = 0;
            private final Path path;
            private final Paint paint;

            private double x = mTranslateX, y = 0;
            private float rangeY;
            private float xFactor, yFactor;
            private final float lineWidth;
            private List<Pair<Long,Float>> mPoints = new LinkedList<Pair<Long,Float>>();

            /**
             * Y range in degrees plus pixels per second and per degree, supplied by
             * setupEventLoop; must be set before plotPoint.
             */
            private void setRanges(float rangeY, float xFactor, float yFactor){
                this.rangeY = rangeY;
                this.xFactor = xFactor;
                this.yFactor = yFactor;
            }

            /**
             * Resetting here clears the previous chart's lines, since setupEventLoop wraps the
             * same Path objects in new states each time.
             */
            private PathState(Path path, Paint paint, float lineWidth) {
                this.path = path;
                this.paint = paint;
                this.lineWidth = lineWidth;
                this.path.reset();
            }

            /**
             * A NO_VALUE point ends the run; if the run had only one vertex, a dot of half the
             * line width is added so it stays visible. Otherwise the point is mapped to pixels,
             * rounded to the nearest pixel and added if it moved past either threshold: as a
             * lineTo when the run continues, or as a moveTo that starts a new run.
             */
            private void plotPoint(long xValue, float yValue) {
                final boolean log = false;
                if (log) {
                    Log.d("CHART", String.format("plotPoint(%d, %s): IN", xValue, yValue == Sensor.NO_VALUE ? "NV" : String.valueOf(yValue)));
                }
                if (yValue == Sensor.NO_VALUE) {
                    if (log) {
                        Log.d("CHART", "plotPoint(): NO_VALUE");
                    }
                    plotting = false;
                    if (pointRun == 1) {
                        plotSinglePoint(path, paint, (float) x, (float) y, lineWidth / 2);
                        if (log) {
                            Log.d("CHART", String.format("plot lone point at [%.0f,%.0f]", x, y));
                        }
                    }
                } else {
                    // using finer scaling and rounding at the end to keep integers plotting to the target pixel.

                    double newXunrounded = mGraphRect.left + (xValue - mMinAxisValueX) * xFactor;
                    // The axis maximum maps to the graph top. Example: an axis from 18 to 26
                    // (rangeY 8) on a 400 px high graph gives yFactor 50, so 20 degrees lands 300
                    // px below the top.
                    double newYunrounded = mGraphRect.top + (rangeY + mMinAxisValueY - yValue) * yFactor;

                    // floor(0.5 + v) rounds to the nearest pixel, with halves going up: 120.5
                    // becomes 121.
                    double newXrounded = Math.floor(0.5 + newXunrounded);
                    double newYrounded = Math.floor(0.5 + newYunrounded);

                    if (Math.abs(newXrounded - x) > mVisualThresholdX || Math.abs(newYrounded - y) > mVisualThresholdY) {
                        x = newXrounded;
                        y = newYrounded;
                        if (log) {
                            Log.d("CHART", String.format("plot point at [%.0f,%.0f]", x, y));
                        }
                        // A y of exactly 0 also starts a new subpath instead of extending the
                        // line.
                        if (plotting && y != 0)
                            path.lineTo((float) x, (float) y);
                        else {
                            path.moveTo((float) x, (float) y);
                            pointRun = 0;
                        }
                        plotting = true;
                        pointRun++;

                    } else {
                        if (log) {
                            Log.d("CHART", String.format("suppressed point at [%.0f,%.0f]", newXrounded, newYrounded));
                        }
                        mSuppressedPoints++;
                    }
                }
                if (log) {
                    Log.d("CHART", "plotPoint(): OUT");
                }
            }

            /**
             * Adds a full-height line at the given time in seconds, mapped with the same xFactor
             * as the points; no rounding or threshold applies.
             */
            private void verticalLineAtTime(long xValue) {
                final boolean log = false;
                if (log) {
                    Log.d("CHART", String.format("plotCheckpoint(%d): IN", xValue));
                }
                float x = mGraphRect.left + (xValue - mMinAxisValueX) * xFactor;

                path.moveTo(x, mGraphRect.top);
                path.lineTo(x, mGraphRect.bottom);

                if (log) {
                    Log.d("CHART", "plotPoint(): OUT");
                }
            }

            private void addPoint(long x, final float y) {
                mPoints.add(new Pair(x, y));
            }

            /**
             * Closes out a run still open at the end of the data: a run with a single vertex gets
             * a dot of radius 2 pixels.
             */
            private void plotFinalPoint() {
                if (plotting && pointRun == 1) {
                    plotSinglePoint(path, paint, (float) x, (float) y, 2);
                }
            }
        }

        /**
         * Scans the snapshot for value extremes and for whether any reading exists. Only when one
         * does, it takes the time span from the first and last elements and the alarm levels from
         * the last one, then computes the axis limits. The span assumes the list is in time order.
         * Without readings, the times, axis limits and now flag keep their earlier values.
         */
        private void setDimensions(EventIterator iter) {
            // setup defaults, to avoid previous values persisting
            mLowAlarm = Sensor.NO_VALUE;
            mHighAlarm = Sensor.NO_VALUE;

            setMaxMinValue(iter);
            this.mPathGraph.reset();

            if (haveReadings()) {
                iter.moveToFirst();
                mFirstReadingTime = iter.getTimestampMillis();
                iter.moveToLast();
                mLastReadingTime = iter.getTimestampMillis();
                mHighAlarm = iter.getHighAlarm();
                mLowAlarm = iter.getLowAlarm();

                // set the now indicator to be enabled, unless the last reading was recorded too long ago.

                mNowIndicatorEnabled = mNowIndicatorRequested && mLastReadingTime >= mNowSeconds * 1000 - 5 * 1000;

                setMaxMinAxisValues();
            }
        }

        /**
         * Generate the X extent and special indicator-line path for the "now" graph time.
         */
        private void generateNowIndicator() {
            // nowOffset is where now would fall at scale 1, in pixels from the left edge; mScaleX
            // then stretches it to the width minus the inset. Example: width 600, axis 1000 to
            // 1360 s and now 1300 s give nowOffset 500 and mScaleX 1.1, so now sits 550 px in. The
            // part of the axis after now is pushed past the right edge.
            if (mNowIndicatorEnabled) {
                final float nowOffset = (float) (mGraphRect.width() * (mNowSeconds - mMinAxisValueX)) / (mMaxAxisValueX - mMinAxisValueX);
                mScaleX = (mGraphRect.width() - mNowIndicatorXInset) / nowOffset;
                mNowX = mGraphRect.left + mScaleX * nowOffset;
                mPathNowIndicator.reset();
                // The line starts below the top edge, beneath the now text, whose baseline is at
                // top + mNowIndicatorY.
                mPathNowIndicator.moveTo(mNowX, mGraphRect.top + mChartCharacteristics.labelSize - 8);
                mPathNowIndicator.lineTo(mNowX, mGraphRect.bottom);
            }
        }

        /**
         * Derives pixels per second (including mScaleX) and pixels per degree from the final axis
         * limits, then gives every path a fresh state, which also clears it. It must run after
         * prepareChart, because generateLabelsY can lower mMinAxisValueY and generateNowIndicator
         * sets mScaleX. A zero-sized graph leaves the matching factor at 1.
         */
        private void setupEventLoop() {
            if (shouldLogPerformance()) {
                Log.v(Defs.TAG_PERF, "setupPointLoop()");
            }
            float rangeX = mMaxAxisValueX - mMinAxisValueX;
            float rangeY = mMaxAxisValueY - mMinAxisValueY;
            float xFactor = 1;
            float yFactor = 1;
            if (mGraphRect.width() > 0) {
                xFactor = mScaleX * mGraphRect.width() / rangeX;
            }
            if (mGraphRect.height() > 0) {
                yFactor = mGraphRect.height() / rangeY;
            }
            mValuePathState = new PathState(mPathGraph, mPaintGraph, mChartCharacteristics.graphWidth);
            mValuePathState.setRanges(rangeY, xFactor, yFactor);

            mHighAlarmPathState = new PathState(mPathHighAlarm, mPaintAlarmLineHigh, mChartCharacteristics.alarmLineWidth);
            mHighAlarmPathState.setRanges(rangeY, xFactor, yFactor);

            mLowAlarmPathState = new PathState(mPathLowAlarm, mPaintAlarmLineLow, mChartCharacteristics.alarmLineWidth);
            mLowAlarmPathState.setRanges(rangeY, xFactor, yFactor);

            mCheckpointPathState = new PathState(mPathCheckpoint, mPaintCheckpoint, mChartCharacteristics.checkpointLineWidth);
            mCheckpointPathState.setRanges(rangeY, xFactor, yFactor);

        }

        /**
         * One line per Y label plus one halfway between each pair: 5 labels give 9 lines, height/8
         * apart, the first on the top edge and the last on the bottom.
         */
        private void generateGrid() {
            // axis lines
            mPathGrid.reset();
            // add horizontal lines to the grid (one per other Y-value)

            int numLines = mLabelCountY * 2 - 1;

            float yGap = mGraphRect.height() / (float) (numLines - 1);
            float y = mGraphRect.top;

            for (int i = 0; i < numLines; i++) {
                mPathGrid.moveTo(mGraphRect.left, y);
                mPathGrid.lineTo(mGraphRect.right, y);
                y += yGap;
            }
        }

        /**
         * Bottom and left edges of the graph area; drawn only when mShowAxes is set.
         */
        private void prepareAxes() {
            mPathAxis.reset();

            // draw X and Y axes.
            mPathAxis.moveTo(mGraphRect.left, mGraphRect.bottom);
            mPathAxis.lineTo(mGraphRect.right, mGraphRect.bottom);

            mPathAxis.moveTo(mGraphRect.left, mGraphRect.bottom);
            mPathAxis.lineTo(mGraphRect.left, mGraphRect.top);
        }

        /**
         * Clears the previous chart's checkpoint lines before new ones are plotted.
         */
        private void prepareCheckpoints() {
            mPathCheckpoint.reset();
        }

        private void drawGridLines(Canvas canvas) {
            canvas.drawPath(mPathGrid, mPaintGrid);
        }

        private void drawNowIndicator(Canvas canvas) {
            if (mNowIndicatorEnabled) {
                canvas.drawPath(mPathNowIndicator, mPaintNowIndicator);
                final Paint.Style style = mPaintNowIndicator.getStyle();
                mPaintNowIndicator.setStyle(Paint.Style.FILL);
                canvas.drawText(mNowText, mNowX, mGraphRect.top + mNowIndicatorY, mPaintNowIndicator);
                mPaintNowIndicator.setStyle(style);
            }
        }

        /**
         * Each line and its label are drawn in the colour argument, which drawAlarmLine sets on
         * the paint it receives before drawing.
         */
        private void drawAlarms(final Canvas canvas) {
            // draw low and high alarm values
            drawAlarmLine(canvas, mLowAlarmText, mLowAlarm, mPaintAlarmLineHigh, mChartCharacteristics.lowAlarmColor, mPathLowAlarm);
            drawAlarmLine(canvas, mHighAlarmText, mHighAlarm, mPaintAlarmLineLow, mChartCharacteristics.highAlarmColor, mPathHighAlarm);

        }

        private void drawCheckpoints(final Canvas canvas) {
            drawPathIfNonEmpty(canvas, mPathCheckpoint, mPaintCheckpoint);
        }

        /**
         * drawStateOnCanvas paints this last, so the reading line sits above the grid, alarms,
         * checkpoints and now line.
         */
        private void drawReadingGraph(Canvas canvas) {
            if (!mPathGraph.isEmpty()) {
                canvas.drawPath(mPathGraph, mPaintGraph);
            }
        }

        private void drawAlarmGraphs(Canvas canvas) {
            drawPathIfNonEmpty(canvas, mPathHighAlarm, mPaintAlarmLineHigh);
            drawPathIfNonEmpty(canvas, mPathLowAlarm, mPaintAlarmLineLow);
        }

        private void drawPathIfNonEmpty(Canvas canvas, Path path, Paint paint) {
            if (!path.isEmpty()) {
                canvas.drawPath(path, paint);
            }
        }

        /**
         * Draw live readings.
         * If refresh is not forced, the chart throttle decides whether a redraw is made.
         *
         * @param sensorEvents the live events to draw
         * @param requestedRefresh true if a redraw is required regardless of throttling
         */
        private void drawLive(List<SensorEvent> sensorEvents, boolean requestedRefresh) {
            if (shouldLogPerformance()) {
                Log.v(Defs.TAG_PERF, String.format("drawLive() IN: force = %s, events: %d",
                        requestedRefresh ? "YES" : "NO",
                        sensorEvents == null ? 0 : sensorEvents.size()));
            }
            // A null or empty list changes nothing, so the previous chart stays on screen.
            if (sensorEvents != null) {
                if (sensorEvents.size() > 0) {

                    long now = System.currentTimeMillis();
                    // The throttle is given the first event's time and the current time.
                    if (requestedRefresh || shouldUpdate(sensorEvents.get(0).getTimestampMillis(), now)) {
                        EventIterator iter = new SensorEventIterator(sensorEvents);
                        // Live charts always plot their paths on a worker thread.
                        draw(iter.getSnapshotIterator(), true);
                    } else {
                        if (shouldLogPerformance()) {
                            Log.v(Defs.TAG_PERF, "Chart draw throttled");
                        }
                    }
                }
            }
        }

        /**
         * Sets the unit before building, since value rounding and label text read it.
         */
        private void drawSaved(List<SavedSensorReading> list, final Device.Unit units) {
            setUnit(units);
            SavedReadingIterator iter = new SavedReadingIterator(list);
            draw(iter.getSnapshotIterator(), true);
        }

        /**
         * Create the chart.
         * Can be run either in the foreground (on the UI thread) or the background (in a separate thread)
         *
         * @param iterator               iterator for walking the events or readings
         * @param shouldDrawInBackground if true, the chart data is generated in a background thread,
         *                               if false it is done in the foreground
         */
        private void createChart(EventIterator iterator, final boolean shouldDrawInBackground) {
            createChartInner(iterator, shouldDrawInBackground);
        }

        private void createChartInner(final EventIterator iterator, final boolean shouldDrawInBackground) {
            // mGraphRect is only valid after a non-zero measure, and a previous worker may still
            // hold the drawing lock while it populates the paths. Until both allow, a layout is
            // requested and the call is re-posted, retrying on each post.
            if (mMeasured && trySetDrawingLock()) {
                if (shouldLogPerformance()) {
                    Log.v("CHART", "Create Chart");
                }
                // The dimensions and axes are computed on the calling thread, under the lock. Only
                // populateChart goes to the worker when drawing in the background.
                try {
                    // The finally releases the lock even if a step throws, so a failed build
                    // cannot lock onDraw out.
                    setDimensions(iterator);

                    prepareAxes();
                    prepareCheckpoints();
                } finally {
                    releaseDrawingLock();
                }

                // With an empty snapshot nothing is plotted; setDimensions has already cleared the
                // reading path and mHaveReadings, so onDraw shows at most the axes.
                if (iterator.size() > 0) {
                    if (shouldDrawInBackground) {
                        populateChartInBackground(iterator);
                    } else {
                        populateChartInForeground(iterator);
                    }
                }
            } else {
                requestLayout();
                post(new Runnable() {
                    @Override
                    public void run() {
                        createChartInner(iterator, shouldDrawInBackground);
                    }
                });
            }
        }

        /**
         * Builds the paths on the calling thread and then calls invalidate, which Android requires
         * to be on the UI thread.
         */
        private void populateChartInForeground(EventIterator iterator) {
            Log.v("CHART", "FOREGROUND");

            populateChart(iterator);
            invalidate();
        }

        /**
         * Order matters: prepareChart fixes the final axis minimum and X scale, setupEventLoop
         * turns them into factors, and plotEvents needs those factors.
         */
        private void populateChart(EventIterator iterator) {
            Log.v("CHART", "populateChart");
            prepareChart(iterator);
            setupEventLoop();
            plotEvents(iterator);
        }

        /**
         * The X transform is reset on the calling thread before the worker starts. If the lock is
         * busy when the worker tries, this snapshot is not plotted and no redraw is posted. On
         * success, postInvalidate is used because the worker is not the UI thread.
         */
        private void populateChartInBackground(final EventIterator iterator) {

            Log.v("CHART", "BACKGROUND");

            // populate the chart paths on a background thread, then request a redraw
            resetTransformation();

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean locked = false;
                    try {
                        locked = trySetDrawingLock();
                        if (locked) {
                            populateChart(iterator);
                        } else {
                            if (shouldLogPerformance()) {
                                Log.e(TAG, "Background draw prevented - lock already held");
                            }
                        }
                    } finally {
                        if (locked) {
                            releaseDrawingLock();

                            postInvalidate();
                        }
                    }
                }
            });
            t.start();
        }

        /**
         * Walks the whole snapshot: each reading adds a point to the value path and both alarm
         * paths, each checkpoint adds a vertical line, and other event types are skipped. Runs
         * left open at the end are then closed so single points show.
         */
        private void plotEvents(EventIterator iter) {
            iter.moveToStart();
            if (shouldLogPerformance()) {
                Log.v("CHART", String.format("%d points to plot", iter.size()));
            }

            int nPoints = 0;
            mSuppressedPoints = 0;

            while (iter.moveToNext()) {
                switch (iter.getType()) {
                    case READING:
                        nPoints++;
                        plotChartPoint(iter);
                        break;

                    case CHECKPOINT:
                        plotCheckpoint(iter.getTimestampMillis());
                        break;
                }
            }

            mValuePathState.plotFinalPoint();
            mHighAlarmPathState.plotFinalPoint();
            mLowAlarmPathState.plotFinalPoint();

            if (shouldLogPerformance()) {
                // The count is three per reading, one for each path.
                Log.v("CHART", String.format("%d points plotted, %d points suppressed", nPoints * 3, mSuppressedPoints));
            }
        }

        /**
         * Timestamps become whole seconds to match the X axis, with the milliseconds dropped. Only
         * the value is rounded; alarm levels are plotted as given.
         */
        private void plotChartPoint(EventIterator iter) {
            long xValue = iter.getTimestampMillis() / 1000;
            mValuePathState.plotPoint(xValue, convertAndRoundValue(iter.getReading()));
            mHighAlarmPathState.plotPoint(xValue, iter.getHighAlarm());
            mLowAlarmPathState.plotPoint(xValue, iter.getLowAlarm());
        }

        private void plotCheckpoint(long xValue) {
            xValue = xValue / 1000;
            mCheckpointPathState.verticalLineAtTime(xValue);
        }

        /**
         * Round-trips through the display unit so the plotted height matches the one-decimal value
         * shown in that unit, while the result stays in Celsius for the axis. NO_VALUE passes
         * through unchanged.
         */
        private float convertAndRoundValue(float value) {
            if (value != Sensor.NO_VALUE) {

                value = Util.convertToUnit(value, mUnit);
                value = Util.roundAwayFromZeroTo1DecimalPlace(value);
                value = Util.convertToCelsius(value, mUnit);
            }
            return value;
        }

        /**
         * Layers are painted back to front: axes, grid, labels, alarm lines, checkpoints, now
         * line, then the reading line. Without any reading, only the axes are painted, and only if
         * enabled.
         */
        private void drawStateOnCanvas(Canvas canvas) {
            boolean debug = false;
            if (debug) {
                Log.d("CHART", "drawStateOnCanvas()");
            }

            if (mShowAxes) {
                canvas.drawPath(mPathAxis, mPaintAxis);
            }

            if (haveReadings()) {
                if (debug) {
                    Log.d("CHART", "drawStateOnCanvas(): draw grid");
                }
                drawGridLines(canvas);

                if (debug) {
                    Log.d(Defs.TAG_PERF, "drawStateOnCanvas(): draw axis labels");
                }
                drawAxisLabels(canvas);

                if (debug) {
                    Log.d(Defs.TAG_PERF, "drawStateOnCanvas(): draw alarms");
                }
                drawAlarms(canvas);

                if (debug) {
                    Log.d(Defs.TAG_PERF, "drawStateOnCanvas(): draw events");
                }
                drawCheckpoints(canvas);

                if (mNowIndicatorEnabled) {
                    if (debug) {
                        Log.d(Defs.TAG_PERF, "drawStateOnCanvas(): draw now indicator");
                    }
                    drawNowIndicator(canvas);
                }

                if (debug) {
                    Log.d(Defs.TAG_PERF, "drawStateOnCanvas(): draw reading graph");
                }
                drawReadingGraph(canvas);

                if (debug) {
                    Log.d(Defs.TAG_PERF, "drawStateOnCanvas(): release path lock ");
                }
            } else {
                if (debug) {
                    Log.d("CHART", "NO READINGS!");
                }
            }
        }

        /**
         * Order matters: generateLabelsY sets mLabelCountY, which generateGrid needs, and the now
         * indicator sets mScaleX, which drawing later uses for X label spacing.
         */
        private void prepareChart(final EventIterator iter) {
            Log.v("CHART","prepareChart");

            prepareAlarms();
            if (mNowIndicatorEnabled) {
                generateNowIndicator();
            }
            setVisualThresholds();
            setLabelsY();
            setLabelsX();
            generateGrid();
        }

        /**
         * One density-independent pixel: on a screen with density 2, a point within 2 px of the
         * last vertex in both x and y is dropped.
         */
        private void setVisualThresholds() {
            final float density = getResources().getDisplayMetrics().density;
            mVisualThresholdX = 1 * density;
            mVisualThresholdY = 1 * density;
        }

        /**
         * The current time is taken once here, in seconds for the now line and the axis, and as
         * text in the default time zone, which is re-read on each call. The timing log covers only
         * work done before createChart returns, not a worker's plotting.
         */
        private void draw(final EventIterator iter, final boolean shouldDrawInBackground
        ) {
            long t = System.currentTimeMillis();
            mNowSeconds = t / 1000;
            // prepare the "now" indicator text.
            NowFormat.setTimeZone(TimeZone.getDefault());
            mNowText = NowFormat.format(new Date());

            createChart(iter, shouldDrawInBackground);

            if (shouldLogPerformance()) {
                Log.v(Defs.TAG_PERF, String.format("Graph draw took %d ms", System.currentTimeMillis() - t));
            }
        }

        /**
         * Integer division truncates toward zero, so negative minimums and positive maximums need
         * one more interval to round outward. With an interval of 2, a min of -2.5 floors to -3,
         * truncates to -2 and becomes -4. A max of 24.3 ceils to 25, truncates to 24 and becomes
         * 26, and a min of 18.7 becomes 18.
         */
        private void setMaxMinAxisValuesY() {
            {
                int min = (int) Math.floor(mMinValue);
                // round down minValue to the nearest interval
                mMinAxisValueY = (min / mLabelIntervalY) * mLabelIntervalY;
                if (min < 0 && (min % mLabelIntervalY != 0)) {
                    mMinAxisValueY -= mLabelIntervalY;
                }
            }
            {
                int max = (int) Math.ceil(mMaxValue);
                // round up maxValue to the nearest interval
                mMaxAxisValueY = (max / mLabelIntervalY) * mLabelIntervalY;
                if (max > 0 && (max % mLabelIntervalY != 0)) {
                    mMaxAxisValueY += mLabelIntervalY;
                }
            }
            // Readings that all sit on one interval would give the axis no height.
            if (mMaxAxisValueY == mMinAxisValueY) {
                // Example: a min and max of both 20 become 20 and 22.
                mMaxAxisValueY += mLabelIntervalY;
            }
        }

        /**
         * Works in whole seconds. The minimum rounds down to a label interval, and the maximum
         * always lands one interval past the rounded-down end, even when the end is exact. With 60
         * s intervals, a first reading at 1000 s gives 960, and an end of 1130 or 1140 gives 1140
         * or 1200. With the now indicator on, the end is now rather than the last reading, so the
         * axis reaches the present.
         */
        private void setMaxMinAxisValuesX() {
            long firstReading = mFirstReadingTime / 1000;
            long lastReading = mLastReadingTime / 1000;
            long xMax = mNowIndicatorEnabled ? mNowSeconds : lastReading;

            // round down minValue to the nearest interval
            mMinAxisValueX = (firstReading / mLabelIntervalSecondsX) * mLabelIntervalSecondsX;

            // round up maxValue to the nearest interval
            mMaxAxisValueX = mLabelIntervalSecondsX + (xMax / mLabelIntervalSecondsX) * mLabelIntervalSecondsX;
        }

        /**
         * Labels run from the top value downward one segment at a time, numSegments + 1 of them,
         * which never exceeds mMaxLabelsY. When the intervals do not split evenly, the last label
         * falls below the rounded minimum, and the axis minimum is lowered to it so labels stay
         * evenly spaced. For example, an axis of 0 to 22 with 5 labels allowed gives 11 intervals,
         * 3 per segment, labels 22, 16, 10, 4 and -2, and a new minimum of -2.
         */
        private void generateLabelsY() {
            
            mLabelCountY = 0;

            // Exact, since both limits are multiples of the interval.
            int numIntervals = (mMaxAxisValueY - mMinAxisValueY) / mLabelIntervalY;
            mIntervalsPerSegmentY = computeIntervalsPerSegment(numIntervals, mMaxLabelsY - 1);
            int numSegments = (numIntervals + mIntervalsPerSegmentY - 1) / mIntervalsPerSegmentY;

            float labelValueSkip = mIntervalsPerSegmentY * mLabelIntervalY;
            float axisLabelValue = mMaxAxisValueY;

            float lastAxisLabelValue = axisLabelValue;

            for (int seg = 0; seg <= numSegments; seg++) {
                lastAxisLabelValue = axisLabelValue;
                // The label is the value converted from Celsius to the display unit, rounded to a
                // whole number.
                mLabelsY[mLabelCountY++] = String.format("%.0f", Util.convertToUnit(axisLabelValue, mUnit));
                axisLabelValue -= labelValueSkip;
            }

            // since the last axis value may not necessarily be zero, we need to remember it
            mMinAxisValueY = (int) lastAxisLabelValue;
        }


        /**
         * Labels run from the axis minimum forward one segment at a time, formatted as local hour
         * and minute. Example: a 3600 s axis with 60 s intervals and 6 labels allowed gives 12
         * intervals per segment, so 6 labels 12 minutes apart. The X minimum is not adjusted, so
         * when segments do not divide the range, the last label lies past the maximum.
         */
        private void generateLabelsX() {
            mLabelCountX = 0;

            final int numIntervals = (int) (mMaxAxisValueX - mMinAxisValueX) / mLabelIntervalSecondsX;
            mIntervalsPerSegmentX = computeIntervalsPerSegment(numIntervals, mMaxLabelsX - 1);
            final int numSegments = (numIntervals + mIntervalsPerSegmentX - 1) / mIntervalsPerSegmentX;
            long axisLabelMillis = mMinAxisValueX * 1000;
            final long labelValueSkipMillis = mIntervalsPerSegmentX * mLabelIntervalSecondsX * 1000L;

            // The time zone is re-read before each use, as for the now text.
            TimeFormat.setTimeZone(TimeZone.getDefault());

            for (int seg = 0; seg <= numSegments; seg++) {
                mCalendar.setTimeInMillis(axisLabelMillis);
                mLabelsX[mLabelCountX++] = TimeFormat.format(mCalendar.getTime());
                axisLabelMillis += labelValueSkipMillis;
            }
        }

        /**
         * X first; both read the values setDimensions has just gathered.
         */
        private void setMaxMinAxisValues() {
            setMaxMinAxisValuesX();
            setMaxMinAxisValuesY();
        }

        private void setLabelsY() {
            generateLabelsY();
        }

        private void setLabelsX() {
            generateLabelsX();
        }

        private void logTimeRanges() {

            DateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd G 'at' HH:mm:ss z");
            Calendar cal = GregorianCalendar.getInstance();

            cal.setTimeInMillis(mFirstReadingTime); dateFormat.format(cal.getTime());
            cal.setTimeInMillis(mLastReadingTime); dateFormat.format(cal.getTime());
            cal.setTimeInMillis(mMinAxisValueX*1000); dateFormat.format(cal.getTime());
            cal.setTimeInMillis(mMaxAxisValueX*1000); dateFormat.format(cal.getTime());
        }

        /**
         * Draws nothing until a reading exists. The label is placed at the graph's right edge, at
         * the alarm's height plus 0.3 of the label size, which lowers the baseline so the text
         * sits roughly centred on the line. An absent alarm has an empty label.
         */
        private void drawAlarmLine(Canvas canvas, String label, float alarmValue, Paint paint, int color, Path path) {
            if (mHaveReadings) {
                paint.setColor(color);
                canvas.drawPath(path, paint);
                float y = getYForValue(alarmValue) + mChartCharacteristics.labelSize * .3f;
                final Paint.Style style = paint.getStyle();
                paint.setStyle(Paint.Style.FILL);
                canvas.drawText(label, mGraphRect.right, y, paint);
                paint.setStyle(style);
            }
        }

        /**
         * Draws a full-height vertical line at x, kept within the graph and, with the now
         * indicator on, no further right than the now line.
         */
        protected void drawCursor(Canvas canvas, Paint paint, float x) {
            float clamped = clamp(x, mGraphRect.left, mNowIndicatorEnabled ? mNowX : mGraphRect.right);
            canvas.drawLine(clamped, mGraphRect.top, clamped, mGraphRect.bottom, paint);
        }

        /**
         * Folds every element's value and both alarm levels into running extremes, starting from
         * NO_VALUE, and notes whether any element has a value.
         */
        private void setMaxMinValue(EventIterator iter) {
            mHaveReadings = false;
            mMaxValue = Sensor.NO_VALUE;
            mMinValue = Sensor.NO_VALUE;

            iter.moveToStart();

            for (; iter.moveToNext(); ) {
                float value = iter.getReading();
                float highAlarm = iter.getHighAlarm();
                float lowAlarm = iter.getLowAlarm();

                if (value != Sensor.NO_VALUE) {
                    mHaveReadings = true;
                }

                mMaxValue = Util.maxOf4(mMaxValue, value, lowAlarm, highAlarm);
                mMinValue = Util.minOf4(mMinValue, value, lowAlarm, highAlarm);

            }
        }

        /**
         * Label text for the alarm levels taken from the last element.
         */
        private void prepareAlarms() {
            mLowAlarmText = valueToText(mLowAlarm);
            mHighAlarmText = valueToText(mHighAlarm);
        }

        private void drawAxisLabels(Canvas canvas) {
            drawAxisLabelsY(canvas);
            drawAxisLabelsX(canvas);
        }

        /**
         * The first label, the axis maximum, goes at the top edge and the last at the bottom,
         * height / (count - 1) apart, which matches every second grid line. Text is right-aligned
         * 4 px left of the graph, and the 0.3 size offset lowers the baseline to centre labels on
         * their lines.
         */
        private void drawAxisLabelsY(Canvas canvas) {
            mPaintLabels.setTextAlign(Paint.Align.RIGHT);
            float y = mGraphRect.top + mChartCharacteristics.axisLabelSize * .3f;
            float yLabelDistance = (float) mGraphRect.height() / (mLabelCountY - 1);

            for (int i = 0; i < mLabelCountY; i++) {
                canvas.drawText(mLabelsY[i], mGraphRect.left - 4, y, mPaintLabels);
                y += yLabelDistance;
            }
        }

        private void drawAxisLabelsX(Canvas canvas) {
            mPaintLabels.setTextAlign(Paint.Align.CENTER);

            float x = mTranslateX + mGraphRect.left;
            // Labels are a segment of time apart, at the stretched scale the points are plotted
            // with; the last label may lie past the axis maximum. Fewer than two labels are logged.
            float xLabelDistance = mScaleX * ((float) mGraphRect.width() * mIntervalsPerSegmentX * mLabelIntervalSecondsX / (mMaxAxisValueX - mMinAxisValueX));
            // Baseline 1.5 label sizes below the graph's bottom edge.
            int y = (int) (mGraphRect.bottom + mChartCharacteristics.axisLabelSize * 1.5);

            // x is now stretched and translated, so the label distance and offset need to be adjusted
            if (mLabelCountX < 2) {
                Log.e(TAG, "X LABEL COUNT UNEXPECTEDLY " + mLabelCountX + " (< 2)");
            }
            for (int i = 0; i < mLabelCountX; i++) {
                canvas.drawText(mLabelsX[i], x, y, mPaintLabels);
                x += xLabelDistance;
            }
        }

        /**
         * Returns to an unstretched axis with no offset; generateNowIndicator sets a new scale
         * when the indicator is on.
         */
        private void resetTransformation() {
            mScaleX = 1;
            mTranslateX = 0;
        }

        /**
         * Inverse of plotPoint's vertical mapping, using the final axis limits. Example: with an
         * axis of 18 to 26, graph bottom 420 and height 400, 20 degrees gives 420 - 2 × 50 = 320.
         */
        private float getYForValue(float value) {
            return mGraphRect.bottom - (value - mMinAxisValueY) * ((float) mGraphRect.height() / (mMaxAxisValueY - mMinAxisValueY));
        }

        private boolean haveReadings() {
            return mHaveReadings;
        }

    }

}
