package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Base of the handlers that give a BleDevice its protocol once its services are known. It keeps
 * the characteristics a handler defines, finds them on the connected device, subscribes to the
 * notifying ones and reads the readable ones through the device's queue, and holds the byte
 * helpers the handlers use on characteristic values. It also serves the standard device
 * information and battery services.
 *
 * Value layouts: floats are IEEE-754 32-bit little-endian, integers little-endian as Android
 * reads them, and a DateStamp is three bytes: year - 2000, month, day.
 */
abstract class BleDeviceHandler {

	/** The thermometer service: its characteristics share this UUID apart from the last byte. */
	static final UUID SERVICE_UUID = UUID.fromString("45544942-4c55-4554-4845-524db87ad700");

	static final UUID DEVICE_INFORMATION_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	static final UUID BATTERY_LEVEL_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
	static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	interface DeviceInfoProvider {
		String getHardwareVersion();
		String getManufacturer();
		String getSoftwareVersion();
		String getSerialNumber();
		String getModelName();
		String getFirmwareName();
		int getSignalStrength();
	}

	interface GattCallbacks {
		int getCharacteristicFlags(BluetoothGattCharacteristic rawCharacteristic);
		boolean isNotifyCharacteristic(BluetoothGattCharacteristic characteristic);
		UUID[] getServiceUuids();
		boolean isCommandCharacteristic(BluetoothGattCharacteristic characteristic);
		int getCommandResult(BluetoothGattCharacteristic characteristic);
		byte[] getCommandPayload(BluetoothGattCharacteristic characteristic);
		void onServicesDiscovered(BluetoothGatt gatt);
		int getSensorCount();
		void setSensorData(int index, byte[] data);
		Device.Unit getUnit();
		void setUnit(Device.Unit unit);
		int getIntervalValue();
		void setIntervalValue(int value);
		int getTimerValue();
		void setTimerValue(int value);
		String getSensorLabel(int index);
		boolean setSensorLabel(int index, String label);
		boolean isSensorEnabled(int index);
		void setSensorEnabled(int index, boolean value);
		float getLatestReading(int index);
		float getAlarmLow(int index);
		float getAlarmHigh(int index);
		float getCalibrationOffset(int index);
		void setAlarmLow(int index, float value);
		void setAlarmHigh(int index, float value);
		void setCalibrationOffset(int index, float value);
		void setCalibrationDate(int index, Device.DateStamp value);
		void getCalibrationDate(int index, Device.DateStamp value);
		Sensor.Type getSensorType(int index);
		boolean matchesIndex(BluetoothGattCharacteristic characteristic, int sensorIndex);
	}

	private final BleDevice device;

	/** Filled by defineCharacteristic from field initialisers, so it is declared first. */
	private final List<CharacteristicFlags> definedCharacteristics = new ArrayList<CharacteristicFlags>();
	private final Map<UUID, CharacteristicFlags> flagsByUuid = new HashMap<UUID, CharacteristicFlags>();
	private final Map<CharacteristicFlags, BluetoothGattCharacteristic> foundCharacteristics = new HashMap<CharacteristicFlags, BluetoothGattCharacteristic>();

	private final CharacteristicFlags manufacturerName = defineStandard("Manufacturer Name", DEVICE_INFORMATION_SERVICE_UUID, 0x2A29);
	private final CharacteristicFlags modelNumber = defineStandard("Model Number", DEVICE_INFORMATION_SERVICE_UUID, 0x2A24);
	private final CharacteristicFlags serialNumber = defineStandard("Serial Number", DEVICE_INFORMATION_SERVICE_UUID, 0x2A25);
	private final CharacteristicFlags hardwareRevision = defineStandard("Hardware Revision", DEVICE_INFORMATION_SERVICE_UUID, 0x2A27);
	private final CharacteristicFlags firmwareRevision = defineStandard("Firmware Revision", DEVICE_INFORMATION_SERVICE_UUID, 0x2A26);
	private final CharacteristicFlags softwareRevision = defineStandard("Software Revision", DEVICE_INFORMATION_SERVICE_UUID, 0x2A28);
	/** Read and subscribed like the others; BleDevice reports its value as the battery level. */
	private final CharacteristicFlags batteryLevel = defineCharacteristic("Battery Level", BATTERY_SERVICE_UUID, BATTERY_LEVEL_UUID.toString(),
			CharacteristicFlags.FLAG_READ | CharacteristicFlags.FLAG_NOTIFY);

	BleDeviceHandler(BleDevice device) {
		this.device = device;
	}

	/**
	 * Runs once all characteristics are defined, i.e. from the subclass constructor after its
	 * field initialisers.
	 */
	protected void initialize() {
		for (CharacteristicFlags flags : definedCharacteristics) {
			flagsByUuid.put(flags.getUuid(), flags);
		}
	}

	protected CharacteristicFlags defineCharacteristic(String name, UUID service, String uuid, int flags) {
		CharacteristicFlags characteristicFlags = new CharacteristicFlags(name, service, UUID.fromString(uuid), flags);
		definedCharacteristics.add(characteristicFlags);
		return characteristicFlags;
	}

	private CharacteristicFlags defineStandard(String name, UUID service, int shortUuid) {
		return defineCharacteristic(name, service, String.format("%08x-0000-1000-8000-00805f9b34fb", shortUuid), CharacteristicFlags.FLAG_READ);
	}

	/**
	 * @return the device's characteristic for the definition, or null when the device lacks it.
	 */
	protected BluetoothGattCharacteristic lookupCharacteristic(BluetoothGatt gatt, CharacteristicFlags flags) {
		BluetoothGattService service = gatt.getService(flags.getServiceUuid());
		return (service == null) ? null : service.getCharacteristic(flags.getUuid());
	}

	/**
	 * Subscribes to every notifying characteristic found and reads every readable one; the device
	 * becomes ready when its queue has run these.
	 */
	protected void onCharacteristicsFound() {
		BluetoothGatt gatt = device.getGatt();
		for (CharacteristicFlags flags : definedCharacteristics) {
			BluetoothGattCharacteristic characteristic = lookupCharacteristic(gatt, flags);
			if (characteristic != null) {
				foundCharacteristics.put(flags, characteristic);
				if (flags.hasFlag(CharacteristicFlags.FLAG_NOTIFY)) {
					device.enableNotification(characteristic);
				}
			}
		}
		readAll();
	}

	/**
	 * Reads every readable characteristic found.
	 */
	void readAll() {
		for (CharacteristicFlags flags : definedCharacteristics) {
			BluetoothGattCharacteristic characteristic = foundCharacteristics.get(flags);
			if (characteristic != null && flags.hasFlag(CharacteristicFlags.FLAG_READ)) {
				device.readCharacteristic(characteristic);
			}
		}
	}

	public int getCharacteristicFlags(BluetoothGattCharacteristic rawCharacteristic) {
		CharacteristicFlags flags = (rawCharacteristic == null) ? null : flagsByUuid.get(rawCharacteristic.getUuid());
		return (flags == null) ? 0 : flags.getFlags();
	}

	public boolean isNotifyCharacteristic(BluetoothGattCharacteristic characteristic) {
		return (getCharacteristicFlags(characteristic) & CharacteristicFlags.FLAG_NOTIFY) != 0;
	}

	String getCharacteristicName(BluetoothGattCharacteristic characteristic) {
		CharacteristicFlags flags = flagsByUuid.get(characteristic.getUuid());
		return (flags == null) ? null : flags.getName();
	}

	// Device information

	/**
	 * The standard device information, as read from the device when it connected.
	 */
	DeviceInfoProvider getDeviceInfo() {
		return deviceInfo;
	}

	private final DeviceInfoProvider deviceInfo = new DeviceInfoProvider() {
		@Override
		public String getHardwareVersion() {
			return readString(hardwareRevision);
		}

		@Override
		public String getManufacturer() {
			return readString(manufacturerName);
		}

		@Override
		public String getSoftwareVersion() {
			return readString(softwareRevision);
		}

		@Override
		public String getSerialNumber() {
			return readString(serialNumber);
		}

		@Override
		public String getModelName() {
			return readString(modelNumber);
		}

		@Override
		public String getFirmwareName() {
			return readString(firmwareRevision);
		}

		@Override
		public int getSignalStrength() {
			return device.getRssi();
		}
	};

	private String readString(CharacteristicFlags flags) {
		BluetoothGattCharacteristic characteristic = foundCharacteristics.get(flags);
		String value = hasValueLength(characteristic, 1) ? characteristic.getStringValue(0) : null;
		return (value == null) ? "" : value.trim();
	}

	// Value helpers

	protected boolean hasValueLength(BluetoothGattCharacteristic characteristic, int length) {
		return characteristic != null && characteristic.getValue() != null && characteristic.getValue().length >= length;
	}

	protected float readFloat(BluetoothGattCharacteristic characteristic, int offset) {
		return ByteBuffer.wrap(characteristic.getValue()).order(ByteOrder.LITTLE_ENDIAN).getFloat(offset);
	}

	/**
	 * The write methods change the held value, then send the whole value to the device. A missing
	 * characteristic or one whose value is too short is left alone.
	 */
	protected void writeFloat(BluetoothGattCharacteristic characteristic, int offset, float value) {
		if (hasValueLength(characteristic, offset + 4)) {
			ByteBuffer.wrap(characteristic.getValue()).order(ByteOrder.LITTLE_ENDIAN).putFloat(offset, value);
			writeCharacteristic(characteristic);
		}
	}

	protected void writeBytes(BluetoothGattCharacteristic characteristic, int offset, byte[] bytes) {
		if (hasValueLength(characteristic, offset + bytes.length)) {
			System.arraycopy(bytes, 0, characteristic.getValue(), offset, bytes.length);
			writeCharacteristic(characteristic);
		}
	}

	protected void writeInt(BluetoothGattCharacteristic characteristic, int value, int format, int offset) {
		if (characteristic != null && characteristic.setValue(value, format, offset)) {
			writeCharacteristic(characteristic);
		}
	}

	protected void writeDateStamp(BluetoothGattCharacteristic characteristic, Device.DateStamp date, int offset) {
		writeBytes(characteristic, offset, new byte[] { date.year, date.month, date.day });
	}

	/**
	 * Clears the date when the value holds none.
	 */
	protected void readDateStamp(BluetoothGattCharacteristic characteristic, Device.DateStamp date, int offset) {
		if (hasValueLength(characteristic, offset + 3)) {
			byte[] value = characteristic.getValue();
			date.set(value[offset], value[offset + 1], value[offset + 2]);
		} else {
			date.clear();
		}
	}

	protected void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (characteristic != null) {
			device.writeCharacteristic(characteristic);
		}
	}

	/**
	 * A float in one sensor's settings record. Gives defaultValue when there is no such record,
	 * the record is too short, or the four bytes are all 0xFF (not set).
	 */
	protected float readSettingFloat(List<BluetoothGattCharacteristic> settings, int index, int offset, float defaultValue) {
		float value = defaultValue;
		if (settings != null && index >= 0 && index < settings.size()) {
			BluetoothGattCharacteristic characteristic = settings.get(index);
			if (hasValueLength(characteristic, offset + 4) && !isUnset(characteristic.getValue(), offset)) {
				value = readFloat(characteristic, offset);
			}
		}
		return value;
	}

	protected void writeSettingFloat(List<BluetoothGattCharacteristic> settings, int index, int offset, float value) {
		if (settings != null && index >= 0 && index < settings.size()) {
			writeFloat(settings.get(index), offset, value);
		}
	}

	private static boolean isUnset(byte[] value, int offset) {
		return value[offset] == -1 && value[offset + 1] == -1 && value[offset + 2] == -1 && value[offset + 3] == -1;
	}
}
