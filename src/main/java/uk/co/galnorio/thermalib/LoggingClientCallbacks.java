/*
 * Turns each library callback into a readable message and hands it to inform, with the device
 * where one applies and, for some callbacks, the event timestamp. Both inform overloads are empty,
 * so a subclass overrides them to send the messages somewhere, and it can use makeLogString to
 * prefix the device serial number. onRemoteSettingsChange instead writes straight to the Android
 * log.
 */
package uk.co.galnorio.thermalib;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Arrays;

public class LoggingClientCallbacks implements ThermaLib.ClientCallbacks {
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    @Override
    public void onNewDevice(Device device, long timestamp) {
        // Passes null as the device, so no serial prefix is added; the device itself must not be
        // null, since toString is called on it.
        inform(null, String.format("Device detected: %s", device.toString()), timestamp);
    }


    @Override
    public void onDeviceDeleted(final String deviceAddress, final int transportType) {
        inform(null, String.format("Device deleted: address=%s, transportType=%d", deviceAddress, transportType));
    }

    @Override
    public void onDeviceConnectionStateChanged(Device device,
            Device.ConnectionState newState, long timestamp) {
        inform(device, String.format("Device connection state changed to %s", newState.toString()));
    }

    @Override
    public void onBatteryLevelReceived(Device device, int levelPercent,
                                       long timestamp) {
        inform(device, "Battery level received: level is " + levelPercent + " percent", timestamp);
    }

    @Override
    public void onDeviceUpdated(Device device, long timestamp) {
        inform(device, "Update received.", timestamp);
    }

    @Override
    public void onRefreshComplete(Device device, long timestamp) {
        inform(device, "Refresh complete", timestamp);
    }

    @Override
    public void onScanComplete(int errorCode, int numDevices) {
        inform(null, String.format("Scan completion received: number of devices %d. Code: %d", numDevices, errorCode));
    }

    @Override
    public void onMessage(Device device, String msg, long timestamp) {
        inform(device, String.format("Message received: %s", msg, timestamp));
    }

    @Override
    public void onDeviceReady(Device device, long timestamp) {
        inform(device, "Device became ready");
    }

    @Override
    public void onDeviceNotificationReceived(Device device, int notificationType, byte[] payload, long timestamp) {
        // The %02x format prints the type as hex with at least two digits, so 5 becomes 05; a null
        // payload prints as null.
        inform(device, String.format("Notification received: id=%02x, payload=%s", notificationType, Arrays.toString(payload)), timestamp);
    }

    @Override
    public void onRssiUpdated(Device device, int rssi) {
        inform(device, String.format("RSSI updated: new value %d", rssi));
    }

    /**
     * Receives messages from callbacks that drop their timestamp, such as connection-state
     * changes; overriding only one overload loses the messages sent to the other.
     */
    protected void inform(Device device, String what) {
    }

    protected void inform(Device device, String what, long timestamp) {

    }

    /**
     * Yields serial:what when the device is non-null, so serial AB12 with Refresh complete gives
     * AB12:Refresh complete; otherwise it returns what unchanged.
     */
    protected String makeLogString(Device device, String what, long timestamp) {

        return ((device != null) ? String.format("%s:%s", device.getSerialNumber(), what) : what);
    }

    @Override
    public void onUnexpectedDeviceDisconnection(Device device, String exceptionMessage, long timestamp) {
        // A null device shows a placeholder name, and a null message adds no colon suffix.
        inform(device,
                String.format("Unexpected device disconnection: %s%s",
                    (device != null ? device.getDeviceName() : "<No Device Details>"),
                    (exceptionMessage != null ? ": " + exceptionMessage : "")),
                timestamp);
    }

    @Override
    public void onUnexpectedDeviceDisconnection(Device device, long timestamp) {
        // Forwards with a null message, so both overloads produce the same log line.
        this.onUnexpectedDeviceDisconnection(device, null, timestamp);
    }

    /**
     * The three completion callbacks below are empty and never reach inform.
     */
    @Override
    public void onDeviceAccessRequestComplete(Device device, boolean success, String message) {
    }

    @Override
    public void onRequestServiceComplete(int transport, boolean success, String errorMessage, String userKey) {
    }

    @Override
    public void onDeviceRevokeRequestComplete(Device device, boolean success, String message) {
    }

    @Override
    public void onRemoteSettingsChange(Device device) {
        // Bypasses inform, so subclasses do not see this message; the device must not be null.
        Log.i("ClientCallbackBase", String.format("Remote settings changed for %s", device.getDeviceName()));
    }
}
