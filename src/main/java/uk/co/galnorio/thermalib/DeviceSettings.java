/*
 * Mutable snapshot of a cloud device's configuration, status and per-sensor data, holding one
 * SensorSnapshot per sensor slot. Setters are synchronized on the instance and getters are not.
 * copy() builds a deep copy under the same lock through the private copy constructor, so a copy
 * and its source can be edited apart. Update and settings times are exposed as epoch milliseconds,
 * and the next transmission time is derived from the update time and the transmission interval.
 */
package uk.co.galnorio.thermalib;

import java.util.Date;

class DeviceSettings implements CloudDeviceSettings {
	private boolean auditEnabled;
	private Device.Unit displayUnit;
	private int measurementInterval;
	private long sampleCount;
	private int transmissionInterval;
	private Date startDate;
	private Date settingsDate;
	private Date updateDate;
	private int batteryVoltage;
	private String manufacturerName;
	private String firmwareRevision;
	private SensorSnapshot[] sensors;

	/**
	 * Copies each SensorSnapshot through its copy constructor and clones the three dates, so edits
	 * to one object never reach the other. The dates and both strings must be non-null here,
	 * because clone and new String dereference them.
	 */
	private DeviceSettings(DeviceSettings updateFrom) {
		sensors = new SensorSnapshot[updateFrom.sensors.length];
		for (int i = 0; i < updateFrom.sensors.length; i++) {
			sensors[i] = new SensorSnapshot(updateFrom.sensors[i]);
		}
		auditEnabled = updateFrom.auditEnabled;
		displayUnit = updateFrom.displayUnit;
		measurementInterval = updateFrom.measurementInterval;
		sampleCount = updateFrom.sampleCount;
		startDate = (Date)updateFrom.startDate.clone();
		transmissionInterval = updateFrom.transmissionInterval;
		manufacturerName = new String(updateFrom.manufacturerName);
		firmwareRevision = new String(updateFrom.firmwareRevision);
		batteryVoltage = updateFrom.batteryVoltage;
		updateDate = (Date)updateFrom.updateDate.clone();
		settingsDate = (Date)updateFrom.settingsDate.clone();
	}
	
	/**
	 * Defaults are Celsius, zero counts and intervals, epoch dates and empty strings, so a fresh
	 * instance reports timestamps of 0.
	 */
	public DeviceSettings(int numberOfSensors) {
		sensors = new SensorSnapshot[numberOfSensors];
		for (int i = 0; i < numberOfSensors; i++) {
			sensors[i] = new SensorSnapshot();
		}
		auditEnabled = false;
		displayUnit = Device.Unit.CELSIUS;
		measurementInterval = 0;
		batteryVoltage = 0;
		sampleCount = 0;
		transmissionInterval = 0;
		startDate = new Date(0);
		updateDate = new Date(0);
		settingsDate = new Date(0);
		manufacturerName = "";
		firmwareRevision = "";
	}

	public synchronized void setHighAlarmEnabled(int sensorIndex, boolean enabled) {
		sensors[sensorIndex].setHighAlarmEnabled(enabled);
	}

	public boolean isSensorHighAlarmEnabled(int sensorIndex) {
		return sensors[sensorIndex].isHighAlarmEnabled();
	}

	public synchronized void setLowAlarmEnabled(int sensorIndex, boolean enabled) {
		sensors[sensorIndex].setLowAlarmEnabled(enabled);
	}

	public boolean isSensorLowAlarmEnabled(int sensorIndex) {
		return sensors[sensorIndex].isLowAlarmEnabled();
	}

	public synchronized void setHighLimit(int sensorIndex, float limit) {
		sensors[sensorIndex].setHighLimit(limit);
	}

	public float getSensorHighLimit(int sensorIndex) {
		return sensors[sensorIndex].getHighLimit();
	}

	public synchronized void setLowLimit(int sensorIndex, float limit) {
		sensors[sensorIndex].setLowLimit(limit);
	}

	public float getSensorLowLimit(int sensorIndex) {
		return sensors[sensorIndex].getLowLimit();
	}

	public synchronized void setSensorName(int sensorIndex, String name) {
		// An empty name becomes a 1-based default; for example, index 1 gives "Sensor 2".
		if (name.equals("")) {
			sensors[sensorIndex].setName("Sensor " + (sensorIndex + 1));
			return;
		} else {
			sensors[sensorIndex].setName(name);
			return;
		}
	}

	public String getSensorName(int sensorIndex) {
		return sensors[sensorIndex].getName();
	}

	public synchronized void setSensorAlarmDelay(int sensorIndex, long alarmDelay) {
		sensors[sensorIndex].setAlarmDelay(alarmDelay);
	}

	public long getSensorAlarmDelay(int sensorIndex) {
		return sensors[sensorIndex].getAlarmDelay();
	}

	public synchronized void setSensorTrimDate(int sensorIndex, Date date) {
		sensors[sensorIndex].setTrimDate(date);
	}

	public Date getSensorTrimDate(int sensorIndex) {
		return sensors[sensorIndex].getTrimDate();
	}

	public synchronized void setSensorTrimValue(int sensorIndex, float trim) {
		sensors[sensorIndex].setTrim(trim);
	}

	public float getSensorTrimValue(int sensorIndex) {
		return sensors[sensorIndex].getTrim();
	}

	public synchronized void setSensorEnabled(int sensorIndex, boolean enabled) {
		sensors[sensorIndex].setEnabled(enabled);
	}

	public synchronized void setSensorType(int sensorIndex, Sensor.Type sensorType) {
		sensors[sensorIndex].setType(sensorType);
	}

	public synchronized void setManufacturerName(String newMfr) {
		manufacturerName = newMfr;
	}

	public synchronized void setFirmwareRevision(String newFwr) {
		firmwareRevision = newFwr;
	}

	public synchronized void setBatteryVoltage(int newVoltage) {
		batteryVoltage = newVoltage;
	}

	public synchronized void setUpdateDate(Date newDate) {
		updateDate = newDate;
	}

	public synchronized void setSettingsDate(Date newDate) {
		settingsDate = newDate;
	}

	public String getManufacturerName() {
		return manufacturerName;
	}

	public String getFirmwareRevision() {
		return firmwareRevision;
	}

	public int getBatteryVoltage() {
		return batteryVoltage;
	}

	public long getUpdateTimestamp() {
		// Returns the epoch milliseconds of the update date, or 0 when it is null.
		return (updateDate != null) ? updateDate.getTime() : 0;
	}

	public long getSettingsTimestamp() {
		return (settingsDate != null) ? settingsDate.getTime() : 0;
	}

	public long getNextTransmissionTime() {
		// Interval seconds become milliseconds; for example, an update at 100000 with interval 30
		// gives 130000. The product is computed in int arithmetic before it is widened to long.
		return (updateDate != null) ? updateDate.getTime() + (transmissionInterval * 1000) : 0;
	}

	public Sensor.Type getSensorType(int sensorIndex) {
		return sensors[sensorIndex].getType();
	}
	public Measurements.Reading getSensorReading(int sensorIndex) {
		return sensors[sensorIndex].getReading();
	}
	/**
	 * Synchronized so the copy sees a consistent state with respect to the synchronized setters.
	 */
	public synchronized DeviceSettings copy() {
		return new DeviceSettings(this);
	}
	public boolean isSensorEnabled(int sensorIndex) {
		return sensors[sensorIndex].isEnabled();
	}

	public synchronized void setAuditEnabled(boolean enabled) {
		auditEnabled = enabled;
	}

	public boolean isAuditEnabled() {
		return auditEnabled;
	}

	public synchronized void setDisplayUnit(Device.Unit unit) {
		displayUnit = unit;
	}

	public Device.Unit getDisplayUnit() {
		return displayUnit;
	}

	/**
	 * Replaces the stored reading for one sensor, which CloudSensor later reads back through
	 * getSensorReading.
	 */
	public synchronized void setSensorReading(int sensorIndex, Measurements.Reading reading) {
		sensors[sensorIndex].setReading(reading);
	}

	public float getLastSample(int sensorIndex) {
		return sensors[sensorIndex].getCurrentValue();
	}

	public synchronized void setMeasurementInterval(int seconds) {
		measurementInterval = seconds;
	}

	public int getMeasurementInterval() {
		return measurementInterval;
	}

	public synchronized void setSampleCount(long count) {
		sampleCount = count;
	}

	public long getSampleCount() {
		return sampleCount;
	}

	public synchronized void setStartDate(Date date) {
		startDate = date;
	}

	public Date getStartDate() {
		return startDate;
	}

	public synchronized void setTransmissionInterval(int seconds) {
		transmissionInterval = seconds;
	}

	public int getTransmissionInterval() {
		return transmissionInterval;
	}
}
