/*
 * Declares Realm get/set pairs for one saved reading: a float value, a long timestamp, and float
 * high and low alarm limits.
 */
package io.realm;

public interface SavedSensorReadingRealmProxyInterface {
    public float realmGet$value();
    public void realmSet$value(float value);
    public long realmGet$timestampMillis();
    public void realmSet$timestampMillis(long value);
    public float realmGet$highAlarm();
    public void realmSet$highAlarm(float value);
    public float realmGet$lowAlarm();
    public void realmSet$lowAlarm(float value);
}
