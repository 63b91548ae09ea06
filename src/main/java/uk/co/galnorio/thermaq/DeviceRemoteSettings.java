/*
 * Keeps one DeviceRemoteSettings per Device in a static map, created the first time
 * getSettingsForDevice is asked for that device. Only the current settings come from the device;
 * the pending slot starts null.
 */
package uk.co.galnorio.thermaq;

import java.util.HashMap;
import java.util.Map;

import uk.co.galnorio.thermalib.CloudDeviceSettings;
import uk.co.galnorio.thermalib.Device;

/**
 * Caches remote Device settings per device.
 * Only in-memory, so they won't survive restarts.
 */
class DeviceRemoteSettings {
    private CloudDeviceSettings mCurrent;
    private CloudDeviceSettings mPending;

    /**
     * Static, so every caller in the process shares the same entries, keyed by Device equality.
     */
    private static Map<Device, DeviceRemoteSettings> MAP = new HashMap<>();

    private DeviceRemoteSettings(CloudDeviceSettings current) {
        mCurrent = current;
        mPending = null;
    }

    CloudDeviceSettings getCurrent() {
        return mCurrent;
    }

    CloudDeviceSettings getPending() {
        return mPending;
    }

    static DeviceRemoteSettings getSettingsForDevice(Device device) {
        DeviceRemoteSettings settings = MAP.get(device);

        // A device with no remote settings is not cached and gets null, so a later call tries
        // again.
        if (settings == null) {
            CloudDeviceSettings currentSettings = device.getRemoteSettings();
            if (currentSettings != null) {
                settings = new DeviceRemoteSettings(currentSettings);
                MAP.put(device, settings);
            }
        }

        return settings;
    }
}
