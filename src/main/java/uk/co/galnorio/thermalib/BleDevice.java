/*
 * Wraps one Android BluetoothDevice as a library device by opening and closing a BluetoothGatt,
 * whose callbacks are re-posted to the main looper and ignored unless they come from the gatt
 * currently held. Service discovery swaps in a protocol handler, which queues subscriptions and
 * reads through a GattQueue. Each completed GATT operation advances that queue, and when it goes
 * idle the connection, or a refresh, is finished. Settings and sensor accessors delegate to
 * whichever handler is current, so before discovery they get the placeholder's answers.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.Locale;

import uk.co.galnorio.thermalib.ble.ScanRecord;
import uk.co.galnorio.thermalib.util.CommandQueue;

/**
 * A Bluetooth LE thermometer (transport 1). BleScanner makes one for every advert, so equality is
 * by address and transport (ManagedDevice).
 *
 * Connecting opens GATT and discovers the services. A device offering the thermometer service
 * gets a GattSensorDevice in place of the NullDeviceHandler; its notifications are turned on and
 * its characteristics read through the GattQueue, and the device is then CONNECTED and ready.
 * Reading notifications become updates, the command characteristic's notifications become device
 * notifications (button press, shutdown). A link lost without a disconnection request is reported
 * as an unexpected disconnection, unless the device announced its shutdown first.
 *
 * GATT callbacks arrive on a binder thread; they are handled on the main thread.
 */
class BleDevice extends ManagedDevice {

    private final BluetoothDevice bluetoothDevice;
    private final ScanRecord scanRecord;
    /**
     * Every GATT callback is posted here, so the handling methods below run one after another on
     * the main thread, in callback order.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Placeholders until onServicesFound replaces both with the same GattSensorDevice; closeGatt
     * leaves them in place, so values from the last session stay readable after a disconnection.
     */
    private BleDeviceHandler.GattCallbacks callbacks = new NullDeviceHandler();
    private BleDeviceHandler.DeviceInfoProvider deviceInfo = new NullDeviceHandler();
    /**
     * Null until a thermometer service is found; refresh and formatCharacteristic check it before
     * use.
     */
    private BleDeviceHandler protocol = null;

    /**
     * Non-null from requestConnection until closeGatt; callbacks compare their gatt argument with
     * this field, so events from a closed connection are ignored.
     */
    private BluetoothGatt gatt = null;
    private GattQueue queue = null;
    /**
     * True from STATE_CONNECTED until closeGatt; it decides whether requestDisconnection waits for
     * the link to drop, and gates writes, refresh and RSSI reads.
     */
    private boolean linkUp = false;
    /**
     * Either of these two flags makes the next link drop expected, so no connection-lost error is
     * reported; requestConnection clears both.
     */
    private boolean disconnectRequested = false;
    private boolean shutdownAnnounced = false;
    /**
     * True from discovery until the queue first goes idle; while set, plain reads and acknowledged
     * writes do not mark the device modified.
     */
    private boolean initialising = false;
    private boolean refreshing = false;

    /**
     * Stays at 100 until the battery characteristic is read or notified.
     */
    private int batteryLevel = 100;
    /**
     * One timestamp per sensor, sized at discovery; while it is empty, getReadingTimestamp gives
     * 0.
     */
    private long[] readingTimes = new long[0];

    /**
     * scanRecord may be null; getDeviceName and getProtocolVersion check for that.
     */
    BleDevice(Context context, BluetoothDevice bluetoothDevice, ScanRecord scanRecord) {
        super(context, bluetoothDevice.getAddress(), ThermaLib.Transport.BLUETOOTH_LE);
        this.bluetoothDevice = bluetoothDevice;
        this.scanRecord = scanRecord;
    }

    BluetoothGatt getGatt() {
        return gatt;
    }

    // Connection

    @Override
    public void requestConnection() throws IllegalStateException, ThermaLibException {
        checkConnectionAllowed();
        // A second call while a gatt is held does nothing, so a second GATT client is never
        // opened.
        if (gatt != null) {
            return; // already connecting or connected
        }
        // Resets the per-connection flags, so a shutdown or disconnection request from the last
        // session cannot make this session's loss look expected.
        disconnectRequested = false;
        shutdownAnnounced = false;
        linkUp = false;
        setConnectionState(ConnectionState.CONNECTING, System.currentTimeMillis());
        // autoConnect false asks Android for a direct connection attempt rather than a background
        // one.
        gatt = bluetoothDevice.connectGatt(getContext(), false, gattCallback);
        // If connectGatt fails, the state goes back to DISCONNECTED and gatt stays null, so a
        // later call may try again.
        if (gatt == null) {
            setConnectionState(ConnectionState.DISCONNECTED, System.currentTimeMillis());
            throw new ThermaLibException("Bluetooth connection could not be started");
        }
        // A new queue is made for each connection and is bound to that gatt.
        queue = new GattQueue(gatt, this);
    }

    @Override
    public void requestDisconnection() throws IllegalStateException {
        // Set first, so the link-down callback that follows gatt.disconnect is handled as
        // expected.
        disconnectRequested = true;
        if (gatt == null) {
            return;
        }
        // With the link up, closing waits for STATE_DISCONNECTED in onLinkStateChanged. Before
        // that, the gatt is closed at once; since closeGatt nulls gatt, any later callback for it
        // is ignored.
        if (linkUp) {
            setConnectionState(ConnectionState.DISCONNECTING, System.currentTimeMillis());
            gatt.disconnect();
        } else {
            closeGatt();
            setConnectionState(ConnectionState.DISCONNECTED, System.currentTimeMillis());
        }
    }

    /**
     * Tears down one connection: pending commands are dropped, the gatt is closed and nulled, and
     * the per-connection flags are reset. The handler and battery level are kept.
     */
    private void closeGatt() {
        if (queue != null) {
            queue.clear();
            queue = null;
        }
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        linkUp = false;
        initialising = false;
        refreshing = false;
        setReady(false);
    }

    private void onLinkStateChanged(BluetoothGatt g, int status, int newState) {
        // A connected state with a non-success status matches neither branch and is ignored.
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            linkUp = true;
            g.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // A requested disconnection or an announced shutdown makes the drop expected.
            // Otherwise the error is reported after the state has gone to DISCONNECTED.
            boolean expected = disconnectRequested || shutdownAnnounced;
            closeGatt();
            setConnectionState(ConnectionState.DISCONNECTED, System.currentTimeMillis());
            if (!expected) {
                reportError("Connection lost|" + getDeviceAddress() + " (status " + status + ")");
            }
        }
    }

    private void onServicesFound(BluetoothGatt g, int status) {
        // The fields are assigned before callbacks.onServicesDiscovered, because that call queues
        // reads and subscriptions through this device. readingTimes is sized afterwards, from the
        // count the handler then reports.
        if (status == BluetoothGatt.GATT_SUCCESS && g.getService(BleDeviceHandler.SERVICE_UUID) != null) {
            GattSensorDevice sensorDevice = new GattSensorDevice(this);
            protocol = sensorDevice;
            callbacks = sensorDevice;
            deviceInfo = sensorDevice.getDeviceInfo();
            initialising = true;
            callbacks.onServicesDiscovered(g);
            readingTimes = new long[callbacks.getSensorCount()];
            // Covers the case where nothing was queued, so the device still becomes CONNECTED.
            checkQueueDone();
        } else {
            // Not a thermometer this library can talk to.
            disconnectRequested = true;
            closeGatt();
            setConnectionState(ConnectionState.UNSUPPORTED, System.currentTimeMillis());
        }
    }

    /**
     * The connection is complete once the reads and subscriptions queued at discovery have run; a
     * refresh is complete once its reads have run.
     */
    private void checkQueueDone() {
        // Called after queuing and after every completed command; one idle point can finish both
        // the initial connection and a refresh.
        if (queue != null && queue.isIdle()) {
            long now = System.currentTimeMillis();
            if (initialising) {
                initialising = false;
                // The order is CONNECTED, then ready, then one modification mark that covers every
                // read made during initialisation.
                setConnectionState(ConnectionState.CONNECTED, now);
                setReady(true);
                markModified(now);
            }
            if (refreshing) {
                refreshing = false;
                reportRefreshComplete(now);
            }
        }
    }

    /**
     * Dispatches on the characteristic: battery UUID first, then the handler's command
     * characteristic, else any sensor index it matches. notified is false for read results.
     */
    private void onValueReceived(BluetoothGattCharacteristic characteristic, boolean notified) {
        long now = System.currentTimeMillis();
        if (BleDeviceHandler.BATTERY_LEVEL_UUID.equals(characteristic.getUuid())) {
            // getIntValue gives null when the value has no byte at offset 0, and the level is then
            // left unchanged.
            Integer level = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            if (level != null) {
                batteryLevel = level;
                reportBatteryLevel(batteryLevel, now);
            }
        } else if (callbacks.isCommandCharacteristic(characteristic)) {
            int notificationType = callbacks.getCommandResult(characteristic);
            // Command values are reported only when notified, so reading the command
            // characteristic during setup raises no notification. SHUTDOWN is flagged before
            // reporting, so the link drop that follows is not treated as unexpected.
            if (notified && notificationType != Device.NotificationType.NONE) {
                if (notificationType == Device.NotificationType.SHUTDOWN) {
                    shutdownAnnounced = true;
                }
                reportNotification(notificationType, callbacks.getCommandPayload(characteristic), now);
            }
        } else {
            // Every index is checked, so a characteristic matching several indices updates each of
            // them.
            for (int index = 0; index < callbacks.getSensorCount(); index++) {
                if (callbacks.matchesIndex(characteristic, index)) {
                    if (index < readingTimes.length) {
                        readingTimes[index] = now;
                    }
                    // Example: during initialisation, three sensor reads mark nothing;
                    // checkQueueDone then marks the device modified once. Notifications always
                    // mark it.
                    if (notified || !initialising) {
                        markModified(now);
                    }
                }
            }
        }
    }

    // Queue access for the handlers

    void enableNotification(BluetoothGattCharacteristic characteristic) {
        if (gatt != null && queue != null) {
            // Enables delivery on the Android side. The peripheral starts sending only after the
            // configuration descriptor write, which is queued in order with the reads. Without
            // that descriptor, only the local enable happens.
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleDeviceHandler.CLIENT_CHARACTERISTIC_CONFIGURATION_UUID);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                queue.writeDescriptor(descriptor);
            }
        }
    }

    void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Without a queue, there is no connection, and the read is dropped.
        if (queue != null) {
            queue.readCharacteristic(characteristic);
        }
    }

    /**
     * Settings are sent only while a connection is open.
     */
    void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // A dropped write leaves the characteristic's held value changed, since the handler's
        // write helpers change it before calling here.
        if (queue != null && linkUp) {
            queue.writeCharacteristic(characteristic);
        }
    }

    /**
     * Completions from another gatt are ignored. A failure still advances the queue, so a failed
     * read cannot stop the connection or a refresh from completing.
     */
    private void completeCommand(BluetoothGatt g, int status) {
        if (g == gatt && queue != null) {
            queue.onCommandComplete(status == BluetoothGatt.GATT_SUCCESS ? CommandQueue.Status.SUCCESS : CommandQueue.Status.FAILURE);
            checkQueueDone();
        }
    }

    /**
     * Each method only posts to the main thread. The g == gatt test runs when the runnable does,
     * so an event from a gatt closed in the meantime is dropped.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (g == gatt) {
                        onLinkStateChanged(g, status, newState);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (g == gatt) {
                        onServicesFound(g, status);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt g, final BluetoothGattCharacteristic characteristic, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (g == gatt && status == BluetoothGatt.GATT_SUCCESS) {
                        // The value is handled before completeCommand, so the last read's value is
                        // in place before CONNECTED or refresh completion is reported.
                        onValueReceived(characteristic, false);
                    }
                    completeCommand(g, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic characteristic, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // completeCommand runs before the check below, so the write that ends
                    // initialisation finds initialising already cleared.
                    completeCommand(g, status);
                    if (g == gatt && status == BluetoothGatt.GATT_SUCCESS && !initialising) {
                        // The unit has taken the new settings.
                        markModified(System.currentTimeMillis());
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, BluetoothGattDescriptor descriptor, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    completeCommand(g, status);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt g, final BluetoothGattCharacteristic characteristic) {
            // The bytes are taken on the binder thread and set back on the characteristic when the
            // runnable runs, so handling sees this notification's value.
            final byte[] value = characteristic.getValue();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (g == gatt) {
                        characteristic.setValue(value);
                        onValueReceived(characteristic, true);
                    }
                }
            });
        }

        @Override
        public void onReadRemoteRssi(final BluetoothGatt g, final int rssi, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The RSSI is reported only for a successful read from the current gatt.
                    if (g == gatt && status == BluetoothGatt.GATT_SUCCESS) {
                        reportRssi(rssi);
                    }
                }
            });
        }
    };

    // Device

    @Override
    protected Sensor createSensor(int index) {
        return new BleSensor(index);
    }

    @Override
    public String getDeviceName() {
        // The name advertised in the scan comes first; otherwise the name Android holds, which may
        // be null.
        String name = (scanRecord == null) ? null : scanRecord.getDeviceName();
        return (name != null) ? name : bluetoothDevice.getName();
    }

    /**
     * Only used for display: taken from the name the unit advertises.
     */
    @Override
    public DeviceType getDeviceType() {
        String name = getDeviceName();
        // Locale.US keeps the lowercase match independent of the default locale. Example: "ThermaQ
        // Blue" contains "thermaq" and gives Q_BLUE; a null or unmatched name gives BT_ONE.
        name = (name == null) ? "" : name.toLowerCase(Locale.US);
        if (name.contains("thermaq")) {
            return DeviceType.Q_BLUE;
        } else if (name.contains("thermapen")) {
            return DeviceType.PEN_BLUE;
        }
        return DeviceType.BT_ONE;
    }

    @Override
    public String getSerialNumber() {
        // Before discovery, the placeholder answers; afterwards, strings come from the values read
        // at connection.
        return deviceInfo.getSerialNumber();
    }

    @Override
    public String getManufacturerName() {
        return deviceInfo.getManufacturer();
    }

    @Override
    public String getModelNumber() {
        return deviceInfo.getModelName();
    }

    @Override
    public String getHardwareRevision() {
        return deviceInfo.getHardwareVersion();
    }

    @Override
    public String getFirmwareRevision() {
        return deviceInfo.getFirmwareName();
    }

    @Override
    public String getSoftwareRevision() {
        return deviceInfo.getSoftwareVersion();
    }

    /**
     * The first byte of the advertised manufacturer data (company 886); empty when the device was
     * not seen in a scan.
     */
    @Override
    public String getProtocolVersion() {
        byte[] data = (scanRecord == null) ? null : scanRecord.getManufacturerSpecificData(886);
        // The byte is read unsigned. Example: first byte 0xC8 gives "200", not "-56".
        return (data != null && data.length > 0) ? String.valueOf(data[0] & 0xFF) : "";
    }

    @Override
    public int getMaxSensorCount() {
        // This is 0 or the placeholder's count until a handler is installed.
        return callbacks.getSensorCount();
    }

    @Override
    public boolean isSensorEnabled(int sensorIndex) {
        return callbacks.isSensorEnabled(sensorIndex);
    }

    @Override
    public void setUnit(Unit unit) {
        callbacks.setUnit(unit);
    }

    @Override
    public Unit getUnit() {
        return callbacks.getUnit();
    }

    @Override
    public int getMeasurementInterval() {
        return callbacks.getIntervalValue();
    }

    @Override
    public void setMeasurementInterval(int seconds) {
        callbacks.setIntervalValue(seconds);
    }

    @Override
    public int getAutoOffInterval() {
        return callbacks.getTimerValue();
    }

    @Override
    public void setAutoOffInterval(int minutes) {
        callbacks.setTimerValue(minutes);
    }

    /**
     * Reads every value again; onRefreshComplete follows.
     */
    @Override
    public void refresh() {
        // Ignored without a handler or a link. checkQueueDone covers a readAll that queued
        // nothing, so onRefreshComplete still follows.
        if (protocol != null && queue != null && linkUp) {
            refreshing = true;
            protocol.readAll();
            checkQueueDone();
        }
    }

    @Override
    public boolean hasAsynchronousSettings() {
        return false;
    }

    @Override
    public void synchronizeSettings() {
    }

    @Override
    public int getBatteryLevel() {
        return batteryLevel;
    }

    @Override
    public void updateRssi() {
        if (gatt != null && linkUp) {
            // The result arrives through onReadRemoteRssi.
            gatt.readRemoteRssi();
        }
    }

    // Logging, used by GattQueue

    String formatCharacteristic(BluetoothGattCharacteristic characteristic) {
        String name = (protocol == null) ? null : protocol.getCharacteristicName(characteristic);
        // The handler's name for the characteristic is used, else its UUID, followed by the bytes;
        // for example "Battery Level [100]".
        return String.format("%s %s", (name == null) ? characteristic.getUuid() : name, Arrays.toString(characteristic.getValue()));
    }

    String formatDescriptor(BluetoothGattDescriptor descriptor) {
        return String.format("%s of %s %s", descriptor.getUuid(), formatCharacteristic(descriptor.getCharacteristic()),
                Arrays.toString(descriptor.getValue()));
    }

    /**
     * A sensor reads its values from the device's handler, so it keeps working when the handler
     * is replaced on a new connection.
     */
    class BleSensor extends AbstractSensor {
        /**
         * The index is fixed when the sensor is made; exists checks it against the current
         * handler's count.
         */
        private final int index;

        BleSensor(int index) {
            this.index = index;
        }

        private boolean exists() {
            return index < callbacks.getSensorCount();
        }

        @Override
        public Device getDevice() {
            return BleDevice.this;
        }

        @Override
        public int getIndex() {
            return index;
        }

        @Override
        public String getName() {
            return callbacks.getSensorLabel(index);
        }

        @Override
        public boolean setName(String name) {
            return callbacks.setSensorLabel(index, name);
        }

        @Override
        public Type getType() {
            return callbacks.getSensorType(index);
        }

        @Override
        public LimitTrimUnit getLimitTrimUnit() {
            // Alarms and trims are in degrees Celsius, as the setter parameter names show.
            return LimitTrimUnit.LIMIT_TRIM_UNIT_DEG_CELSIUS;
        }

        @Override
        public float getLowAlarm() {
            return callbacks.getAlarmLow(index);
        }

        @Override
        public void setLowAlarm(float degsC) {
            callbacks.setAlarmLow(index, degsC);
        }

        @Override
        public float getHighAlarm() {
            return callbacks.getAlarmHigh(index);
        }

        @Override
        public void setHighAlarm(float degsC) {
            callbacks.setAlarmHigh(index, degsC);
        }

        @Override
        public boolean isEnabled() {
            return callbacks.isSensorEnabled(index);
        }

        @Override
        public void setEnabled(boolean enable) {
            callbacks.setSensorEnabled(index, enable);
        }

        @Override
        public float getReading() {
            // Gives NO_VALUE for an index beyond the handler's count, or for a disabled sensor.
            return (exists() && isEnabled()) ? callbacks.getLatestReading(index) : NO_VALUE;
        }

        @Override
        public long getReadingTimestamp() {
            // Gives 0 before any reading, or when the index is outside the array sized at
            // discovery.
            return (index < readingTimes.length) ? readingTimes[index] : 0;
        }

        @Override
        public float getTrimValue() {
            return callbacks.getCalibrationOffset(index);
        }

        @Override
        public void setTrimValue(float value) {
            callbacks.setCalibrationOffset(index, value);
        }

        @Override
        public void setTrimSetDate(Device.DateStamp date) {
            // A date for a sensor the handler lacks is ignored.
            if (exists()) {
                callbacks.setCalibrationDate(index, date);
            }
        }

        @Override
        public void getTrimSetDate(Device.DateStamp date) {
            // A null date is ignored; for a sensor the handler lacks, the date is cleared.
            if (date != null) {
                if (exists()) {
                    callbacks.getCalibrationDate(index, date);
                } else {
                    date.clear();
                }
            }
        }
    }
}
