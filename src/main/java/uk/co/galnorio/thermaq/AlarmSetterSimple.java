/*
 * A compound view that edits one alarm limit: a title, an on/off switch, a number editor and a
 * unit label. The value is kept in Celsius in mCelsiusValue and shown in the unit given to
 * setParams. When the editor action fires or the switch is turned on, the text is parsed, checked
 * against the absolute limits in display units, converted to Celsius and offered to the listener.
 * The listener decides whether it is kept. Turning the switch off offers Sensor.NO_VALUE instead.
 * setParams should come before user input, since both limits stay 0 until then.
 */
package uk.co.galnorio.thermaq;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.Sensor;

public class AlarmSetterSimple extends LinearLayout implements AlarmSetter {
    public AlarmSetterSimple(Context context) {
        this(context, null);
    }

    public AlarmSetterSimple(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlarmSetterSimple(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The styled attributes are read and recycled before init, so the title is ready when the
        // layout is inflated.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AlarmSetter);

        mAlarmTitle   = a.getString(R.styleable.AlarmSetter_alarm_title);
        if (mAlarmTitle == null) {
            mAlarmTitle = "TITLE";
        }

        // This value fills the editor while the alarm is off, so the switch can be turned on with
        // a number already shown.
        mDefaultValue      = a.getFloat(R.styleable.AlarmSetter_default_value, 0);
        a.recycle();

        init(context);
    }
    // This is called to tell us that the alarm value has changed.
    @Override
    public void setAlarmValue(float f) {
        mCelsiusValue = f;
        if (mCelsiusValue == Sensor.NO_VALUE) {
            mAlarmValueEditor.setText(Util.formatCelsiusInUnits(mDefaultValue, mUnit, mAutoScaleHigh, mAutoScaleLow));
            // mSendValueEnabled is set before setChecked, so the switch listener finds the flag
            // already matching and sends nothing back to the listener.
            mSendValueEnabled = false;
            mSwitch.setChecked(false);
        } else {
            mSendValueEnabled = true;
            mSwitch.setChecked(true);
            mAlarmValueEditor.setText(Util.formatCelsiusInUnits(f, mUnit, mAutoScaleHigh, mAutoScaleLow));
        }
    }

    @Override
    public void setListener(OnAlarmValueSet listener) {
        mListener = listener;
    }

    @Override
    public void setParams(Device.Unit unit, float absLimitHigh, float absLimitLow,
                          float autoScaleHigh, float autoScaleLow) {
        mUnit          = unit;
        mAutoScaleHigh = autoScaleHigh;
        mAutoScaleLow  = autoScaleLow;
        mAbsLimitHigh  = absLimitHigh;
        mAbsLimitLow   = absLimitLow;

        setUnitDisplay();
        // Re-renders the stored Celsius value in the new unit and autoscale.
        setAlarmValue(mCelsiusValue);
    }

    private void setSwitch() {
        mSwitch = (SwitchCompat) findViewById(R.id.switchButton);

        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The flag check separates a user toggle from the programmatic setChecked in
                    // setAlarmValue, which has already updated the flag.
                    if (!mSendValueEnabled) {
                        mSendValueEnabled = true;
                        validateAndSendNewNumber();
                    }
                } else {
                    if (mSendValueEnabled) {
                        mSendValueEnabled = false;
                        sendNullValue();
                    }
                }
            }
        });
    }
    private void init(Context context) {
        inflate(context, R.layout.alarm_setter_simple, this);
        TextView v = (TextView) findViewById(R.id.readOnlylarmTitle);
        v.setText(mAlarmTitle);

        findViewById(R.id.switchButton)       .setVisibility(VISIBLE);
        findViewById(R.id.readOnlylarmTitle)  .setVisibility(VISIBLE);

        mUnitDisplay       = (TextView) findViewById(R.id.unitDisplay);
        mAlarmValueEditor  = (EditText) findViewById(R.id.alarmValueEditor);
        setEditorCallbacks();
        setSwitch();
    }

    private void setEditorCallbacks() {
        mAlarmValueEditor.setOnEditorActionListener(mEditorListener);
    }

    private void validateAndSendNewNumber() {
        try {
            float newNumber = Float.parseFloat(mAlarmValueEditor.getText().toString());

            // The typed number is in display units, matching the limits from setParams; with the
            // switch off, a valid entry is only left in the editor.
            if (validateNumber(newNumber)) {
                if (mSendValueEnabled) {
                    sendNewNumber(newNumber);
                }
            } else {
                displayCurrentValue();
            }
        } catch (NumberFormatException e) {
            // After a parse failure the typed text stays as it is; only a toast is shown.
            handleNumberFormatException();
        }
    }
    private void sendNewNumber(float newNumber) {
        if (mListener != null) {
            // The listener receives Celsius; the value is stored only if the listener accepts it.
            if (mListener.newAlarmSubmitted(this, Util.convertToCelsius(newNumber, mUnit))) {
                mCelsiusValue = Util.convertToCelsius(newNumber, mUnit);
            }
            // Runs whether or not the listener accepted, so a refused entry is replaced by the
            // last accepted value.
            displayCurrentValue();
        }
    }

    private void displayCurrentValue() {
        mAlarmValueEditor.setText(Util.formatCelsiusInUnits(mCelsiusValue, mUnit, mAutoScaleHigh, mAutoScaleLow));
    }

    private void sendNullValue() {
        // As in sendNewNumber, an accepted value is kept, so a later re-render shows the alarm off.
        if (mListener.newAlarmSubmitted(this, Sensor.NO_VALUE)) {
            mCelsiusValue = Sensor.NO_VALUE;
        }
    }

    /**
     * Both limits are inclusive: with a high limit of 150, 150 passes and 151 is refused.
     */
    private boolean validateNumber(float number) {
        boolean ret = true;
        if (number > mAbsLimitHigh) {
            toast(getContext().getString(R.string.high_alarm_not_greater_than) + mAbsLimitHigh);
            ret = false;
        } else if (number < mAbsLimitLow) {
            toast(getContext().getString(R.string.low_alarm_not_less_than) + mAbsLimitLow);
            ret = false;
        }
        return ret;
    }

    private void toast(String s) {
        Toast.makeText(getContext(), s, Toast.LENGTH_SHORT).show();
    }

    private void handleNumberFormatException() {
        Toast.makeText(getContext(), R.string.invalid_input, Toast.LENGTH_SHORT).show();
    }

    private void setUnitDisplay() {
        int resId;
        switch (mUnit) {
            case FAHRENHEIT:  resId = R.string.fahrenheit_units; break;
            case CELSIUS:     resId = R.string.celsius_units;    break;
            // Any unit other than Fahrenheit shows the Celsius label.
            default:          resId = R.string.celsius_units;    break;
        }
        mUnitDisplay.setText(getContext().getString(resId));
    }

    private String mAlarmTitle;
    private float  mDefaultValue;

    // Contents
    private EditText      mAlarmValueEditor = null;
    private float         mCelsiusValue;
    private TextView      mUnitDisplay;
    private SwitchCompat  mSwitch = null;

    private boolean       mSendValueEnabled = false;

    // Callbacks
    private OnAlarmValueSet mListener;
    private TextView.OnEditorActionListener mEditorListener =
            new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    validateAndSendNewNumber();
                    // Returning false lets the editor carry on with its default handling of the
                    // action.
                    return false;
                }
            };

    // Layout parameters
    private Device.Unit mUnit = Device.Unit.CELSIUS;
    /**
     * Placeholder autoscale values used for formatting until setParams supplies the device's
     * values.
     */
    private float mAutoScaleHigh = 1000;
    private float mAutoScaleLow = -200;
    private float mAbsLimitHigh;
    private float mAbsLimitLow;

    private static final String TAG = "AlarmSetter";
}
