/*
 * Compound widget that inflates a layout and fills four text views with a sensor's high and low
 * alarm settings and its max and min readings. Construction reads styled attributes to choose the
 * layout, a layout-mode flag and a text size, which is applied in pixels to every text view in the
 * inflated tree. Callers pass a SensorInfo to update, which takes the unit and auto-scale bounds
 * from the device and then either shows the values or clears them to Sensor.NO_VALUE in Celsius.
 * Every value is formatted by Util.formatCelsiusInUnits using the current auto-scale bounds.
 */
package uk.co.galnorio.thermaq;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.Sensor;

// Widget to display Max, Min, High and Low values.
public class MaxMinHighLowView extends LinearLayout
{
	private TextView mHighAlarm;
	private TextView mLowAlarm;
	private TextView mMaxReading;
	private TextView mMinReading;
	/**
	 * When true, set puts one fixed placeholder value in all four fields instead of the real ones;
	 * read from the layoutMode attribute, default false.
	 */
	private boolean mLayoutMode = false;
	private long mLastUpdatedSeconds;
	/**
	 * Auto-scale bounds passed to the formatter; they start at 1000 and -200 and keep the last
	 * device's values when a later update has no device.
	 */
	private float mAutoScaleHigh = 1000.0f;
	private float mAutoScaleLow = -200.0f;

	public MaxMinHighLowView(Context context)
	{
		super(context);
		init(context, null, 0, 0);
	}


	public MaxMinHighLowView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs, 0, 0);
	}


	public MaxMinHighLowView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs, defStyle, 0);
	}


	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public MaxMinHighLowView(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
	{
		super(context, attrs, defStyle, defStyleRes);
		init(context, attrs, defStyle, defStyleRes);
	}


	private void init(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
	{
		setAttributes(context, attrs, defStyle, defStyleRes);
	}


	private void setAttributes(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
	{
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		Resources.Theme theme = context.getTheme();
		TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.MaxMinHighLowView, defStyle, defStyleRes);
		// A layoutResource attribute can swap in another layout; it needs views with the four ids
		// looked up in findViews, or those fields stay null and are skipped when values are set.
		int layoutId = a.getResourceId(R.styleable.MaxMinHighLowView_layoutResource, R.layout.max_min_high_low);
		mLayoutMode = a.getBoolean(R.styleable.MaxMinHighLowView_layoutMode, false);
		// Inflation has to come before findViews and setTextSize, since both work on the children
		// it adds.
		inflate(context, layoutId, this);
		findViews();
		// getDimension returns pixels, so the default of 28 is converted with the display metrics,
		// and setTextSize applies the result as COMPLEX_UNIT_PX so it is not scaled a second time.
		float textSize = a.getDimension(R.styleable.MaxMinHighLowView_android_textSize, Util.dpToFloat(dm, 28));
		setTextSize(this, textSize);
		a.recycle();
	}


	private void findViews()
	{
		mHighAlarm = (TextView) findViewById(R.id.highAlarm);
		mLowAlarm = (TextView) findViewById(R.id.lowAlarm);
		mMaxReading = (TextView) findViewById(R.id.maxReading);
		mMinReading = (TextView) findViewById(R.id.minReading);
	}


	/**
	 * Walks the view tree depth first, so every TextView below this view gets the same size, not
	 * just the four value fields.
	 */
	private void setTextSize(View view, float textSize)
	{
		if( view instanceof ViewGroup )
		{
			ViewGroup viewGroup = (ViewGroup)view;
			for( int i = 0; i < viewGroup.getChildCount(); ++i )
			{
				View subView = viewGroup.getChildAt(i);
				setTextSize(subView, textSize);
			}
		}
		else if( view instanceof TextView )
		{
			((TextView)view).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
	}


	// If the device or sensor is missing, or the device is not ready, just clear the display.
	void update(SensorInfo sensorInfo)
	{
		Sensor sensor = sensorInfo.getSensor();
		Device device = sensorInfo.getDevice();
		Device.Unit unit = Device.Unit.CELSIUS;
		if (device != null)
		{
			mAutoScaleHigh = device.getHighAutoScaleValue();
			mAutoScaleLow = device.getLowAutoScaleValue();
		}

		if (device != null) {
			unit = device.getUnit();
		}

		// Values are shown only when a device and a sensor are both present and the device reports
		// ready; otherwise clear shows NO_VALUE in Celsius, whatever unit the device gave.
		if(device != null && sensor != null && device.isReady())
		{
			set (
				unit,
				sensor.getHighAlarm(),
				sensor.getLowAlarm(),
				sensorInfo.getMaxReading(),
				sensorInfo.getMinReading()
			);
		}
		else
		{
			clear();
		}
	}


	private void set(
		Device.Unit unit,
		float highAlarm, float lowAlarm, float maxReading, float minReading)
	{
		// Layout mode ignores the passed readings entirely but still formats the placeholder in
		// the given unit.
		if(mLayoutMode)
		{
			// Set non default value as this is layout mode.
			setValueTextView(mHighAlarm, -888.8f, unit);
			setValueTextView(mLowAlarm, -888.8f, unit);
			setValueTextView(mMaxReading, -888.8f, unit);
			setValueTextView(mMinReading, -888.8f, unit);
		}
		else
		{

			setValueTextView(mHighAlarm, highAlarm, unit);
			setValueTextView(mLowAlarm, lowAlarm, unit);
			setValueTextView(mMaxReading, maxReading, unit);
			setValueTextView(mMinReading, minReading, unit);
		}
	}


	private void clear()
	{
		set (Device.Unit.CELSIUS, Sensor.NO_VALUE, Sensor.NO_VALUE, Sensor.NO_VALUE, Sensor.NO_VALUE);
	}


	private void setValueTextView(TextView textView, float value, Device.Unit unit)
	{
		// Null when the chosen layout has no view with the matching id.
		if(textView != null)
		{
			// The value is taken as Celsius and converted to the given unit by the formatter,
			// using the bounds from the last update that had a device.
			textView.setText(Util.formatCelsiusInUnits(value, unit, mAutoScaleHigh, mAutoScaleLow));
		}
	}
}
