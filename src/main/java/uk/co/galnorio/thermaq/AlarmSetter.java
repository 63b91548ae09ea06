package uk.co.galnorio.thermaq;

import uk.co.galnorio.thermalib.Device;

// Generally, two sides of it allow a View to be used to:
// 1) Display data from a sensor, and
// 2) Allow the users to make changes using that view.

interface AlarmSetter {
    /**
     * Values are in Celsius; -9999 means the alarm is off.
     */
    void setAlarmValue(float v);
    void setParams(Device.Unit unit, float absLimitHigh, float absLimitLow, float autoScaleHigh, float autoScaleLow);
    void setListener(OnAlarmValueSet listener);

    interface OnAlarmValueSet {
        /**
         * Returns true only if the value was accepted.
         */
        boolean newAlarmSubmitted(AlarmSetter setter, float v);
    }

}
