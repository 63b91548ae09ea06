/*
 * Holds the settings used to draw a chart: line widths, text sizes, colours, visibility flags,
 * Y-label limits and the temperature unit. The constructor fills in fixed defaults. get then
 * overwrites most of them from the ChartView styled attributes, falling back to colour resources
 * where an attribute is not set.
 */
package uk.co.galnorio.thermaq;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import uk.co.galnorio.thermalib.Device;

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
        // Label text is 70% of the axis label size, so 28 × 0.7 = 19.6 by default.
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
        // The defaults here differ from the constructor's. Widths not read here, labelIntervalY and
        // unit keep their constructor values.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChartView, defaultStyleAttr, defaultStyle);
        axisLabelSize = a.getDimension(R.styleable.ChartView_axisLabelSize, 28f);
        // Falls back to the axis label size just read, not to 70% of it as the constructor does,
        // so with neither attribute set both sizes are 28.
        labelSize = a.getDimension(R.styleable.ChartView_labelSize, axisLabelSize);
        // The default grid colour is white at alpha 32 of 255, about 12.5% opaque, where the
        // constructor used opaque black.
        gridColor = a.getColor(R.styleable.ChartView_gridColor, Color.argb(32, 255, 255, 255));
        lowAlarmColor = a.getColor(R.styleable.ChartView_lowAlarmColor, Util.colorFromResource(context, R.color.lowAlarm));
        highAlarmColor = a.getColor(R.styleable.ChartView_highAlarmColor, Util.colorFromResource(context, R.color.highAlarm));
        graphColor = a.getColor(R.styleable.ChartView_graphColor, Util.colorFromResource(context, R.color.graphLine));
        textColor = a.getColor(R.styleable.ChartView_android_textColor, Util.colorFromResource(context, R.color.graphTextColor));
        cursorColor = a.getColor(R.styleable.ChartView_cursorColor, Util.colorFromResource(context, R.color.graphCursorColor));
        checkpointColor = a.getColor(R.styleable.ChartView_checkpointColor, Util.colorFromResource(context, R.color.checkpointColor));
        alarmLineWidth = a.getDimension(R.styleable.ChartView_alarmLineWidth, 3f);
        graphWidth = a.getDimension(R.styleable.ChartView_graphWidth, 5f);
        showAxes = a.getBoolean(R.styleable.ChartView_chart_show_axes, false);
        maxLabelsY = a.getInteger(R.styleable.ChartView_chart_max_labels_y, 10);
        // When the attribute is not set the now indicator is off here, although the constructor
        // turns it on.
        nowIndicatorEnabled = a.getBoolean(R.styleable.ChartView_chart_now_indicator_enabled, false);
        // Hands the TypedArray back for reuse; it must not be read after this.
        a.recycle();
    }
}
