/*
 * Base for chart views that are frame layouts wrapping a chart Fragment. Every constructor reads
 * the ChartView style attributes into the protected display settings and passes the same
 * attributes to a ChartCharacteristics object, so the fields are filled before a subclass
 * constructor body runs. The fragment arrives later through setChartFragment. Subclasses build the
 * chart in setupChart from these fields and from the unit stored by setUnit.
 */
package uk.co.galnorio.thermaq;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import uk.co.galnorio.thermalib.Device;

/** Shared state and behaviour for concrete {@link android.widget.FrameLayout} subclasses that
 * implement {@link uk.co.galnorio.thermaq.ThermaQChartView} using a chart {@link Fragment}. */
abstract class ChartFragmentHolder extends FrameLayout implements ThermaQChartView {
    private static final String TAG = "ChartFragmentHolder";

    /**
     * Time-axis label formats shared by all subclasses, to the minute or to the second, in the
     * default locale.
     */
    protected static final DateFormat HHMM = new SimpleDateFormat("HH:mm");
    protected static final DateFormat HHMMSS = new SimpleDateFormat("HH:mm:ss");


    protected int mMaxLabelsY;
    protected boolean mNowIndicatorEnabled;
    protected boolean mShowAxes;
    /**
     * The initial true is always replaced in the constructors, because getAttributes reads this
     * attribute with a default of false.
     */
    protected boolean mShowTimeOfDay = true;

    protected ChartCharacteristics mChartCharacteristics = new ChartCharacteristics();
    protected Fragment mChartFragment;

    /**
     * Celsius until setUnit is called; setUnit only stores the new value.
     */
    protected Device.Unit mUnit = Device.Unit.CELSIUS;

    @Override
    public void setUnit(Device.Unit unit) {
        mUnit = unit;
    }

    public ChartFragmentHolder(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public ChartFragmentHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public ChartFragmentHolder(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    /**
     * Reads this view's own attributes first, then lets ChartCharacteristics read its attributes
     * from the same set and style; every constructor passes 0 for defStyleRes.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        getAttributes(context, attrs, defStyleAttr, defStyleRes);
        mChartCharacteristics.get(context, attrs, defStyleAttr, defStyleRes);
    }

    private void getAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        context.getResources();
        // When an attribute is absent the defaults are no axes, at most 10 Y labels, no
        // now-indicator and no time of day; the TypedArray must not be touched after the recycle
        // below.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ChartView, defStyleAttr, defStyleRes);

        mShowAxes = ta.getBoolean(R.styleable.ChartView_chart_show_axes, false);
        mMaxLabelsY = ta.getInteger(R.styleable.ChartView_chart_max_labels_y, 10);
        mNowIndicatorEnabled = ta.getBoolean(R.styleable.ChartView_chart_now_indicator_enabled, false);
        mShowTimeOfDay = ta.getBoolean(R.styleable.ChartView_chart_show_time_of_day, false);

        ta.recycle();
    }

    void setChartFragment(Fragment fragment) {
        this.mChartFragment = fragment;
    }

    abstract void setupChart();
}
