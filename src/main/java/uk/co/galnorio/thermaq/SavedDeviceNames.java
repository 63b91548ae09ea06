/*
 * Keeps device names in memory, looked up by device address, in one instance created when the
 * class loads and shared across the process; nothing here is persisted.
 */
package uk.co.galnorio.thermaq;

import java.util.HashMap;
import java.util.Map;

class SavedDeviceNames {
    private static SavedDeviceNames ourInstance = new SavedDeviceNames();
    private Map<String, String> mAddressNameMap = new HashMap<>();

    static SavedDeviceNames getInstance() {
        return ourInstance;
    }

    private SavedDeviceNames() {
    }

    /**
     * Saving again for the same address replaces the earlier name; getName returns null for an
     * address never saved.
     */
    void saveName(String deviceAddress, String deviceName) {
        mAddressNameMap.put(deviceAddress, deviceName);
    }

    String getName(String deviceAddress) {
        return mAddressNameMap.get(deviceAddress);
    }
}
