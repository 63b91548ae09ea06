/*
 * Declares the get/set pairs, in Realm's realmGet$/realmSet$ form, for each stored field of a
 * saved chart. The fields are a RealmList of SavedSensorReading entries, a name, start, end and
 * save times held as long values, and the sensor's name, nickname, serial number, unit ordinal and
 * index.
 */
package io.realm;

import uk.co.galnorio.thermaq.SavedSensorReading;

public interface SavedChartRealmProxyInterface {
    public RealmList<SavedSensorReading> realmGet$readings();
    public void realmSet$readings(RealmList<SavedSensorReading> value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public long realmGet$startMillis();
    public void realmSet$startMillis(long value);
    public long realmGet$endMillis();
    public void realmSet$endMillis(long value);
    public long realmGet$savedAtMillis();
    public void realmSet$savedAtMillis(long value);
    public String realmGet$sensorName();
    public void realmSet$sensorName(String value);
    public String realmGet$sensorNickname();
    public void realmSet$sensorNickname(String value);
    public String realmGet$serialNumber();
    public void realmSet$serialNumber(String value);
    public int realmGet$unitOrdinal();
    public void realmSet$unitOrdinal(int value);
    public int realmGet$sensorIndex();
    public void realmSet$sensorIndex(int value);
}
