package uk.co.galnorio.thermalib;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Interface to a measuring device. These can be accessed from
 * {@link uk.co.galnorio.thermalib.ThermaLib.ClientCallbacks} or from
 * {@link uk.co.galnorio.thermalib.ThermaLib#getDeviceList()}.
 */
public interface Device {

    /**
     * Returns the transport type of the device
     * @return Transport type from {@link uk.co.galnorio.thermalib.ThermaLib.Transport}
     */
    int getTransportType();

    /**
     * Gets a more human readable description of the device
     * @return String containing the description
     */
    String description();

    /**
     * Returns the address of the device
     * @return String containing the address
     */
    String getDeviceAddress();

    /**
     * Returns the name of the device (human-readable string to allow easy
     * identification of the device for end-user)
     * @return Human readable string to allow easy identification of the device for end-user
     */
    String getDeviceName();

    /**
     * Returns the type of the device
     * @return Enum of type {@link uk.co.galnorio.thermalib.DeviceType}
     */
    DeviceType getDeviceType();

    /**
     * Gets the serial number of the device
     * @return String containing the serial number.
     */
    String getSerialNumber();

    /**
     * Gets the manufacturer name of the device
     * @return String containing the manufacturer name
     */
    String getManufacturerName();

    /**
     * Gets the model number of the device
     * @return String containing the model number.
     */
    String getModelNumber();

    /**
     * Gets the hardware revision number of the device.
     * @return String containing the hardware revision.
     */
    String getHardwareRevision();

    /**
     * Gets the firmware revision number of the device.
     * @return String containing the firmware revision.
     */
    String getFirmwareRevision();

    /**
     * Gets the software revision number of the device, can be null
     * @return String containing the software revision.
     */
    String getSoftwareRevision();

    /**
     * If the Device is in a ready state for communication, returns true
     * @return If the Device is in a ready state for communication, returns true.
     */
    boolean isReady();

    /**
     * Returns the connection state of the device.
     * @return Enum of type {@link uk.co.galnorio.thermalib.Device.ConnectionState}
     */
    ConnectionState getConnectionState();

    /**
     * Gets the protocol version of the device
     * @return String containing the protocol version.
     */
    String getProtocolVersion();

    /**
     * Returns how many sensors (types of values that can be measured) the device can support.
     * @return how many types of values that can be measured
     */
    int getMaxSensorCount();

    /**
     * Returns true if a sensor (type of value) is enabled on the device.
     * @param sensorIndex the index of the sensor (type of value)
     * @return true if a sensor is enabled
     */
    boolean isSensorEnabled(int sensorIndex);

    /**
     * Enum that describes the connection state of a Device.
     */
    enum ConnectionState {
        /**
         * toString returns the display text, not the constant name. Use name() and valueOf for
         * stable keys, because valueOf("Connected") would throw.
         */
        UNKNOWN("Unknown"),
        UNAVAILABLE("Unavailable"),
        AVAILABLE("Available"),
        DISCONNECTED("Disconnected"),
        DISCONNECTING("Disconnecting"),
        CONNECTING("Connecting"),
        CONNECTED("Connected"),
        UNSUPPORTED("Unsupported"),
        UNREGISTERED("Unregistered");

        private String description;

        ConnectionState(String desc) {
            this.description = desc;
        }

        @Override
        public String toString() {
            return description;
        }
    }

    /**
     * Enum that returns a description of the Measurement Unit.
     */
    enum Unit {
        /**
         * getDesc gives the spelled-out name and getUnitString the symbol, e.g. CELSIUS gives
         * "Celsius" and "°C". toString is not overridden, so it returns the constant name.
         */
        FAHRENHEIT("Fahrenheit", "°F"),
        CELSIUS("Celsius", "°C"),
        RELATIVEHUMIDITY("Relative Humidity", "% relative humidity"),
        /**
         * UNKNOWN is a real constant, so callers must handle it alongside the three measurement
         * units.
         */
        UNKNOWN("Unknown", "(Unknown unit)");

        private final String description;
        private final String unitString;

        Unit(String desc, String unitString) {
            this.description = desc;
            this.unitString = unitString;
        }

        public String getDesc() {
            return description;
        }

        public String getUnitString() {
            return unitString;
        }

    }

    /**
     * Sets the unit used to return the measured values in a device, Celsius, Fahrenheit, or relative humidity
     * @param unit One of the possible units
     */
    void setUnit(Unit unit);

    /**
     * This method returns the current measurement unit set in a device. Could be Celsius, Fahrenheit, or relative humidity
     *
     */
    Unit getUnit();

    /**
     * This method converts a degrees-Celsius value to a value in whatever unit is currently
     * in use (Celsius or Fahrenheit), so that UI elements can display values in the appropriate units.
     * @param degsCelsius
     * @return The value in the current unit.
     */
    float inCurrentUnits(float degsCelsius);

    /**
     * This method returns the measurement interval value configured in the device, in seconds
     * @return The interval configured in the device
     */
    int getMeasurementInterval();

    /**
     * This method returns the "transmission interval" value configured in the device, in seconds
     * @return The interval.
     */
    int getTransmissionInterval();

    /**
     * This method returns the "Auto Off Interval" value configured in the device, in minutes
     * @return The auto off interval.
     */
    int getAutoOffInterval();

    /**
     * This method sets the interval used to measure the samples
     * @param seconds The chosen measurement interval.
     */
    void setMeasurementInterval(int seconds);

    /**
     * This method requests setting the transmission interval configured in the device.
     */
    void setTransmissionInterval(int seconds);

    /**
     * This method requests setting the auto off interval configured in the device.
     */
    void setAutoOffInterval(int minutes);

    List<Sensor> getSensors();

    Sensor getSensor(int sensorIndex);

    /**
     * Returns the low (min) autoscale value.
     * @return The lower limit of the value.
     */
    float getLowAutoScaleValue();

    /**
     * Returns the high (max) autoscale value.
     * @return The higher limit of the value.
     */
    float getHighAutoScaleValue();

    /**
     * Compact calendar date. year is stored as an offset from 2000, month runs 1 to 12, and day is
     * the day of the month. The public fields are not range-checked.
     */
    class DateStamp {
        public byte day;
        public byte month;
        public byte year;


        /**
         * After clear, toString prints "2000/00/00".
         */
        public void clear() {
            day = month = year = 0;
        }

        /**
         * The argument order is year, month, day. Values are stored as given, without range
         * checks.
         */
        public void set(byte year, byte month, byte day) {
            this.day = day;
            this.month = month;
            this.year = year;
        }

        /**
         * A null date leaves the current fields unchanged rather than clearing them.
         */
        void setFromDate(Date date) {
            if (date != null) {
                setFromMillis(date.getTime());
            }
        }

        /**
         * Uses the default time zone of a new GregorianCalendar, so the same instant can give a
         * different day on differently configured devices. Example: 5 March 2024 local time gives
         * year 24, month 3, day 5.
         */
        void setFromMillis(long millis) {
            final Calendar calendar = new GregorianCalendar();

            calendar.setTimeInMillis(millis);

            // A signed byte holds -128 to 127, so only years 1872 to 2127 survive the cast. Other
            // years wrap.
            year  = (byte) (calendar.get(Calendar.YEAR) - 2000);
            // Calendar.MONTH is zero-based, so adding 1 stores January as 1.
            month = (byte) (calendar.get(Calendar.MONTH) + 1);
            day   = (byte)  calendar.get(Calendar.DAY_OF_MONTH);
        }

        /**
         * other must not be null. Its values go through set, so the year, month, day argument
         * order is kept.
         */
        void copyFrom(DateStamp other) {
            set(other.year, other.month, other.day);
        }

        @Override
        public String toString() {
            // Adds the 2000 offset back, so year 24, month 3, day 5 prints as "2024/03/05".
            return String.format("%04d/%02d/%02d", this.year + 2000 , this.month, this.day);
        }
    }

    /**
     * This method updates all the information here with device information.
     */
    void refresh();

    /**
     * This method requests a new connection to the device.
     * @throws IllegalStateException
     * @throws ThermaLibException
     */
    void requestConnection() throws IllegalStateException, ThermaLibException;

    /**
     * This method requests disconnection from the device.
     * @throws IllegalStateException
     */
    void requestDisconnection() throws IllegalStateException;

    CloudDeviceSettings getRemoteSettings();

    /**
     * Returns true if the device has asynchronous settings, false otherwise.
     */
    boolean hasAsynchronousSettings();

    /**
     * This method requests a copy of the device settings held at the server and updates all the
     * information here.
     */
    void synchronizeSettings();

    BatteryWarningLevel getBatteryWarningLevel();

    int getBatteryLevel();

    /**
     * Int notification codes, with a matching text form from toString(int).
     */
    static class NotificationType {
        public static final int NONE                 = 0;
        public static final int BUTTON_PRESSED       = 1;
        public static final int SHUTDOWN             = 2;
        public static final int INVALID_SETTING      = 3;
        public static final int INVALID_COMMAND      = 4;
        public static final int COMMUNICATION_ERROR  = 5;
        public static final int UNKNOWN              = 6;
        public static final int CHECKPOINT           = 7;

        /**
         * translates the given integer argument to a meaningful string
         *
         * @return a string representation of the given number
         */
        public static String toString(int n) {
            String str;

            switch (n) {
                case NONE:
                    str = "NONE";
                    break;

                case BUTTON_PRESSED:
                    str = "BUTTON PRESSED";
                    break;

                case SHUTDOWN:
                    str = "SHUTDOWN";
                    break;

                case INVALID_SETTING:
                    str = "INVALID SETTING";
                    break;

                case INVALID_COMMAND:
                    str = "INVALID COMMAND";
                    break;

                case COMMUNICATION_ERROR:
                    str = "COMMUNICATION_ERROR";
                    break;

                case CHECKPOINT:
                    str = "CHECKPOINT";
                    break;

                // Covers UNKNOWN (6), which has no case of its own, and every number outside 0 to
                // 7.
                default:
                    str = "UNKNOWN NOTIFICATION";
                    break;
            }

            return str;
        }

        /**
         * Private constructor: this class only holds constants and cannot be instantiated.
         */
        private NotificationType() {}
    }

    void sendCommand(int commandType, byte[] parameters);

    /**
     * Request an update of the current RSSI value. Asynchronous, completion signalled via onRssiUpdated
     */
    void updateRssi();

    /**
     * Returns the last-obtained RSSI value. If value has not been read, returns RSSI_UNAVAIL.
     * Not all transport types support RSSI.
     */
    int getRssi();

    /**
     * Sentinel returned by getRssi when no value has been read. Integer.MIN_VALUE lies far outside
     * any real signal reading, so test for it with == before use.
     */
    int RSSI_UNAVAIL = Integer.MIN_VALUE;

    /**
     * Int command codes. NONE is -1, outside the 0 to 3 command range.
     */
    static class CommandType {
        public static final int MEASURE        = 0;
        public static final int IDENTIFY       = 1;
        public static final int SET_DEFAULTS   = 2;
        public static final int FACTORY_RESET  = 3;

        public static final int NONE           = -1;

        private CommandType() {}
    }

    /**
     * Declared from most to least severe, so the ordinal rises with charge. Any ordinal comparison
     * depends on this order.
     */
    enum BatteryWarningLevel {
        CRITICAL,
        LOW,
        HALF,
        FULL
    }

    long getNextTransmission();

    boolean isConnected();
}
