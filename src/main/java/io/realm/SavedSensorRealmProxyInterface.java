/*
 * Declares Realm get/set pairs for a saved sensor: int sensor index, unit ordinal and record
 * interval, plus string key, device address and user-defined name.
 */
package io.realm;

public interface SavedSensorRealmProxyInterface {
    public int realmGet$sensorIndex();
    public void realmSet$sensorIndex(int value);
    public int realmGet$unitOrdinal();
    public void realmSet$unitOrdinal(int value);
    public String realmGet$key();
    public void realmSet$key(String value);
    public String realmGet$deviceAddress();
    public void realmSet$deviceAddress(String value);
    public String realmGet$userDefinedName();
    public void realmSet$userDefinedName(String value);
    public int realmGet$recordInterval();
    public void realmSet$recordInterval(int value);
}
