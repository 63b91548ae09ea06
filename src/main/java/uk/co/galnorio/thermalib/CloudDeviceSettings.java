/*
 * Read-only view of the settings held remotely for a device. It gives device-wide values, such as
 * the intervals, display unit and start date, and per-sensor values looked up by sensor index,
 * such as name, trim, alarm limits and last sample. It has only getters, so callers cannot change
 * settings through it.
 */
package uk.co.galnorio.thermalib;

import java.util.Date;

/**
 * The remote settings of an {@link uk.co.galnorio.thermalib.Device}.
 */
public interface CloudDeviceSettings {
    boolean isAuditEnabled();

    Device.Unit getDisplayUnit();

    int getMeasurementInterval();

    int getTransmissionInterval();

    long getSampleCount();

    Date getStartDate();

    boolean isSensorEnabled(int sensorIndex);

    String getSensorName(int sensorIndex);

    long getSensorAlarmDelay(int sensorIndex);

    Date getSensorTrimDate(int sensorIndex);

    float getSensorTrimValue(int sensorIndex);

    float getSensorHighLimit(int sensorIndex);

    boolean isSensorHighAlarmEnabled(int sensorIndex);

    boolean isSensorLowAlarmEnabled(int sensorIndex);

    float getSensorLowLimit(int sensorIndex);

    float getLastSample(int sensorIndex);
}
