package uk.co.galnorio.thermalib;

import java.util.Date;

/**
 * Holds a sensor's state and reading at one moment. The copy constructor gives a snapshot that
 * shares no mutable Date or Reading with its source.
 */
class SensorSnapshot {

    private boolean ready;
    private boolean enabled;
    private boolean trimmed;
    private String label;
    private long timestamp;
    private float trim;
    private float lowAlarm;
    private float highAlarm;
    private Date date;
    private Sensor.Type type;
    private Measurements.Reading settings;

    // TODO: use of Java clone() in this code makes it harder
    //       to maintain because it is easy to miss a class
    // variable from the Android deep copy.Consider a more
    // maintainable way of making deep copies

    SensorSnapshot(SensorSnapshot rhs) {
        ready = rhs.ready;
        enabled = rhs.enabled;
        trimmed = rhs.trimmed;
        // The source's label and date must be non-null or this throws NullPointerException.
        // setLabel and setDate accept null.
        label = new String(rhs.label);
        timestamp = rhs.timestamp;
        trim = rhs.trim;
        lowAlarm = rhs.lowAlarm;
        highAlarm = rhs.highAlarm;
        // Date is mutable, so it is cloned to keep later changes to one snapshot out of the other.
        date = (Date)rhs.date.clone();
        type = rhs.type;
        // The copy has its own Reading, separate from the source's; a sensor with no reading yet
        // (null) stays null.
        settings = rhs.settings == null ? null : new Measurements.Reading(rhs.settings); // uses COPY ctor

    }

    SensorSnapshot() {
        ready = false;
        enabled = false;
        trimmed = false;
        label = "";
        timestamp = (long)0;
        trim = 0f;
        lowAlarm = 0f;
        highAlarm = 0f;
        // Epoch zero stands for "no date".
        date = new Date(0);
        type = Sensor.Type.INPUT_TYPE_UNKNOWN;
        // Shares the DEFAULT instance rather than copying it.
        settings = Measurements.Reading.DEFAULT;
    }

    boolean isReady() { return ready; }
    boolean isEnabled() { return enabled; }
    float getLowAlarm() { return lowAlarm; }
    float getHighAlarm() { return highAlarm; }
    public String getLabel() { return label; }
    long getTimestamp() { return timestamp; }
    float getTrim() { return trim; }
    public boolean isTrimmed() { return trimmed; }

    void setReady(boolean ready) { this.ready = ready; }
    void setLowAlarm(float lowAlarm) { this.lowAlarm = lowAlarm; }
    void setEnabled(boolean enabled) { this.enabled = enabled; }
    void setHighAlarm(float highAlarm) { this.highAlarm = highAlarm; }
    public void setLabel(String label) { this.label = label; }
    void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    /**
     * The date is stored and returned by reference, so the caller and the snapshot share one Date.
     */
    void setDate(Date date) { this.date = date; }
    Date getDate() { return date; }
    void setTrim(float trim) { this.trim = trim; }
    public void setTrimmed(boolean trimmed) { this.trimmed = trimmed; }
    void setType(Sensor.Type type) { this.type = type; }
    Sensor.Type getType() { return type; }

    void setSettings(Measurements.Reading settings) { this.settings = settings; }

    float getCurrentValue() {
        // settings must be non-null.
        return settings.temperature.getValue();
    }

    Measurements.Reading getSettings() {
        return settings;
    }
}
