/*
 * Do-nothing device handler that implements both the device-info and the GATT-callback interfaces.
 * Getters return empty strings, zero, false, empty arrays, Celsius or an unknown sensor type, and
 * every setter and event method ignores its arguments.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

class NullDeviceHandler implements BleDeviceHandler.DeviceInfoProvider, BleDeviceHandler.GattCallbacks {

	@Override
	public String getHardwareVersion() {
		return "";
	}

	@Override
	public String getManufacturer() {
		return "";
	}

	@Override
	public String getSoftwareVersion() {
		return "";
	}

	@Override
	public String getSerialNumber() {
		return "";
	}

	@Override
	public String getModelName() {
		return "";
	}

	@Override
	public String getFirmwareName() {
		return "";
	}

	@Override
	public int getSignalStrength() {
		return 0;
	}

	@Override
	public int getCharacteristicFlags(BluetoothGattCharacteristic rawCharacteristic) {
		return 0;
	}

	@Override
	public boolean isNotifyCharacteristic(BluetoothGattCharacteristic characteristic) {
		return false;
	}

	@Override
	public UUID[] getServiceUuids() {
		// A new empty array on each call: no service UUIDs are offered.
		return new UUID[0];
	}

	@Override
	public boolean isCommandCharacteristic(BluetoothGattCharacteristic characteristic) {
		return false;
	}

	@Override
	public int getCommandResult(BluetoothGattCharacteristic characteristic) {
		return 0;
	}

	@Override
	public byte[] getCommandPayload(BluetoothGattCharacteristic characteristic) {
		// A new empty payload on each call.
		return new byte[0];
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt) {
	}

	@Override
	public int getSensorCount() {
		// Reports zero sensors, so callers that loop over getSensorCount() never reach the
		// per-sensor methods.
		return 0;
	}

	@Override
	public void setSensorData(int index, byte[] data) {

	}

	@Override
	public Device.Unit getUnit() {
		// Reports Celsius, a concrete unit, rather than UNKNOWN.
		return Device.Unit.CELSIUS;
	}

	@Override
	public void setUnit(Device.Unit unit) {
	}

	@Override
	public int getIntervalValue() {
		return 0;
	}

	@Override
	public void setIntervalValue(int value) {
	}

	@Override
	public int getTimerValue() {
		return 0;
	}

	@Override
	public void setTimerValue(int value) {
	}

	@Override
	public String getSensorLabel(int index) {
		// Returns null, unlike the empty strings returned by the info getters.
		return null;
	}

	@Override
	public boolean setSensorLabel(int index, String label) {
		return false;
	}

	@Override
	public boolean isSensorEnabled(int index) {
		return false;
	}

	@Override
	public void setSensorEnabled(int index, boolean value) {

	}

	@Override
	public float getLatestReading(int index) {
		// Returns 0 rather than Sensor.NO_VALUE; the alarm and offset getters below do the same.
		return 0;
	}

	@Override
	public float getAlarmLow(int index) {
		return 0;
	}

	@Override
	public float getAlarmHigh(int index) {
		return 0;
	}

	@Override
	public float getCalibrationOffset(int index) {
		return 0;
	}

	@Override
	public void setAlarmLow(int index, float value) {
	}

	@Override
	public void setAlarmHigh(int index, float value) {
	}

	@Override
	public void setCalibrationOffset(int index, float value) {
	}

	@Override
	public void setCalibrationDate(int index, Device.DateStamp value) {
	}

	@Override
	public void getCalibrationDate(int index, Device.DateStamp value) {
	}

	@Override
	public Sensor.Type getSensorType(int index) {
		// The only sensor type this handler reports.
		return Sensor.Type.INPUT_TYPE_UNKNOWN;
	}

	@Override
	public boolean matchesIndex(BluetoothGattCharacteristic characteristic, int sensorIndex) {
		return false;
	}

}
