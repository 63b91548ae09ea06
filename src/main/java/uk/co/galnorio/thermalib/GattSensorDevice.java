/*
 * Interprets one BLE sensor device's GATT characteristics for the library. After service discovery
 * it finds the instrument-settings, command and per-sensor characteristics, then reads and writes
 * fields at fixed byte offsets in their values. Instrument settings hold the unit at byte 0, the
 * interval at bytes 1-2, the timer at bytes 3-4 and the second sensor's enable flag at byte 5.
 * Each sensor's settings hold alarm low (0-3), alarm high (4-7), calibration offset (8-11), a date
 * stamp from byte 12 and a type byte at 15. Getters fall back to defaults when a value is too
 * short, and findCharacteristics must run before the per-sensor accessors, because the lists start
 * empty.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class GattSensorDevice extends BleDeviceHandler implements BleDeviceHandler.GattCallbacks {

	/**
	 * Four-byte pattern meaning "no value" in a settings float: writeSensorFloat stores it for
	 * Sensor.NO_VALUE, and readSensorFloat maps it back.
	 */
	private static final byte[] unsetFloatBytes = new byte[] { -1, -1, -1, -1 };
	/**
	 * A reading whose first four bytes equal this pattern makes getLatestReading return
	 * Sensor.NO_VALUE.
	 */
	private static final byte[] invalidReadingBytes = new byte[] { -1, -1, -1, -1 };

	/** Lists of readings and settings (alarm limits and calibration offset).
	 * Indexed by sensor number, each List is only as long as the
	 * number of sensors that actually exist. */
	private List<BluetoothGattCharacteristic> sensorReadings = new ArrayList<BluetoothGattCharacteristic>();
	private List<BluetoothGattCharacteristic> sensorSettings = new ArrayList<BluetoothGattCharacteristic>();

	/** The instrument settings and command characteristics in the device */
	private BluetoothGattCharacteristic instrumentSettings;
	private BluetoothGattCharacteristic commandCharacteristic;

	/** Our current 'live' data characteristics */
	private final CharacteristicFlags sensor1Reading = defineCharacteristic("Sensor 1 Reading", SERVICE_UUID, "45544942-4c55-4554-4845-524db87ad701",
			CharacteristicFlags.FLAG_READ | CharacteristicFlags.FLAG_NOTIFY
	);
	private final CharacteristicFlags sensor2Reading = defineCharacteristic("Sensor 2 Reading", SERVICE_UUID, "45544942-4c55-4554-4845-524db87ad703",
			CharacteristicFlags.FLAG_READ | CharacteristicFlags.FLAG_NOTIFY
	);

	/** Command characteristic */
	private final CharacteristicFlags commandsAndNotifications = defineCharacteristic("Commands+Notifications", SERVICE_UUID, "45544942-4c55-4554-4845-524db87ad705",
			CharacteristicFlags.FLAG_READ | CharacteristicFlags.FLAG_WRITE | CharacteristicFlags.FLAG_NOTIFY
	);

	private final CharacteristicFlags sensor1Settings = defineCharacteristic("Sensor 1 User Settings", SERVICE_UUID, "45544942-4c55-4554-4845-524db87ad707",
			CharacteristicFlags.FLAG_READ | CharacteristicFlags.FLAG_WRITE
	);
	private final CharacteristicFlags sensor2Settings = defineCharacteristic("Sensor 2 User Settings", SERVICE_UUID, "45544942-4c55-4554-4845-524db87ad708",
			CharacteristicFlags.FLAG_READ | CharacteristicFlags.FLAG_WRITE
	);
	private final CharacteristicFlags instrumentSettingsDefinition = defineCharacteristic("Instrument Settings", SERVICE_UUID, "45544942-4c55-4554-4845-524db87ad709",
			CharacteristicFlags.FLAG_READ | CharacteristicFlags.FLAG_WRITE
	);

	/** Settings characteristics, one per sensor */
	private final CharacteristicFlags[] sensorSettingsDefinitions = new CharacteristicFlags[] {
		sensor1Settings, sensor2Settings };

	/** Reading characteristics, one per sensor */
	private final CharacteristicFlags[] sensorReadingDefinitions = new CharacteristicFlags[] {
		sensor1Reading, sensor2Reading };

	/**
	 * The single service reported by getServiceUuids.
	 */
	private final UUID[] serviceUuids = new UUID[] { SERVICE_UUID };

	GattSensorDevice(BleDevice device) {
		super(device);
		// Field initializers, including every defineCharacteristic call, have already run by the
		// time initialize() is called.
		initialize();
	}

	/**
	 * A sensor exists only if its settings characteristic is found, and its reading is added
	 * beside it, so both lists share indexes. For example, if only the second sensor's settings
	 * are found, that sensor becomes index 0 and getSensorCount returns 1. Its reading entry may
	 * be null if that lookup fails.
	 */
	public void findCharacteristics(BluetoothGatt gatt) {
		// Settings
		this.instrumentSettings = lookupCharacteristic(gatt, instrumentSettingsDefinition);
		this.commandCharacteristic = lookupCharacteristic(gatt, commandsAndNotifications);

		// Sensor characteristics
		for(int index = 0; index < sensorSettingsDefinitions.length; ++index) {
			BluetoothGattCharacteristic sensorSetting = lookupCharacteristic(gatt, sensorSettingsDefinitions[index]);

			if(sensorSetting != null) {
				this.sensorSettings.add(sensorSetting);
				this.sensorReadings.add(lookupCharacteristic(gatt, sensorReadingDefinitions[index]));
			}
		}
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt) {
		findCharacteristics(gatt);
		// The lists are filled before onCharacteristicsFound runs.
		onCharacteristicsFound();
	}

	@Override
	public UUID[] getServiceUuids() {
		return serviceUuids;
	}

	@Override
	public boolean isCommandCharacteristic(BluetoothGattCharacteristic characteristic) {
		// Compares references, so only the exact object found during discovery matches.
		return characteristic == this.commandCharacteristic;
	}

	@Override
	public int getCommandResult(BluetoothGattCharacteristic characteristic) {

		int commandResult = Device.NotificationType.NONE;

		if(characteristic == this.commandCharacteristic) {
			// Reads an unsigned 16-bit code at offset 0; any code other than 1 to 3 leaves NONE.
			int commandWritten = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);

			// Command codes 1 to 3 map directly onto the result codes
			switch(commandWritten) {
				case 1:
					commandResult = Device.NotificationType.BUTTON_PRESSED;
					break;
				case 2:
					commandResult = Device.NotificationType.SHUTDOWN;
					break;
				case 3:
					commandResult = Device.NotificationType.INVALID_SETTING;
					break;
			}
		}

		return commandResult;
	}

	@Override
	public byte[] getCommandPayload(BluetoothGattCharacteristic characteristic) {
		return Constants.COMMAND_PAYLOAD;
	}

	@Override
	public int getSensorCount() {
		// Counts the settings characteristics found, from 0 to 2.
		return sensorSettings.size();
	}

	@Override
	public Device.Unit getUnit() {
		Device.Unit unit = Device.Unit.CELSIUS;

		if(hasValueLength(instrumentSettings, 1)) {
			// Only the value 1 gives Fahrenheit; every other byte, like a value that is too short,
			// gives Celsius.
			switch(instrumentSettings.getValue()[0]) {
				case 1:
					unit = Device.Unit.FAHRENHEIT;
					break;
				default:
					unit = Device.Unit.CELSIUS;
					break;
			}
		}

		return unit;
	}

	@Override
	public int getIntervalValue() {
		int value = 0;

		if(hasValueLength(instrumentSettings, 3)) {
			// Three bytes are required because the 16-bit interval occupies bytes 1 and 2.
			value = instrumentSettings.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1).intValue();
		}

		return value;
	}

	@Override
	public int getTimerValue() {
		int value = 0;

		if(hasValueLength(instrumentSettings, 5)) {
			value = instrumentSettings.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 3).intValue();
		}

		return value;
	}

	@Override
	public boolean isSensorEnabled(int sensorIndex) {
		boolean enabled = true;

		// Sensor 0 is always enabled. Sensor 1 is enabled only when byte 5 is exactly 1, and it
		// reads as disabled if the value is shorter than 6 bytes. Any other index is disabled.
		if(sensorIndex != 0) {
			if(sensorIndex <= 1) {
				if(hasValueLength(instrumentSettings, 6)) {
					enabled = instrumentSettings.getValue()[5] == 0x01;
				}
				else {
					enabled = false;
				}
			}
			else {
				enabled = false;
			}
		}

		return enabled;
	}

	@Override
	public void setSensorEnabled(int sensorIndex, boolean value) {
		// Only sensor 1 can be toggled; calls for any other index, or with a value that is too
		// short, do nothing.
		if(sensorIndex == 1 && hasValueLength(instrumentSettings, 6)) {
			instrumentSettings.getValue()[5] = value ? (byte)0x01 : (byte)0x00;
			writeCharacteristic(instrumentSettings);
		}
	}

	@Override
	public String getSensorLabel(int index) {
		// Sensor labels are not stored: the getter always gives an empty string and the setter
		// reports failure.
		return "";
	}

	@Override
	public boolean setSensorLabel(int index, String label) {
		return false;
	}

	@Override
	public float getLatestReading(int index) {
		// The index must be below getSensorCount(), or get() throws.
		BluetoothGattCharacteristic characteristic = sensorReadings.get(index);
		return hasValueLength(characteristic, 4) && !Utils.regionMatches(characteristic.getValue(), 0, invalidReadingBytes, 0, invalidReadingBytes.length) ?
				readFloat(characteristic, 0)
				:
				Sensor.NO_VALUE;
	}

	@Override
	public float getAlarmLow(int sensorIndex) {
		return readSensorFloat(sensorSettings, sensorIndex, 0);
	}

	@Override
	public float getAlarmHigh(int sensorIndex) {
		return readSensorFloat(sensorSettings, sensorIndex, 4);
	}

	@Override
	public float getCalibrationOffset(int sensorIndex) {
		// Uses the inherited readSettingFloat with NO_VALUE as the fallback, at bytes 8-11, rather
		// than readSensorFloat's unset-pattern check.
		return readSettingFloat(sensorSettings, sensorIndex, 8, Sensor.NO_VALUE);
	}

	@Override
	public void setAlarmLow(int index, float value) {
		writeSensorFloat(sensorSettings, index, 0, value);
	}

	@Override
	public void setAlarmHigh(int index, float value) {
		writeSensorFloat(sensorSettings, index, 4, value);
	}

	@Override
	public void setCalibrationOffset(int index, float value) {
		writeSettingFloat(sensorSettings, index, 8, value);
	}

	@Override
	public void setCalibrationDate(int index, Device.DateStamp value) {
		writeDateStamp(sensorSettings.get(index), value, 12);
	}

	@Override
	public void getCalibrationDate(int index, Device.DateStamp value) {
		readDateStamp(sensorSettings.get(index), value, 12);
	}

	@Override
	public Sensor.Type getSensorType(int index) {
		Sensor.Type sensorType = Sensor.Type.INPUT_TYPE_UNKNOWN;

		// The index is checked against both the two defined sensors and the sensors actually
		// found.
		if(isValidSensorIndex(index) && sensorSettings.size() > index) {
			BluetoothGattCharacteristic characteristic = sensorSettings.get(index);

			if(hasValueLength(characteristic, 16)) {
				int thermocoupleType = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 15);

				// Only type byte 1 is recognised; any other value stays INPUT_TYPE_UNKNOWN.
				switch(thermocoupleType) {
					case 1:
						sensorType = Sensor.Type.INPUT_TYPE_K_THERMOCOUPLE;
				}
			}
		}

		return sensorType;
	}

	private boolean isValidSensorIndex(int sensorIndex) {
		return sensorIndex >= 0 && sensorIndex < sensorSettingsDefinitions.length;
	}

	@Override
	public void setSensorData(int index, byte[] data) {}

	@Override
	public void setUnit(Device.Unit unit) {
		// 0xFF marks an unsupported unit: any unit other than CELSIUS or FAHRENHEIT fails the
		// check below, and nothing is written.
		int unitValue = 0xFF;

		switch(unit) {
			case CELSIUS:
				unitValue = 0;
				break;
			case FAHRENHEIT:
				unitValue = 1;
				break;
		}

		if(unitValue <= 1) {
			byte[] rawValue = instrumentSettings.getValue();
			rawValue[0] = (byte) unitValue;
			instrumentSettings.setValue(rawValue);
			writeCharacteristic(instrumentSettings);
		}
	}

	@Override
	public void setIntervalValue(int value) {
		// Writes the interval as unsigned 16 bits at offset 1, the same place getIntervalValue
		// reads.
		writeInt(instrumentSettings, value, BluetoothGattCharacteristic.FORMAT_UINT16, 1);
	}

	@Override
	public void setTimerValue(int value) {
		writeInt(instrumentSettings, value, BluetoothGattCharacteristic.FORMAT_UINT16, 3);
	}

	private float readSensorFloat(List<BluetoothGattCharacteristic> settings, int sensorIndex, int baseOffset) {
		float value = Sensor.NO_VALUE;

		// Returns NO_VALUE when the sensor does not exist, the value is too short or it holds the
		// unset pattern; for example, alarm high (base 4) needs at least 8 bytes.
		if(settings != null && sensorIndex < settings.size()) {
			BluetoothGattCharacteristic characteristic = settings.get(sensorIndex);

			if(hasValueLength(characteristic, baseOffset + 4) && !Utils.regionMatches(characteristic.getValue(), baseOffset, unsetFloatBytes, 0, 4)) {
				value = readFloat(characteristic, baseOffset);
			}
		}

		return value;
	}

	private void writeSensorFloat(List<BluetoothGattCharacteristic> settings, int sensorIndex, int baseOffset, float value) {
		if(settings != null && sensorIndex < settings.size()) {
			BluetoothGattCharacteristic characteristic = settings.get(sensorIndex);

			// A value that is too short is skipped silently.
			if(hasValueLength(characteristic, baseOffset + 4)) {
				if(value == Sensor.NO_VALUE) {
					writeBytes(characteristic, baseOffset, unsetFloatBytes);
				}
				else {
					writeFloat(characteristic, baseOffset, value);
				}
			}
		}
	}

	@Override
	public boolean matchesIndex(BluetoothGattCharacteristic characteristic, int sensorIndex) {
		// indexOf gives -1 for a characteristic that is not in the list, so it never matches a
		// valid sensor index.
		return this.sensorReadings.indexOf(characteristic) == sensorIndex;
	}
}
