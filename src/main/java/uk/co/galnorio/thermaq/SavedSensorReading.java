/*
 * One stored sensor reading in Realm: a timestamp in milliseconds, the value, and the high and low
 * alarm values held with it. Public getters and setters go through the realmGet$ and realmSet$
 * proxy methods, which read and write the plain fields.
 */
package uk.co.galnorio.thermaq;

import io.realm.RealmObject;
import io.realm.SavedSensorReadingRealmProxyInterface;

public class SavedSensorReading extends RealmObject implements SavedSensorReadingRealmProxyInterface {

    /**
     * No field is a primary key, so readings with the same timestamp can be stored more than once.
     */
    private long timestampMillis;
    private float value;
    /**
     * The alarm values are kept with each reading, so a reading keeps the alarm values it was
     * saved with.
     */
    private float highAlarm;
    private float lowAlarm;

    public long getTimestampMillis() { return realmGet$timestampMillis(); }
    public void setTimestampMillis(long timestampMillis) {
        realmSet$timestampMillis(timestampMillis);
    }

    public float getValue() { return realmGet$value(); }
    public void setValue(float value) {
        realmSet$value(value);
    }

    public float getHighAlarm() { return realmGet$highAlarm(); }
    public void setHighAlarm(float highAlarm) {
        realmSet$highAlarm(highAlarm);
    }

    public float getLowAlarm() { return realmGet$lowAlarm(); }
    public void setLowAlarm(float lowAlarm) {
        realmSet$lowAlarm(lowAlarm);
    }

    @Override
    public float realmGet$highAlarm() { return highAlarm; }

    @Override
    public float realmGet$lowAlarm() { return lowAlarm; }

    @Override
    public long realmGet$timestampMillis() { return timestampMillis; }

    @Override
    public float realmGet$value() { return value; }

    @Override
    public void realmSet$highAlarm(float highAlarm) { this.highAlarm = highAlarm; }

    @Override
    public void realmSet$lowAlarm(float lowAlarm) { this.lowAlarm = lowAlarm; }

    @Override
    public void realmSet$timestampMillis(long timestampMillis) { this.timestampMillis = timestampMillis; }

    @Override
    public void realmSet$value(float value) { this.value = value; }

}
