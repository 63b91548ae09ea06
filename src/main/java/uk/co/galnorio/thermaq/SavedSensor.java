/*
 * A sensor's settings stored in Realm: device address, sensor index, user name, record interval
 * and unit ordinal, under a string key built from address and index. One constructor copies all of
 * these from a SensorInfo, and the accessors route through the Realm proxy methods to the plain
 * fields.
 */
package uk.co.galnorio.thermaq;

import io.realm.RealmObject;
import io.realm.SavedSensorRealmProxyInterface;
import io.realm.annotations.PrimaryKey;

public class SavedSensor extends RealmObject implements SavedSensorRealmProxyInterface {

    /**
     * Primary key formed from the device address and sensor index, so each sensor on a device has
     * one record.
     */
    @PrimaryKey
    private String key;
    private String deviceAddress;
    private int sensorIndex;
    private String userDefinedName;
    private int recordInterval;
    private int unitOrdinal;

    public String getKey() { return realmGet$key(); }

    /**
     * Public no-argument constructor, which Realm requires to create objects it loads.
     */
    public SavedSensor() { }

    SavedSensor(SensorInfo sensorInfo) {
        setDeviceAddress(sensorInfo.getDeviceAddress());
        setSensorIndex(sensorInfo.getIndex());
        // The key is set after the address and index because it reads them back; address "AA" with
        // index 2 gives key "AA_s2".
        setKey(realmGet$deviceAddress() + "_s" + realmGet$sensorIndex());
        setUserDefinedName(sensorInfo.getNickname());
        setRecordInterval(sensorInfo.getRecordInterval());
        // The unit is stored as its enum ordinal, so reordering the unit enum would change what
        // stored values mean.
        setUnitOrdinal(sensorInfo.getUnit().ordinal());
    }

    public void setKey(String key) { realmSet$key(key); }

    public String getDeviceAddress() {
        return realmGet$deviceAddress();
    }

    public void setDeviceAddress(String deviceAddress) {
        realmSet$deviceAddress(deviceAddress);
    }

    public int getSensorIndex() {
        return realmGet$sensorIndex();
    }

    public void setSensorIndex(int sensorIndex) {
        realmSet$sensorIndex(sensorIndex);
    }

    public String getUserDefinedName() { return realmGet$userDefinedName(); }

    public void setUserDefinedName(String userDefinedName) {
        realmSet$userDefinedName(userDefinedName);
    }

    public int getRecordInterval() { return realmGet$recordInterval(); }

    public void setRecordInterval(int recordInterval) {
        realmSet$recordInterval(recordInterval);
    }

    public int getUnitOrdinal() { return realmGet$unitOrdinal(); }

    public void setUnitOrdinal(int unitOrdinal) { realmSet$unitOrdinal(unitOrdinal); }

    @Override
    public String realmGet$deviceAddress() { return deviceAddress; }

    @Override
    public String realmGet$key() { return key; }

    @Override
    public int realmGet$recordInterval() { return recordInterval; }

    @Override
    public int realmGet$sensorIndex() { return sensorIndex; }

    @Override
    public int realmGet$unitOrdinal() { return unitOrdinal; }

    @Override
    public String realmGet$userDefinedName() { return userDefinedName; }

    @Override
    public void realmSet$deviceAddress(String deviceAddress) { this.deviceAddress = deviceAddress; }

    @Override
    public void realmSet$key(String key) { this.key = key; }

    @Override
    public void realmSet$recordInterval(int recordInterval) { this.recordInterval = recordInterval; }

    @Override
    public void realmSet$sensorIndex(int sensorIndex) { this.sensorIndex = sensorIndex; }

    @Override
    public void realmSet$unitOrdinal(int unitOrdinal) { this.unitOrdinal = unitOrdinal; }

    @Override
    public void realmSet$userDefinedName(String userDefinedName) { this.userDefinedName = userDefinedName; }
}
