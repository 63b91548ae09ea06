/*
 * Stand-in for a Bluetooth LE thermometer (the real unit cannot be had here). It is the unit's
 * side of the radio: its advertisement, its GATT services (the thermometer service, device
 * information and battery), the settings it keeps, the readings it takes and the notifications it
 * sends. The layouts are the ones the library uses (BleDeviceHandler, GattSensorDevice). A test harness
 * puts it on the air through Robolectric's Bluetooth shadows.
 */
package uk.co.galnorio.blestub;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stands in for the unit's side of the link. The constructor builds three GATT services, with a
 * notify descriptor on each notifying characteristic, and takes a first reading. connected()
 * starts a main-looper task that measures and reschedules itself every measurementInterval seconds
 * (at least one); disconnected() stops it and forgets all subscriptions. When the phone reads,
 * serve() fills the characteristic from current state; take() applies a write, refusing instrument
 * settings with a unit above 1 or a zero interval; configure() records which characteristics the
 * phone subscribed to. Every outgoing value passes through send(), which reaches the radio only
 * while linked and subscribed. Harness-side calls such as setProbeTemperature, pressButton,
 * shutDown and setBatteryLevel change state and push notifications, and settings use little-endian
 * fields where four bytes of -1 mark an alarm or offset as unset.
 */
public class Thermometer {

    /** How the unit reaches the phone it is connected to. */
    public interface Radio {
        void notify(BluetoothGattCharacteristic characteristic);
        void dropLink();
    }

    private static final int COMPANY_ID = 886;
    private static final int PROTOCOL_VERSION = 1;

    static final UUID SERVICE = UUID.fromString("45544942-4c55-4554-4845-524db87ad700");
    static final UUID[] READINGS = { uuid("ad701"), uuid("ad703") };
    static final UUID COMMAND = uuid("ad705");
    static final UUID[] SENSOR_SETTINGS = { uuid("ad707"), uuid("ad708") };
    static final UUID INSTRUMENT_SETTINGS = uuid("ad709");
    static final UUID DEVICE_INFORMATION = standard(0x180A);
    static final UUID BATTERY = standard(0x180F);
    static final UUID BATTERY_LEVEL = standard(0x2A19);
    static final UUID CCCD = standard(0x2902);

    private static final byte[] UNSET = { -1, -1, -1, -1 };
    private static final int BUTTON_PRESSED = 1, SHUTDOWN = 2, INVALID_SETTING = 3;

    private final String address;
    private final String name;
    private final String serialNumber;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Set<UUID> subscribed = new HashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Radio radio;

    // What the unit keeps
    private int unit = 0;                  // 0 Celsius, 1 Fahrenheit
    private int measurementInterval = 1;   // seconds
    private int autoOff = 240;             // minutes
    private boolean sensor2Enabled = true;
    private final byte[][] sensorSettings = new byte[2][];
    private final float[] probeTemperature = { 20f, 20f };
    private int batteryLevel = 90;
    private int lastNotification = 0;

    private final Runnable measureTask = new Runnable() {
        @Override
        public void run() {
            measure();
            handler.postDelayed(this, Math.max(1, measurementInterval) * 1000L);
        }
    };

    public Thermometer(String address, String name, String serialNumber) {
        this.address = address;
        this.name = name;
        this.serialNumber = serialNumber;
        for (int i = 0; i < 2; i++) {
            sensorSettings[i] = new byte[16];
            System.arraycopy(UNSET, 0, sensorSettings[i], 0, 4);   // low alarm not set
            System.arraycopy(UNSET, 0, sensorSettings[i], 4, 4);   // high alarm not set
            sensorSettings[i][15] = 1;                             // K thermocouple
        }
        BluetoothGattService thermometer = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int read = BluetoothGattCharacteristic.PROPERTY_READ;
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        for (int i = 0; i < 2; i++) {
            thermometer.addCharacteristic(characteristic(READINGS[i], read | notify));
        }
        thermometer.addCharacteristic(characteristic(COMMAND, read | write | notify));
        for (int i = 0; i < 2; i++) {
            thermometer.addCharacteristic(characteristic(SENSOR_SETTINGS[i], read | write));
        }
        thermometer.addCharacteristic(characteristic(INSTRUMENT_SETTINGS, read | write));
        services.add(thermometer);

        BluetoothGattService information = new BluetoothGattService(DEVICE_INFORMATION, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int id = 0x2A24; id <= 0x2A29; id++) {
            information.addCharacteristic(characteristic(standard(id), read));
        }
        services.add(information);

        BluetoothGattService battery = new BluetoothGattService(BATTERY, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        battery.addCharacteristic(characteristic(BATTERY_LEVEL, read | notify));
        services.add(battery);
        measure();
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public List<BluetoothGattService> getServices() {
        return services;
    }

    /**
     * Flags, complete local name, and manufacturer data for company 886: protocol version.
     */
    public byte[] getAdvertisement() {
        byte[] nameBytes = name.getBytes(Charset.forName("UTF-8"));
        ByteBuffer advert = ByteBuffer.allocate(3 + 2 + nameBytes.length + 5);
        advert.put(new byte[] { 2, 0x01, 0x06 });
        advert.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        advert.put((byte) 4).put((byte) 0xFF).put((byte) (COMPANY_ID & 0xFF)).put((byte) (COMPANY_ID >> 8)).put((byte) PROTOCOL_VERSION);
        return advert.array();
    }

    // The link

    public void connected(Radio radio) {
        this.radio = radio;
        handler.postDelayed(measureTask, measurementInterval * 1000L);
    }

    public void disconnected() {
        radio = null;
        subscribed.clear();
        handler.removeCallbacks(measureTask);
    }

    /**
     * Puts the unit's current value into the characteristic being read.
     */
    public void serve(BluetoothGattCharacteristic characteristic) {
        UUID id = characteristic.getUuid();
        if (id.equals(INSTRUMENT_SETTINGS)) {
            characteristic.setValue(ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).put((byte) unit)
                    .putShort((short) measurementInterval).putShort((short) autoOff).put((byte) (sensor2Enabled ? 1 : 0)).array());
        } else if (id.equals(SENSOR_SETTINGS[0]) || id.equals(SENSOR_SETTINGS[1])) {
            characteristic.setValue(sensorSettings[id.equals(SENSOR_SETTINGS[0]) ? 0 : 1].clone());
        } else if (id.equals(COMMAND)) {
            characteristic.setValue(lastNotification, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        } else if (id.equals(BATTERY_LEVEL)) {
            characteristic.setValue(new byte[] { (byte) batteryLevel });
        } else if (id.equals(standard(0x2A29))) {
            characteristic.setValue("Galnorio Instruments");
        } else if (id.equals(standard(0x2A24))) {
            characteristic.setValue("TQ-BLE-2");
        } else if (id.equals(standard(0x2A25))) {
            characteristic.setValue(serialNumber);
        } else if (id.equals(standard(0x2A27))) {
            characteristic.setValue("B");
        } else if (id.equals(standard(0x2A26))) {
            characteristic.setValue("1.4.2");
        } else if (id.equals(standard(0x2A28))) {
            characteristic.setValue("2.0");
        }
        // Readings keep the value of the last measurement.
    }

    /**
     * Takes a value written by the phone. A setting the unit cannot hold is refused and answered
     * with an invalid-setting notification.
     */
    public boolean take(BluetoothGattCharacteristic characteristic) {
        UUID id = characteristic.getUuid();
        byte[] value = characteristic.getValue();
        if (id.equals(INSTRUMENT_SETTINGS) && value.length >= 6) {
            ByteBuffer in = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
            int newUnit = in.get(0);
            int newInterval = in.getShort(1) & 0xFFFF;
            if (newUnit > 1 || newInterval == 0) {
                sendNotification(INVALID_SETTING);
                return false;
            }
            unit = newUnit;
            measurementInterval = newInterval;
            autoOff = in.getShort(3) & 0xFFFF;
            sensor2Enabled = value[5] == 1;
            return true;
        }
        for (int i = 0; i < 2; i++) {
            if (id.equals(SENSOR_SETTINGS[i]) && value.length >= 16) {
                sensorSettings[i] = Arrays.copyOf(value, 16);
                return true;
            }
        }
        return id.equals(COMMAND);
    }

    /**
     * The phone turns notifications of a characteristic on or off through its 0x2902 descriptor.
     */
    public void configure(BluetoothGattDescriptor descriptor) {
        UUID id = descriptor.getCharacteristic().getUuid();
        if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            subscribed.add(id);
        } else {
            subscribed.remove(id);
        }
    }

    // What happens at the unit

    public void setProbeTemperature(int sensor, float celsius) {
        probeTemperature[sensor] = celsius;
    }

    /**
     * Takes a reading on each probe (corrected by the sensor's calibration offset) and notifies it.
     * A disabled sensor 2 reads as invalid.
     */
    public void measure() {
        for (int i = 0; i < 2; i++) {
            BluetoothGattCharacteristic reading = find(READINGS[i]);
            if (i == 1 && !sensor2Enabled) {
                reading.setValue(UNSET.clone());
            } else {
                float offset = isUnset(sensorSettings[i], 8) ? 0f : floatAt(sensorSettings[i], 8);
                reading.setValue(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(probeTemperature[i] + offset).array());
            }
            send(reading);
        }
    }

    public void pressButton() {
        sendNotification(BUTTON_PRESSED);
    }

    /**
     * Announces the shutdown, then drops the link.
     */
    public void shutDown() {
        sendNotification(SHUTDOWN);
        Radio link = radio;
        disconnected();
        if (link != null) {
            link.dropLink();
        }
    }

    public void setBatteryLevel(int level) {
        batteryLevel = level;
        BluetoothGattCharacteristic characteristic = find(BATTERY_LEVEL);
        serve(characteristic);
        send(characteristic);
    }

    // Settings as the unit holds them

    public boolean isFahrenheit() {
        return unit == 1;
    }

    public int getMeasurementInterval() {
        return measurementInterval;
    }

    public int getAutoOff() {
        return autoOff;
    }

    public boolean isSensor2Enabled() {
        return sensor2Enabled;
    }

    /** @return the alarm in Celsius, or null when not set. */
    public Float getLowAlarm(int sensor) {
        return isUnset(sensorSettings[sensor], 0) ? null : floatAt(sensorSettings[sensor], 0);
    }

    public Float getHighAlarm(int sensor) {
        return isUnset(sensorSettings[sensor], 4) ? null : floatAt(sensorSettings[sensor], 4);
    }

    private void sendNotification(int type) {
        lastNotification = type;
        BluetoothGattCharacteristic command = find(COMMAND);
        serve(command);
        send(command);
    }

    private void send(BluetoothGattCharacteristic characteristic) {
        if (radio != null && subscribed.contains(characteristic.getUuid())) {
            radio.notify(characteristic);
        }
    }

    private BluetoothGattCharacteristic find(UUID id) {
        for (BluetoothGattService service : services) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(id);
            if (characteristic != null) {
                return characteristic;
            }
        }
        return null;
    }

    private static BluetoothGattCharacteristic characteristic(UUID id, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(id, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return characteristic;
    }

    private static float floatAt(byte[] bytes, int offset) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat(offset);
    }

    private static boolean isUnset(byte[] bytes, int offset) {
        return Arrays.equals(Arrays.copyOfRange(bytes, offset, offset + 4), UNSET);
    }

    private static UUID uuid(String tail) {
        return UUID.fromString("45544942-4c55-4554-4845-524db87" + tail);
    }

    private static UUID standard(int shortId) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortId));
    }
}
