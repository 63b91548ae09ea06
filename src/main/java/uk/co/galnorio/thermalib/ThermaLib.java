package uk.co.galnorio.thermalib;

import android.content.Context;

import java.util.List;

/**
 * Interface to ThermaLib, the device library.
 * Can handle multiple devices.
 * The instance must be closed before exiting the relevant (main) Activity.
 * You must declare(implement) a callback to receive updates from the ThermaLib.
 * You can either add a class that implements ClientCallbacks or extend ClientCallbacksBase from ThermaLib.
 * Finally you must register the interface with ThermaLib.
 */
public abstract class ThermaLib {
    /**
     * Int status codes, separate from the ScanResult enum, which has its own SUCCESS constant.
     */
    public static final int SUCCESS = 0;
    public static final int FAILURE = -1;

    /**
     * Gets an instance of the library
     * @param context The context the library will be used from
     * @return An instance of the library
     */
    public static ThermaLib instance(Context context)
    {
        // Creating or reusing the instance is left to DeviceManager. This method only passes the
        // context on.
        return DeviceManager.obtainInstance(context);
    }

    /**
     * Closes the library
     */
    public static void close()
    {
        // Static, so the library can be closed without holding the instance returned by
        // instance(Context).
        DeviceManager.shutdown();
    }

    /**
     * Only to be used for testing or debugging.
     * Adds a number of simulators, devices that don't
     * actually connect to any hardware, but whose data is artificially generated.
     *
     * @param numSimulators How many simulators the ThermaLib adds to the device list
     */
    public abstract void addSimulators(int numSimulators);

    /**
     * Creates a device for a known address and transport type.
     *
     * @param deviceAddress Address of the created device
     * @param transportType Transport type of the device
     * @return The newly added device
     */
    public abstract Device createDevice(Context ctx, String deviceAddress, int transportType);

    /**
     * Removes a device from the library
     *
     * @param device Device to remove
     * @return True upon successful delete, otherwise false
     */
    public abstract boolean deleteDevice(Device device);

    /**
     * Get the total number of devices available.
     * @return The total number of devices available
     */
    public abstract int deviceCount();

    /**
     * Get the total number of devices available with the provided transport
     * @param transport Transport type to filter by
     * @return The total number of devices with the given transport
     */
    public abstract int deviceCount(int transport);

    /**
     * Get total number of devices available with the provided connection state
     * @param state State of connection to filter by
     * @return The total number of devices with the given state
     */
    public abstract int deviceCount(Device.ConnectionState state);

    /**
     * Get total number of devices available with the provided connection state and transport
     * @param transport Transport type to filter by
     * @param state State of connection to filter by
     * @return The total number of devices with a transport type filter and state filter
     */
    public abstract int deviceCount(int transport, Device.ConnectionState state);

    /**
     * Returns the list of devices known to the library.
     * @return The device list.
     */
    public abstract List<Device> getDeviceList();

    /**
     * Returns a device by its device address
     * @param deviceAddress Address of the device
     * @return null If the device is not known to the library, otherwise the device
     */
    public abstract Device getDeviceWithAddress(String deviceAddress);

    /**
     * Returns a device by its device address and transport type. If the transport type is unknown
     * {@link #getDeviceWithAddress(String)} should be used.
     * @param deviceAddress Address of the device
     * @param transportType Transport type of the device
     * @return null If the device is not known to the library, otherwise the device
     */
    public abstract Device getDeviceWithAddressAndTransport(String deviceAddress, int transportType);

    /**
     * Revokes access to a device.
     *
     * @param device Device to for which to revoke access.
     * @throws ThermaLibException
     */
    public abstract void revokeDeviceAccess(Device device) throws ThermaLibException ;

    /**
     * Requests access to a device.
     *
     * @param device Device to for which to request access.
     * @param key A generic (but unique) user identifier
     * @throws ThermaLibException
     */
    public abstract void requestDeviceAccess(Device device, Object key) throws ThermaLibException;

    /**
     * Returns a list of supported transport types.
     *
     * @return A list of supported transport types
     */
    public abstract List<Integer> getSupportedTransports();

    /**
     * Sets a list of transport types which should be supported.
     *
     * @param transports List of transport types
     */
    public abstract void setSupportedTransports(List<Integer> transports);

    /**
     * Returns whether a single transport type is supported.
     *
     * @param transport Transport type
     * @return If the transport type is supported by the ThermaLib Instance
     */
    public abstract boolean isTransportSupported(int transport);

    /**
     * Requests that a service be started. Completion is signalled through onRequestServiceComplete.
     *
     * @param transport the type of device to register a service for
     * @param key a (unique) per-transport user identification
     * @throws ThermaLibException
     */
    public abstract void requestService(int transport, String key) throws ThermaLibException;

    /**
     * Requests scanning for devices of all transport types supported by the library instance.
     *
     * @param timeoutSeconds scan timeout
     * @return true if scan started, otherwise false.
     */
    public abstract boolean startScanForDevices(int timeoutSeconds);


    /**
     * Requests the start of a device scan (for new devices) with device of the transport type given
     * in transportFilter.
     *
     * @param transportFilter Only scan for devices with this transport
     * @param timeoutSeconds scan timeout
     * @param handler Callback for when the scan is complete
     * @return true if scan started, otherwise false.
     */
    public abstract boolean startScanForDevices(int transportFilter, int timeoutSeconds, ScanCompletionHandler handler);

    /**
     * Stops scanning if a scan is in progress
     *
     * @return true if scan is ended, otherwise false
     */
    public abstract boolean stopScanForDevices();

    /**
     * Resets the library. Used for testing and development; use with care.
     */
    public abstract void reset();

    /**
     * Registers client callbacks
     *
     * @param clientCallbacks A reference to the callback set that the client registers with this function
     * @param registrationTag Tag identifying the client in log messages
     * @return a key assigned to a registered client and callback
     */
    public abstract Object registerCallbacks(ClientCallbacks clientCallbacks, String registrationTag);

    /**
     * Removes the registered client from the list of clients being notified
     * @param key Callback key returned by registerCallbacks.
     */
    public abstract void deregisterCallbacks(Object key);

    /**
     * @param transport Device transport to check for connectivity
     * @return true if service is connected for the given transport, otherwise false
     */
    public abstract boolean isServiceConnected(int transport);

    /**
     * Returns true if the transport is supported for the given device.
     * @param device device for which to test whether the transport is supported.
     * @return true if transport is supported for the given device
     */
    public abstract boolean isTransportEnabledForDevice (Device device);

    public abstract String getVersionNumber();

    /**
     * Per-scan callback given to startScanForDevices with a transport filter. It reports the
     * transport, the result, optional error text and the device count.
     */
    public interface ScanCompletionHandler {
        void onScanComplete(int transport, ScanResult result, String errorMessage, int numDevices);
    }

    /**
     * Results for ScanCompletionHandler. Compare against ScanResult.SUCCESS, not the int
     * ThermaLib.SUCCESS. FAILURE_UNSPECIFIED is declared first, so its ordinal is 0.
     */
    public enum ScanResult {
        FAILURE_UNSPECIFIED,
        SUCCESS,
        FAILURE_SERVICE_NOT_CONNECTED,
        FAILURE_DEVICE_TYPE_NOT_SUPPORTED,
        FAILURE_SCAN_IN_PROGRESS,
    };

    /**
     * Int transport codes used by DeviceType.getTransport and Device.getTransportType. They are
     * also the transport arguments of deviceCount, startScanForDevices, requestService and
     * isServiceConnected.
     */
    public static class Transport {
        /**
         * 0xFF is 255, the transport of DeviceType.UNKNOWN.
         */
        public static final int UNKNOWN = 0xFF;
        public static final int BLUETOOTH_LE = 1;
        public static final int WS_THERMACLOUD = 2;
        /**
         * 0x80 is 128, the transport of DeviceType.SIMULATED.
         */
        public static final int SIMULATED = 0x80;
    }

    /**
     * Implement every method here, or extend ClientCallbacksBase and override only the ones
     * needed. Register with registerCallbacks and keep the returned key for deregisterCallbacks.
     */
    public static interface ClientCallbacks {
        /**
         * Called when a new device is added to the list of devices.
         * @param device the device instance which has been discovered.
         * @param timestamp timestamp of the event, in milliseconds.
         */
        void onNewDevice(Device device, long timestamp);

        /**
         * Called when a device is removed from the list.
         * @param deviceAddress
         * @param transportType
         */
        void onDeviceDeleted(String deviceAddress, int transportType);

        /**
         * When a device's connection state changes, this is called with the device.
         *
         * @param device the device instance for which the connection state has changed.
         * @param newState the new connection state.
         * @param timestamp timestamp of the event, in milliseconds.
         */
        void onDeviceConnectionStateChanged(Device device, Device.ConnectionState newState, long timestamp);

        /**
         * Called when device battery level is received
         *
         * @param device Instance of device
         * @param batteryLevel Battery level of the given device
         * @param timestamp timestamp of the event, in milliseconds.
         */
        void onBatteryLevelReceived(Device device, int batteryLevel, long timestamp);

        /**
         * Called when a device has received an update.
         *
         * @param device Instance of the device that received the update
         * @param timestamp timestamp of the event, in milliseconds.
         */
        void onDeviceUpdated(Device device, long timestamp);

        /**
         * Called following a call to Device.refresh.
         * @param device  Device on which refresh operation completed.
         * @param timestamp timestamp of the event, in milliseconds.
         */
        void onRefreshComplete(Device device, long timestamp);

        /**
         * Called when the scan for devices has completed
         *
         * @param errorCode The code of an error which occurred during the scan
         * @param numberOfDevices How many devices were found
         */
        void onScanComplete(int errorCode, int numberOfDevices);

        /**
         * Called when a device sends a message.
         *
         * @param device Device instance that sent the message.
         * @param message String contained in the message.
         * @param timestamp timestamp of the event, in milliseconds.
         */
        void onMessage(Device device, String message, long timestamp);

        /**
         * Called when device becomes ready.
         *
         * @param device Device instance that became ready
         * @param timestamp timestamp of the event, in milliseconds.
         */
        void onDeviceReady(Device device, long timestamp);

        /**
         * Called when a device notification has been received.
         *
         * @param device Device instance for whom the notification was sent.
         * @param timestamp timestamp of the event, in milliseconds.
         */
        void onDeviceNotificationReceived(Device device, int id, byte[] payload, long timestamp);

        /**
         * Called when the RSSI value is updated.
         *
         * @param device device instance whose RSSI is updated.
         * @param rssiValue the new RSSI value.
         */
        void onRssiUpdated(Device device, int rssiValue);

        /**
         * Called when a device which had been connected unexpectedly disconnects.
         * @param device the device instance for which the disconnection has happened.
         * @param timestamp timestamp of the event, in milliseconds.
         */
        void onUnexpectedDeviceDisconnection(Device device, long timestamp);

        /**
         * Like onUnexpectedDeviceDisconnection, but can be passed a helpful message to explain the situation.
         * @param device the device instance for which the disconnection has happened.
         * @param exceptionMessage A helpful message describing what has gone wrong.
         * @param timestamp timestamp of the event, in milliseconds.
         */
        void onUnexpectedDeviceDisconnection(Device device, String exceptionMessage, long timestamp);

        /**
         * Callback for service request calls.
         *
         * @param transport transport type
         * @param success false in error conditions
         * @param errorMessage error description
         * @param userKey a (unique) user-identification string tied to an account
         */
        void onRequestServiceComplete(int transport, boolean success, String errorMessage, String userKey);

        void onDeviceAccessRequestComplete(Device device, boolean success, String errorMessage);

        void onDeviceRevokeRequestComplete(Device device, boolean success, String errorMessage);

        void onRemoteSettingsChange(Device device);
    }

    /**
     * Every method has an empty body, so any event a subclass does not override is dropped.
     */
    public static class ClientCallbacksBase implements ClientCallbacks {
        @Override
        public void onNewDevice(Device device, long timestamp) {}

        @Override
        public void onDeviceDeleted(String deviceAddress, int transportType) {}

        @Override
        public void onDeviceConnectionStateChanged(Device device,
                                                   Device.ConnectionState newState, long timestamp) {}

        @Override
        public void onBatteryLevelReceived(Device device, int levelPercent, long timestamp) {}

        @Override
        public void onDeviceUpdated(Device device, long timestamp) {}

        @Override
        public void onRefreshComplete(Device device, long timestamp) {}

        @Override
        public void onScanComplete(int errorCode, int number) {}

        @Override
        public void onMessage(Device device, String msg, long timestamp) {}

        @Override
        public void onDeviceReady(Device device, long timestamp) {
        }

        @Override
        public void onDeviceNotificationReceived(Device device, int id, byte[] payload, long timestamp) {
        }

        @Override
        public void onRssiUpdated(Device device, int rssi) {
        }

        /**
         * The two disconnection overloads are independent here. A subclass that overrides only one
         * will not receive calls made to the other.
         */
        @Override
        public void onUnexpectedDeviceDisconnection(Device device, long timestamp) {

        }

        @Override
        public void onUnexpectedDeviceDisconnection(Device device, String exceptionMessage, long timestamp) {

        }

        @Override
        public void onRequestServiceComplete(int transport, boolean success, String errorMessage,
                                             String userKey) {}

        @Override
        public void onDeviceAccessRequestComplete(Device device, boolean succeeded, String errorMessage) {
        }

        @Override
        public void onDeviceRevokeRequestComplete(Device device, boolean succeeded, String errorMessage) {
        }

        @Override
        public void onRemoteSettingsChange(Device device) {

        }
    }


}
