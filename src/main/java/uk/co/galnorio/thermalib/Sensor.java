package uk.co.galnorio.thermalib;

public interface Sensor {
    /**
     * Sentinel reading returned when the sensor is disabled. Compare with == rather than treating
     * it as a measured value.
     */
    static final float NO_VALUE = -9999f;

    /**
     * toString gives lower-case display text. Use name() or valueOf with the constant name to
     * store or parse a state.
     */
    public static enum State {
        DISCONNECTED("disconnected"),
        CONNECTING("connecting"),
        OK("ok"),
        LOW_BATTERY("low battery"),
        FAULT("fault"),
        DISABLED("disabled");

        private String description;

        State(String desc) {
            description = desc;
        }

        @Override
        public String toString() {
            return description;
        }
    }

    /**
     * Bounds held in public, mutable fields. The constructor is package-private, so code outside
     * this package gets Ranges only from Type, getRange or rangeInUnits.
     */
    public static class Range {
        public float low, high;

        Range(float lowBound, float highBound) {
            low = lowBound;
            high = highBound;
        }

        /**
         * Converts both bounds, then rounds low up and high down so the whole-number result stays
         * inside the converted range. For example, converted bounds of -40.4 and 124.6 become -40
         * and 124. This Range is left unchanged.
         */
        public Range rangeInUnits(Device.Unit unit) {
            return new Range(
                    (float)Math.ceil((Utils.convertTemperature(low, unit))), (float)Math.floor((Utils.convertTemperature(high, unit))));
        }
    }

    /**
     * toString gives the unit text, e.g. "°C". LIMIT_TRIM_UNIT_PH has no Device.Unit counterpart.
     */
    public enum LimitTrimUnit {
        LIMIT_TRIM_UNIT_UNKNOWN   ("(Unknown unit)"),
        LIMIT_TRIM_UNIT_DEG_CELSIUS("°C"),
        LIMIT_TRIM_UNIT_DEG_FARENHEIT("°F"),
        LIMIT_TRIM_UNIT_PERCENT_RELATIVE_HUMIDITY("% relative humidity"),
        LIMIT_TRIM_UNIT_PH("(pH)");

        private String description;

        LimitTrimUnit(String desc) {
            description = desc;
        }

        @Override
        public String toString() {
            return description;
        }
    }

    /**
     * Each constant carries a display name and a fixed low/high Range for its input type.
     */
    static public enum Type {
        INPUT_TYPE_UNKNOWN                  ("(Unknown type)",                       -273.0f, 500f),
        INPUT_TYPE_K_THERMOCOUPLE           ("Detachable type-K Thermocouple",        -200.0f, 1372.0f),
        INPUT_TYPE_K_THERMOCOUPLE_FIXED     ("Fixed type-K Thermocouple",            -50.0f,   300.0f),
        INPUT_TYPE_SIMULATED                ("Simulated",                            -200.0f, 1372.0f),
        INPUT_TYPE_INTERNAL_THERMISTOR      ("Internal Thermistor",                     0.0f,   50.0f),
        INPUT_TYPE_EXTERNAL_THERMISTOR      ("External Thermistor",                   -40.f,  125.0f),
        INPUT_TYPE_T_THERMOCOUPLE           ("T Thermocouple",                      -100.0f,  400.0f),
        INPUT_TYPE_HUMIDITY_TEMPERATURE     ("Humidity Temperature",                 -20.0f,   85.0f),
        INPUT_TYPE_HUMIDITY                 ("Humidity",                               0.0f,  100.0f),
        /**
         * Shares its description with INPUT_TYPE_EXTERNAL_THERMISTOR, so toString cannot tell the
         * two apart. Use name() to distinguish them.
         */
        INPUT_TYPE_EXTERNAL_THERMISTOR_CONNECTOR  ("External Thermistor",           -40.0f,  125.0f);

        private String description;
        private Range range;

        /**
         * One Range is built per constant and kept for the constant's lifetime.
         */
        Type(String desc, float rangeLow, float rangeHigh) {
            description = desc;
            range = new Range(rangeLow, rangeHigh);
        }

        @Override
        public String toString() {
            return description;
        }

        /**
         * Returns this constant's shared Range, not a copy. Its fields are public, so a write
         * changes the range for every caller.
         */
        public Range getRange() {
            return range;
        }
    }

    Device getDevice();

    /**
     * @return The name of the sensor as a string. The returned name may be empty
     */
    String getName();
    /**
     * @param name Name to give the sensor
     * @return True if the name was accepted, otherwise false.
     */
    boolean setName(String name);

    /**
     * @return The type of the sensor
     */
    Type getType();

    /**
     * @return Index of the sensor this is called from
     */
    int getIndex();

    /**
     * Returns the unit of a temperature value for the value reading of the sensor.
     * @return The unit of a temperature value for the value reading of the sensor.
     */
    Device.Unit getReadingUnit();

    /**
     * Returns the unit of a temperature value for the lowAlarm and highAlarm of the sensor.
     * @return The unit of a temperature value for the lowAlarm and highAlarm of the sensor.
     */
    LimitTrimUnit getLimitTrimUnit();

    /**
     * Returns the limits of the sensor. Each sensor has a limit with certain range.
     * @return The limits of the sensor
     */
    Range getRange();

    /**
     * Returns the current state of the sensor (whether it is currently connected to a probe,
     * currently trying to reconnect to a probe, providing 'ordinary' readings, reporting a
     * fault, or disabled).
     * @return The state of the sensor.
     */
    State getState();

    /**
     * The low alarm, alarm when temperature goes under a certain limit. Should be between range.low and range.high
     * @return Floating point low alarm
     */
    float getLowAlarm();

    /**
     * Sets the reading at which the low alarm will be triggered, should be between range.low and range.high
     * @param degsC The low alarm limit in degrees Celsius. Must be at least range.low
     *              and at most range.high
     */
    void setLowAlarm(float degsC);

    /**
     * Returns whether the low alarm threshold is currently being breached (received readings currently being lower than the low alarm).
     * @return true if currently being breached
     */
    boolean isLowAlarmBreached();

    /**
     * The high alarm, alarm for when temperature goes over a certain limit. Should be between range.low and range.high.
     * @return Floating point high alarm.
     */
    float getHighAlarm();

    /**
     * Should be between range.low and range.high
     * Sets the reading at which the high alarm will be triggered
     * @param degsC The high alarm limit in degrees Celsius. Must be at least range.low
     * and at most range.high, where the current range is the one for the current sensor type.
     */
    void setHighAlarm(float degsC);

    /**
     * Returns whether the high alarm threshold is currently being breached (received readings currently being higher than the high alarm).
     * @return true if currently being breached.
     */
    boolean isHighAlarmBreached();

    /**
     * Returns If the sensor is enabled or disabled
     * @return a Boolean value (true, or false)
     */
    boolean isEnabled();

    /**
     * Enables or disables the sensor.
     * @param enable New state of the sensor, true or false.
     */
    void setEnabled(boolean enable);

    /**
     * Gets the current sensor reading. If the sensor is disabled, NO_VALUE is returned.
     * @return The current sensor reading. If the sensor is disabled, NO_VALUE is returned.
     */
    float getReading();

    /**
     * Gets the time stamp (in milliseconds, wall-clock time) for when the current sensor value of {@link #getReading()} was received.
     * @return The time stamp of the current value of {@link #getReading()}
     */
    long getReadingTimestamp();

    /**
     * Returns the calibration/trimming value of the sensor.
     * @return The trim value.
     */
    float getTrimValue();

    /**
     * This call sets the calibration/trimming value of the sensor.
     *
     * @param value Trim value
     */
    void setTrimValue(float value);

    /**
     * Sets date at which the trim value was adjusted.
     *
     * @param date a holder for the date (day, month and year).
     */
    void setTrimSetDate(Device.DateStamp date);

    /**
     * Gets date at which the trim value was adjusted. Puts result in date argument, if it isn't null.
     * @param date a holder for the date (day, month and year).
     */
    void getTrimSetDate(Device.DateStamp date);

    /**
     * Returns the sensor fault status.
     * @return The sensor fault status.
     */
    boolean isFault();
}
