/*
 * Shared behaviour for sensor types: equality and hashing by owning device plus index, a display
 * State derived from the device's connection, readiness, enabled flag, battery level and fault,
 * and alarm-breach checks that compare the reading with each limit after rounding. Subclasses
 * supply the device, index, reading, enabled flag and alarm limits. Everything here only combines
 * those values. Type, name, unit and range have fixed defaults that subclasses can override.
 */
package uk.co.galnorio.thermalib;

abstract class AbstractSensor implements Sensor {

    @Override
    public boolean equals(Object obj) {
        boolean result;
        if (this == obj) {
            result = true;  // same object
        } else if (obj == null || obj.getClass() != this.getClass()) {
            result = false; // null or different class to us
        } else {  // another sensor of the same class
            Sensor rhs = (Sensor) obj;
            // Two sensors match when they report equal devices and the same index, so two objects
            // for the same channel compare equal.
            result = getDevice().equals(rhs.getDevice()) &&
                     getIndex() == rhs.getIndex();
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Uses the same two values as equals so equal sensors hash alike, e.g. a device hash of 5
        // and index 2 give 31*5+2 = 157.
        return 31 * getDevice().hashCode() + getIndex();
    }

    @Override
    public State getState() {
        // Stays DISCONNECTED when there is no device or the connection state is neither CONNECTING
        // nor CONNECTED.
        State result = State.DISCONNECTED;
        Device device = getDevice();
        if (device != null) {
            switch (device.getConnectionState()) {
                case CONNECTING:
                    result = State.CONNECTING;
                    break;
                case CONNECTED:
                    // A connected device that is not yet ready is still shown as CONNECTING.
                    if (! device.isReady()) {
                        result = State.CONNECTING;
                    } else {      // device is ready for comms
                        if (! isEnabled()) {
                            result = State.DISABLED;
                        } else {
                            // Checks run in priority order (disabled, then low battery, then
                            // fault), so a battery at 19 with a missing reading reports
                            // LOW_BATTERY, not FAULT.
                            if (device.getBatteryLevel() < 20) { // TODO: hard-coded
                                result = State.LOW_BATTERY;
                            } else {
                                result = isFault() ? State.FAULT : State.OK;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    @Override
    public boolean isFault() {
        // A missing reading counts as a fault only when the device is ready and the sensor
        // enabled, so disconnected or disabled sensors never show FAULT.
        Device device = getDevice();
        // -9999 marks a missing reading
        return (device != null) && device.isReady() && isEnabled() && (getReading() == NO_VALUE);
    }

    @Override
    public Type getType() {
        return Type.INPUT_TYPE_UNKNOWN;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public boolean setName(String name) {
        return false;
    }

    @Override
    public boolean isHighAlarmBreached() {
        final float reading = getReading();
        final float alarm = getHighAlarm();
        // Precision is picked from the reading, not the alarm limit.
        final int rangeCode = getRangeCode(reading);
        // A NO_VALUE reading or limit means no breach; otherwise the rounded reading equal to or
        // above the limit counts as breached.
        return (reading != NO_VALUE)
            && (alarm != NO_VALUE)
            && compareRounded(reading, alarm, rangeCode) >= 0;
    }

    @Override
    public boolean isLowAlarmBreached() {
        final float reading = getReading();
        final float alarm = getLowAlarm();
        final int rangeCode = getRangeCode(reading);
        return (reading != NO_VALUE)
            && (alarm != NO_VALUE)
            && compareRounded(reading, alarm, rangeCode) <= 0;
    }

    /**
     * Rounds both values to the given decimal places, then returns only the sign of the
     * difference, e.g. 99.96 against 100.0 at one place: 999.6+0.5 floors to 1000, equal to 1000,
     * so 0 and a high alarm counts as breached.
     */
    static int compareRounded(double a, double b, int afterDecimalPoint) {
        double factor = Math.pow(10, afterDecimalPoint);
        double aa = roundToPlaces(a, factor);
        double bb = roundToPlaces(b, factor);
        double diff = aa - bb;
        return (diff > 0) ? 1 : ((diff < 0) ? -1 : 0);
    }

    // Returns a scaled by factor and rounded half away from zero
    private static double roundToPlaces(double a, double factor) {
        double result = 0;
        if (a > 0) {
            result = Math.floor((a * factor) + 0.5);
        } else if (a < 0) {
            // Negative values round away from zero too: -2.5 with factor 1 gives ceil(-3.0) = -3;
            // zero takes neither branch and stays 0.
            result = Math.ceil((a * factor) - 0.5);
        }
        return result;
    }

    private int getRangeCode(float reading) {
        // Readings outside -200..1000 are compared to whole units, others to one decimal place.
        return ((reading >= 1000) || (reading <= -200)) ? 0 : 1;
    }

    @Override
    public Device.Unit getReadingUnit() {
        Device.Unit result;
        // Every branch, the default included, yields CELSIUS, so the unit does not currently vary
        // with type.
        switch (getType()) {
            case INPUT_TYPE_K_THERMOCOUPLE:
            case INPUT_TYPE_K_THERMOCOUPLE_FIXED:
                result = Device.Unit.CELSIUS;
                break;
            case INPUT_TYPE_SIMULATED:
                result = Device.Unit.CELSIUS;
                break;
            default:
                result = Device.Unit.CELSIUS;
                break;
        }
        return result;
    }

    @Override
    public Range getRange() {
        // With the default type INPUT_TYPE_UNKNOWN this is that type's range.
        return getType().getRange();
    }
}
