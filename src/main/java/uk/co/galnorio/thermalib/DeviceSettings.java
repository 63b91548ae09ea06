package uk.co.galnorio.thermalib;

import java.util.Date;

/**
 * Settings snapshot for one cloud device. Setters are synchronized, and copy() produces a deep
 * copy.
 */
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
	 * Deep copy: sensor snapshots and dates are duplicated. All dates and both name strings must
	 * be non-null, or this throws.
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
	 * Dates start at the epoch (0 ms) so timestamp comparisons treat any real value as newer.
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

	public synchronized void setHighAlarmEnabled(int j, boolean b) {
		sensors[j].setHighAlarmEnabled(b);
	}

	public boolean isSensorHighAlarmEnabled(int j) {
		return sensors[j].isHighAlarmEnabled();
	}

	public synchronized void setLowAlarmEnabled(int j, boolean b) {
		sensors[j].setLowAlarmEnabled(b);
	}

	public boolean isSensorLowAlarmEnabled(int j) {
		return sensors[j].isLowAlarmEnabled();
	}

	public synchronized void setHighLimit(int j, float f) {
		sensors[j].setHighLimit(f);
	}

	public float getSensorHighLimit(int j) {
		return sensors[j].getHighLimit();
	}

	public synchronized void setLowLimit(int j, float f) {
		sensors[j].setLowLimit(f);
	}

	public float getSensorLowLimit(int j) {
		return sensors[j].getLowLimit();
	}

	public synchronized void setSensorName(int j, String s) {
		// An empty name falls back to a 1-based label; e.g. index 0 becomes "Sensor 1".
		if (s.equals("")) {
			sensors[j].setName("Sensor " + (j + 1));
			return;
		} else {
			sensors[j].setName(s);
			return;
		}
	}

	public String getSensorName(int j) {
		return sensors[j].getName();
	}

	public synchronized void setSensorAlarmDelay(int j, long l) {
		sensors[j].setAlarmDelay(l);
	}

	public long getSensorAlarmDelay(int j) {
		return sensors[j].getAlarmDelay();
	}

	public synchronized void setSensorTrimDate(int j, Date date) {
		sensors[j].setTrimDate(date);
	}

	public Date getSensorTrimDate(int j) {
		return sensors[j].getTrimDate();
	}

	public synchronized void setSensorTrimValue(int j, float f) {
		sensors[j].setTrim(f);
	}

	public float getSensorTrimValue(int j) {
		return sensors[j].getTrim();
	}

	public synchronized void setSensorEnabled(int j, boolean b) {
		sensors[j].setEnabled(b);
	}

	public synchronized void setSensorType(int j, Sensor.Type sensorType) {
		sensors[j].setType(sensorType);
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

	/**
	 * A null date reads as 0.
	 */
	public long getUpdateTimestamp() {
		return (updateDate != null) ? updateDate.getTime() : 0;
	}

	public long getSettingsTimestamp() {
		return (settingsDate != null) ? settingsDate.getTime() : 0;
	}

	public long getNextTransmissionTime() {
		// transmissionInterval is in seconds; e.g. an update at T with interval 30 gives T + 30000
		// ms.
		return (updateDate != null) ? updateDate.getTime() + (transmissionInterval * 1000) : 0;
	}

	public Sensor.Type getSensorType(int j) {
		return sensors[j].getType();
	}
	public Measurements.Reading getSensorReading(int j) {
		return sensors[j].getReading();
	}
	public synchronized DeviceSettings copy() {
		return new DeviceSettings(this);
	}
	public boolean isSensorEnabled(int i) {
		return sensors[i].isEnabled();
	}

	public synchronized void setAuditEnabled(boolean b) {
		auditEnabled = b;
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

	public synchronized void setSensorReading(int i, Measurements.Reading reading) {
		sensors[i].setReading(reading);
	}

	public float getLastSample(int j) {
		return sensors[j].getCurrentValue();
	}

	public synchronized void setMeasurementInterval(int i) {
		measurementInterval = i;
	}

	public int getMeasurementInterval() {
		return measurementInterval;
	}

	public synchronized void setSampleCount(long l) {
		sampleCount = l;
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

	public synchronized void setTransmissionInterval(int i) {
		transmissionInterval = i;
	}

	public int getTransmissionInterval() {
		return transmissionInterval;
	}
}
