package uk.co.galnorio.thermalib;

import java.util.Date;

/**
 * Holds a sensor's state and reading at one moment. The copy constructor gives a snapshot that
 * shares no mutable Date or Reading with its source.
 */
class SensorSnapshot {

    private boolean highAlarmEnabled;
    private boolean lowAlarmEnabled;
    private boolean enabled;
    private String name;
    private long alarmDelay;
    private float trim;
    private float highLimit;
    private float lowLimit;
    private Date trimDate;
    private Sensor.Type type;
    private Measurements.Reading reading;

    // TODO: use of Java clone() in this code makes it harder
    //       to maintain because it is easy to miss a class
    // variable from the Android deep copy.Consider a more
    // maintainable way of making deep copies

    SensorSnapshot(SensorSnapshot rhs) {
        highAlarmEnabled = rhs.highAlarmEnabled;
        lowAlarmEnabled = rhs.lowAlarmEnabled;
        enabled = rhs.enabled;
        // The source's name and trim date must be non-null or this throws NullPointerException.
        // setName and setTrimDate accept null.
        name = new String(rhs.name);
        alarmDelay = rhs.alarmDelay;
        trim = rhs.trim;
        highLimit = rhs.highLimit;
        lowLimit = rhs.lowLimit;
        // Date is mutable, so it is cloned to keep later changes to one snapshot out of the other.
        trimDate = (Date)rhs.trimDate.clone();
        type = rhs.type;
        // The copy has its own Reading, separate from the source's; a sensor with no reading yet
        // (null) stays null.
        reading = rhs.reading == null ? null : new Measurements.Reading(rhs.reading); // uses COPY ctor

    }

    SensorSnapshot() {
        highAlarmEnabled = false;
        lowAlarmEnabled = false;
        enabled = false;
        name = "";
        alarmDelay = 0;
        trim = 0f;
        highLimit = 0f;
        lowLimit = 0f;
        // Epoch zero stands for "no date".
        trimDate = new Date(0);
        type = Sensor.Type.INPUT_TYPE_UNKNOWN;
        // Shares the DEFAULT instance rather than copying it.
        reading = Measurements.Reading.DEFAULT;
    }

    boolean isHighAlarmEnabled() { return highAlarmEnabled; }
    boolean isLowAlarmEnabled() { return lowAlarmEnabled; }
    float getHighLimit() { return highLimit; }
    float getLowLimit() { return lowLimit; }
    public String getName() { return name; }
    long getAlarmDelay() { return alarmDelay; }
    float getTrim() { return trim; }
    public boolean isEnabled() { return enabled; }

    void setHighAlarmEnabled(boolean highAlarmEnabled) { this.highAlarmEnabled = highAlarmEnabled; }
    void setHighLimit(float highLimit) { this.highLimit = highLimit; }
    void setLowAlarmEnabled(boolean lowAlarmEnabled) { this.lowAlarmEnabled = lowAlarmEnabled; }
    void setLowLimit(float lowLimit) { this.lowLimit = lowLimit; }
    public void setName(String name) { this.name = name; }
    void setAlarmDelay(long alarmDelay) { this.alarmDelay = alarmDelay; }
    /**
     * The date is stored and returned by reference, so the caller and the snapshot share one Date.
     */
    void setTrimDate(Date trimDate) { this.trimDate = trimDate; }
    Date getTrimDate() { return trimDate; }
    void setTrim(float trim) { this.trim = trim; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    void setType(Sensor.Type type) { this.type = type; }
    Sensor.Type getType() { return type; }

    void setReading(Measurements.Reading reading) { this.reading = reading; }

    float getCurrentValue() {
        // reading must be non-null.
        return reading.temperature.getValue();
    }

    Measurements.Reading getReading() {
        return reading;
    }
}
