package uk.co.galnorio.thermalib;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of the devices the library manages (BLE, cloud and simulated). It holds what every
 * transport shares - address, transport, connection state, readiness, the sensor list - and sends
 * the device events listed in IntentActions. Equality is by address and transport, so a device
 * found again in a later scan matches the one already in the device list.
 */
abstract class ManagedDevice implements Device {

    private final Context context;
    private final String address;
    private final int transport;

    private volatile ConnectionState connectionState;
    private volatile boolean ready = false;
    private volatile long lastSeenTime = 0;
    private volatile int rssi = RSSI_UNAVAIL;

    /**
     * Built on first use through createSensor, because subclass fields are not yet set while this
     * constructor runs, and a BLE device learns its sensor count only after service discovery.
     */
    private final List<Sensor> sensors = new ArrayList<>();

    ManagedDevice(Context context, String address, int transport) {
        this(context, address, transport, ConnectionState.DISCONNECTED);
    }

    ManagedDevice(Context context, String address, int transport, ConnectionState initialState) {
        this.context = context;
        this.address = address;
        this.transport = transport;
        this.connectionState = initialState;
    }

    protected abstract Sensor createSensor(int index);

    protected Context getContext() {
        return context;
    }

    @Override
    public int getTransportType() {
        return transport;
    }

    @Override
    public String getDeviceAddress() {
        return address;
    }

    @Override
    public String description() {
        return String.format("%s (%s)", getDeviceName(), getDeviceAddress());
    }

    // Connection state and readiness

    @Override
    public ConnectionState getConnectionState() {
        return connectionState;
    }

    @Override
    public boolean isConnected() {
        return connectionState == ConnectionState.CONNECTED;
    }

    void setConnectionState(ConnectionState state, long timestamp) {
        updateConnectionState(state, timestamp);
    }

    /**
     * Stores the state and, when it changed, tells the listeners with the time of the change.
     */
    void updateConnectionState(ConnectionState state, long timestamp) {
        if (state != connectionState) {
            connectionState = state;
            broadcast(deviceIntent("uk.co.galnorio.thermalib.dcnxchng", timestamp)
                    .putExtra("uk.co.galnorio.thermalib.dstate", state.name()));
        }
    }

    /**
     * Throws when the device cannot be reached, before any connection is attempted.
     */
    void checkConnectionAllowed() throws ThermaLibException {
        if (connectionState == ConnectionState.UNAVAILABLE) {
            throw new ThermaLibException("Device is not available");
        }
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    /**
     * Only the change from not ready to ready is reported.
     */
    void setReady(boolean isReady) {
        boolean becameReady = isReady && !ready;
        ready = isReady;
        if (becameReady) {
            broadcast(deviceIntent("uk.co.galnorio.thermalib.drdy", System.currentTimeMillis()));
        }
    }

    void setLastSeenTime(long timestamp) {
        lastSeenTime = timestamp;
    }

    // Events

    void markModified(long timestamp) {
        markUpdated(timestamp);
    }

    void markUpdated(long timestamp) {
        broadcast(deviceIntent("uk.co.galnorio.thermalib.dupd", timestamp));
    }

    /**
     * Readings are held by the sensors, so there is nothing to clear at device level.
     */
    void resetReadings() {
    }

    void reportBatteryLevel(int level, long timestamp) {
        broadcast(deviceIntent("uk.co.galnorio.thermalib.dbat", timestamp)
                .putExtra("uk.co.galnorio.thermalib.dbatlvl", level));
    }

    /**
     * Reports an unexpected disconnection. The message may hold "title|detail".
     */
    void reportError(String message) {
        broadcast(deviceIntent("uk.co.galnorio.thermalib.unxdscn", System.currentTimeMillis())
                .putExtra("uk.co.galnorio.thermalib.dmsgtxt", message));
    }

    void reportNotification(int notificationType, byte[] payload, long timestamp) {
        broadcast(deviceIntent("uk.co.galnorio.thermalib.dnot", timestamp)
                .putExtra("uk.co.galnorio.thermalib.dnotid", notificationType)
                .putExtra("uk.co.galnorio.thermalib.dnotpl", payload));
    }

    void reportRefreshComplete(long timestamp) {
        broadcast(deviceIntent("uk.co.galnorio.thermalib.drfrcmplt", timestamp));
    }

    /**
     * Stores a newly read signal strength and reports it.
     */
    void reportRssi(int rssiValue) {
        setRssi(rssiValue);
        broadcast(deviceIntent("uk.co.galnorio.thermalib.drssi", System.currentTimeMillis())
                .putExtra("uk.co.galnorio.thermalib.drssival", rssiValue));
    }

    private Intent deviceIntent(String action, long timestamp) {
        return new Intent(action)
                .putExtra("uk.co.galnorio.thermalib.daddr", getDeviceAddress())
                .putExtra("uk.co.galnorio.thermalib.dtrntyp", getTransportType())
                .putExtra("uk.co.galnorio.thermalib.ts", timestamp);
    }

    private void broadcast(Intent i) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    // Names

    /**
     * Applies a name reported by the transport.
     */
    void updateName(String name) {
        setDeviceName(name);
    }

    void setDeviceName(String name) {
    }

    // Sensors

    /**
     * The list follows getMaxSensorCount: sensors already made are kept, missing ones are made.
     */
    @Override
    public synchronized List<Sensor> getSensors() {
        int count = Math.max(0, getMaxSensorCount());
        while (sensors.size() > count) {
            sensors.remove(sensors.size() - 1);
        }
        while (sensors.size() < count) {
            sensors.add(createSensor(sensors.size()));
        }
        return Collections.unmodifiableList(new ArrayList<>(sensors));
    }

    @Override
    public Sensor getSensor(int sensorIndex) {
        List<Sensor> list = getSensors();
        return (sensorIndex >= 0 && sensorIndex < list.size()) ? list.get(sensorIndex) : null;
    }

    // Defaults for what a transport does not support

    @Override
    public float inCurrentUnits(float degsCelsius) {
        return Utils.convertTemperature(degsCelsius, getUnit());
    }

    @Override
    public int getTransmissionInterval() {
        return 0;
    }

    @Override
    public void setTransmissionInterval(int seconds) {
    }

    @Override
    public long getNextTransmission() {
        return 0;
    }

    @Override
    public CloudDeviceSettings getRemoteSettings() {
        return null;
    }

    /**
     * From the battery percentage: below 10 CRITICAL, below 20 LOW (where sensors show low
     * battery), below 50 HALF, otherwise FULL.
     */
    @Override
    public BatteryWarningLevel getBatteryWarningLevel() {
        int level = getBatteryLevel();
        if (level < 10) {
            return BatteryWarningLevel.CRITICAL;
        } else if (level < 20) {
            return BatteryWarningLevel.LOW;
        } else if (level < 50) {
            return BatteryWarningLevel.HALF;
        }
        return BatteryWarningLevel.FULL;
    }

    @Override
    public void sendCommand(int commandType, byte[] parameters) {
    }

    protected void setRssi(int rssiValue) {
        rssi = rssiValue;
    }

    @Override
    public int getRssi() {
        return rssi;
    }

    /**
     * Readings outside these bounds are shown without a decimal place.
     */
    @Override
    public float getLowAutoScaleValue() {
        return -200f;
    }

    @Override
    public float getHighAutoScaleValue() {
        return 1000f;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ManagedDevice)) {
            return false;
        }
        ManagedDevice other = (ManagedDevice) obj;
        return getTransportType() == other.getTransportType()
                && (getDeviceAddress() == null ? other.getDeviceAddress() == null
                                               : getDeviceAddress().equals(other.getDeviceAddress()));
    }

    @Override
    public int hashCode() {
        return 31 * getTransportType() + (getDeviceAddress() == null ? 0 : getDeviceAddress().hashCode());
    }
}
