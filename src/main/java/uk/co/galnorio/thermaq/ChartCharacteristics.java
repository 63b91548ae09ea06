package uk.co.galnorio.thermaq;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import uk.co.galnorio.thermalib.Device;

/**
 * Holds chart drawing settings. The constructor sets fixed defaults and get() overrides some of
 * them from styled attributes.
 */
class ChartCharacteristics
{
    float gridWidth;
    float graphWidth;
    float cursorWidth;
    float alarmLineWidth;
    float checkpointLineWidth;
    float axisLabelSize;
    float labelSize;
    int gridColor;
    int cursorColor;
    int graphColor;
    int highAlarmColor;
    int lowAlarmColor;
    int textColor;
    int checkpointColor;
    boolean nowIndicatorEnabled;
    boolean showAxes;
    int labelIntervalY;
    int maxLabelsY;
    Device.Unit unit;

    ChartCharacteristics()
    {
        gridWidth = 1.0f;
        graphWidth = 5.0f;
        cursorWidth = 1.0f;
        alarmLineWidth = 3f;
        checkpointLineWidth = 8.0f;
        axisLabelSize = 28f;
        // 28 × 0.7 = 19.6.
        labelSize = axisLabelSize * 0.7f;
        /* colours */
        gridColor = Color.BLACK;
        cursorColor = Color.BLUE;
        graphColor = Color.parseColor("#FF801B");
        highAlarmColor = Color.RED;
        lowAlarmColor = Color.BLUE;
        textColor = Color.WHITE;
        checkpointColor = Color.MAGENTA;
        /* visibility */
        nowIndicatorEnabled = true;
        showAxes = false;
        /* grid */
        labelIntervalY = 10;
        maxLabelsY = 10;
        /* measurement units */
        unit = Device.Unit.CELSIUS;
    }

    void get(Context context, AttributeSet attrs, int defaultStyleAttr, int defaultStyle)
    {
        // The numeric indices are positions in R.styleable.ChartView and must follow its attribute
        // order. The defaults here differ from the constructor's. Widths not read here,
        // labelIntervalY and unit keep their constructor values.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChartView, defaultStyleAttr, defaultStyle);
        axisLabelSize = a.getDimension(2, 28f);
        labelSize = a.getDimension(11, axisLabelSize);
        gridColor = a.getColor(7, Color.argb(32, 255, 255, 255));
        lowAlarmColor = a.getColor(12, Util.colorFromResource(context, R.color.lowAlarm));
        highAlarmColor = a.getColor(10, Util.colorFromResource(context, R.color.highAlarm));
        graphColor = a.getColor(5, Util.colorFromResource(context, R.color.graphLine));
        textColor = a.getColor(0, Util.colorFromResource(context, R.color.graphTextColor));
        cursorColor = a.getColor(4, Util.colorFromResource(context, R.color.graphCursorColor));
        checkpointColor = a.getColor(3, Util.colorFromResource(context, R.color.checkpointColor));
        alarmLineWidth = a.getDimension(1, 3f);
        graphWidth = a.getDimension(6, 5f);
        showAxes = a.getBoolean(16, false);
        maxLabelsY = a.getInteger(14, 10);
        nowIndicatorEnabled = a.getBoolean(15, false);
        // The TypedArray must be recycled after use.
        a.recycle();
    }
}
