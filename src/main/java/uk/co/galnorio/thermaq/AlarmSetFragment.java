/*
 * Shows one sensor's high and low alarm limits in two AlarmSetter views and checks and stores any
 * new limit the user submits. onAttach resolves the sensor from the fragment arguments, and
 * onCreateView then binds the views only when a sensor was found. onResume and remote settings
 * changes push sensor state into the setters through updateUI. Accepted limits go to the
 * SensorInfo, and onDetach asks devices with asynchronous settings to synchronize. mSensor,
 * mSensorInfo and mUnit are shared by all these steps, so onAttach must run before any of them.
 */
package uk.co.galnorio.thermaq;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.Sensor;
import uk.co.galnorio.thermalib.ThermaLib;

public class AlarmSetFragment extends ThermaQFragment implements AlarmSetter.OnAlarmValueSet {


    public AlarmSetFragment() {
        // The callbacks are registered under TAG, so remote settings changes reach SensorCallbacks
        // while this fragment is in use.
        setThermaLibCallbacks(new SensorCallbacks(), TAG);
    }

    public static AlarmSetFragment instance(SensorInfo sensorInfo) {
        AlarmSetFragment frag = new AlarmSetFragment();
        Bundle args = new Bundle();
        // With a null sensorInfo the arguments bundle stays empty, and setupSensor then looks up
        // whatever address an empty bundle yields.
        if (sensorInfo != null) Util.storeSensorAddressInBundle(args, SensorAddress.fromSensorInfo(sensorInfo));
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_alarm_set, container, false);

        // onAttach sets mSensor before this runs; with no sensor the views stay unbound, and later
        // UI code checks them for null.
        if (mSensor != null) {
            getFields(mView);
            if (mSensor.getDevice() != null) {
                 mUnit = mSensor.getDevice().getUnit();
            }
        }
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    public void onPause() {
        processAlarmChanges();
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Alarm edits may only be stored locally on such devices, so they are pushed once the
        // screen is left.
        if ((mSensor != null) && (mSensor.getDevice() != null) && mSensor.getDevice().hasAsynchronousSettings()) {
            mSensor.getDevice().synchronizeSettings();
        }
    }

    private void processAlarmChanges() {
    }

    private void updateUI() {
        // The reading is refreshed first, then the setters and name are rebuilt from the sensor's
        // current alarms and unit.
        updateSensorReading();
        setViewFromSensor(mView, mSensor);
    }

    private class SensorCallbacks extends ThermaLib.ClientCallbacksBase {
        @Override
        public void onRemoteSettingsChange(Device d) {
            super.onRemoteSettingsChange(d);
            updateUI();
        }
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // setupSensor must run first because the SensorManager callbacks below capture mSensorInfo
        // as it is at this point.
        setupSensor();

        setSensorManagerCallbacks(new SensorManager.Callbacks(mSensorInfo) {
            @Override
            void onSensorUpdate() {
                AlarmSetFragment.this.updateSensorReading();
            }
        });
    }

    private  void setupSensor() {
        Bundle args = getArguments();
        if (args != null) {
            SensorAddress sensorAddress = Util.getSensorAddressFromBundle(args);
            mSensorInfo = SensorManager.instance(getContext()).findSensorInfo(sensorAddress);
            if (mSensorInfo != null) {
                mSensor = mSensorInfo.getSensor();
            }
        }
    }

    private void getFields(View v) {
        // Either setter may be missing from the layout; only the ones found get this fragment as
        // their listener.
        mHighAlarmSetter = (AlarmSetter) v.findViewById(R.id.highAlarmSetter);
        mLowAlarmSetter =  (AlarmSetter) v.findViewById(R.id.lowAlarmSetter);
        if (mHighAlarmSetter != null) mHighAlarmSetter.setListener(this);
        if (mLowAlarmSetter != null)  mLowAlarmSetter.setListener(this);
        mReadingView = (ReadingView) v.findViewById (R.id.readingView);
        mSensorNameView = (TextView) v.findViewById(R.id.nickname);

    }

    private void setViewFromSensor(View v, Sensor sensor) {
        if (sensor != null) setFromSensor(sensor);
        // Without a sensor, getFields never ran and there is no name view to set.
        if (mSensorNameView == null) return;
         mSensorNameView.setVisibility(View.GONE);
        if (mSensorInfo != null) {
            String sensorName = mSensorInfo.getNickname();
            if (sensorName != null) {
                mSensorNameView.setVisibility(View.VISIBLE);
                mSensorNameView.setText(sensorName);
            }
        }
    }

    private void setFromSensor(Sensor sensor) {
        Device device = sensor.getDevice();
        if (device != null) {
            Device.Unit unit = device.getUnit();
            // mUnit follows the device, so the range and later checks use the unit shown now.
            mUnit = unit;
            // Alarm limits are checked in display units, so the sensor's range is converted to the
            // device unit before it is handed to the setters.
            Sensor.Range range = sensor.getRange().rangeInUnits(mUnit);
            float autoScaleHigh = device.getHighAutoScaleValue();
            float autoscaleLow  = device.getLowAutoScaleValue();
            // Both setters get the same range and autoscale values; only the alarm value given to
            // each one differs.
            setAlarmSetter(mHighAlarmSetter,
                           unit, range.high, range.low,
                           sensor.getHighAlarm(), autoScaleHigh, autoscaleLow);
            setAlarmSetter(mLowAlarmSetter,
                           unit, range.high, range.low,
                           sensor.getLowAlarm(), autoScaleHigh, autoscaleLow);
        }
    }
    private void setAlarmSetter(AlarmSetter alarmSetter, Device.Unit unit, float absLimitHigh, float absLimitLow, float value, float autoScaleHigh, float autoScaleLow) {
        if (alarmSetter != null) {
            // Parameters go in before the value so that the value is formatted in the new unit and
            // with the new autoscale.
            alarmSetter.setParams(unit, absLimitHigh, absLimitLow, autoScaleHigh, autoScaleLow);
            alarmSetter.setAlarmValue(value);
        }
    }

    private void updateSensorReading() {
        // mReadingView is bound only when getFields ran, which needs mSensor and so a found
        // mSensorInfo.
        if (mReadingView != null) {
            mSensorInfo.computeState();
            mReadingView.update(mSensorInfo);
        }
    }

    // Callback used by the AlarmSetter views; -9999 means the alarm is cleared.
    @Override
    public boolean newAlarmSubmitted(AlarmSetter setter, float celsius) {
        boolean canSet = true;
        float highAlarm = mSensor.getHighAlarm();
        float lowAlarm = mSensor.getLowAlarm();
        // The submitted value is in Celsius, while the range is in mUnit; each value is converted
        // before it is compared with the range.
        Sensor.Range range = mSensor.getRange().rangeInUnits(mUnit);

        if (setter == mHighAlarmSetter) {
            // Clearing an alarm skips every check and is always stored.
            if (celsius != Sensor.NO_VALUE) {
                if (Util.convertToUnit(celsius, mUnit) > range.high) {
                    toast(getString(R.string.high_alarm_not_greater_than) + range.high);
                    Log.e("Setter", "high_alarm_not_greater_than " + celsius);
                    canSet = false;
                } else if (lowAlarm != Sensor.NO_VALUE && lowAlarm >= celsius){
                    toast(getString(R.string.high_alarm_greater_than_low_alarm));
                    canSet = false;
                }
            }
            if (canSet) {
                setAlarmFromSetter(setter, celsius);
            }
        } else if (setter == mLowAlarmSetter) {
            if (celsius != Sensor.NO_VALUE) {
                if (Util.convertToUnit(celsius, mUnit) < range.low) {
                    toast(getString(R.string.low_alarm_not_less_than) + range.low);
                    canSet = false;
                } else if (highAlarm != Sensor.NO_VALUE && highAlarm <= celsius){
                    toast(getString(R.string.low_alarm_less_than_high_alarm));
                    canSet = false;
                }
            }
            if (canSet) {
                setAlarmFromSetter(setter, celsius);
            }
        }
        updateSensorReading();
        // The setter uses this result to decide whether to keep the new value; a setter that
        // matches neither field gets true and nothing is stored.
        return canSet;
    }

    private void setAlarmFromSetter(AlarmSetter setter, float celsius) {
        // Any setter other than the high one is treated as the low one; only newAlarmSubmitted
        // calls this, after matching the setter.
        if (setter == mHighAlarmSetter) {
            if (celsius == Sensor.NO_VALUE) {
                Analytics.getInstance().highAlarmWasCleared();
            } else {
                Analytics.getInstance().highAlarmWasSet();
            }
            mSensorInfo.setHighAlarm(celsius);
        } else {
            if (celsius == Sensor.NO_VALUE) {
                Analytics.getInstance().lowAlarmWasCleared();
            } else {
                Analytics.getInstance().lowAlarmWasSet();
            }
            mSensorInfo.setLowAlarm(celsius);
        }
    }

    /**
     * The increment is applied in the display unit: in Fahrenheit, 100 °C becomes 212 °F, plus 1
     * gives 213 °F, about 100.56 °C.
     */
    private float addUnits(float celsius, float incrInUnits) {
        float valueInUnits = Util.convertToUnit(celsius, mUnit);
        valueInUnits += incrInUnits;
        celsius = Util.convertToCelsius(valueInUnits, mUnit);
        return celsius;
    }

    private void logAlarmWasSet(String prompt, float celsius) {
    }

    private void toast(String s) {
        Toast.makeText(getContext(), s, Toast.LENGTH_SHORT).show();
    }


    // Fragment state
    private View         mView = null;
    private Sensor       mSensor;
    private SensorInfo   mSensorInfo;
    /**
     * Stays Celsius until a device unit is read in onCreateView or setFromSensor.
     */
    private Device.Unit  mUnit  = Device.Unit.CELSIUS;

    private ReadingView mReadingView;

    private AlarmSetter  mHighAlarmSetter;
    private AlarmSetter  mLowAlarmSetter;

    private TextView    mSensorNameView;

    private static final String TAG = "AlarmSetting";
}
