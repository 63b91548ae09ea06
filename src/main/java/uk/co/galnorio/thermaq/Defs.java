/*
 * Holds the app's shared constants: preference, intent and notification keys, default sensor
 * settings, performance and feature switches, timing values and the per-transport device limits.
 * SUPPORTED_TRANSPORTS is copied from Flavor, and its length sets how many tabs and fragment slots
 * DeviceListActivity creates.
 */
package uk.co.galnorio.thermaq;

import uk.co.galnorio.thermalib.ThermaLib;

class Defs
{
    static final String PREFS_FILE = "PREFS";
    static final String PackageName = "uk.co.galnorio.thermaq";

    static final String DatabaseName = "db.therma";

    static final String ProductName = "ThermaQ";

    static final String SP_KEY_ALARM_TONE = "SP_KEY_ALARM_TONE";
    static final String SP_KEY_TERMS_AND_CONDITIONS = "tcacc0";

    static final int MAX_SENSORS_PER_DEVICE = 2;

    // Transport types: 1 = Bluetooth LE, 2 = Wi-Fi, 128 = simulated
    static int MaxDevicesConnected(int transportType)
    {
        // The default is 4 and every listed case also assigns 4, so any transport type yields 4,
        // including ones not listed here.
        int ret = 4;

        switch (transportType)
        {
            case ThermaLib.Transport.BLUETOOTH_LE:
                ret = 4;
                break;
            case ThermaLib.Transport.WS_THERMACLOUD:
                ret = 4;
                break;
            default:
                break;
        }

        return ret;
    }
    static int MaxDevicesConnected()
    {
        // Adds the limits for Bluetooth LE, Wi-Fi cloud and simulated transports. SIMULATED falls
        // to the default branch, so each call returns 4 and the total is 12.
        return MaxDevicesConnected(ThermaLib.Transport.BLUETOOTH_LE) +
           MaxDevicesConnected(ThermaLib.Transport.WS_THERMACLOUD) +
           MaxDevicesConnected(ThermaLib.Transport.SIMULATED);
    }

    static final float DEFAULT_SENSOR_ALARM_WARNING_THRESHOLD = 5;

    static final boolean ALWAYS_DRAW = false;

    static final int SIMULATED_HISTORY_MINUTES = 0;
    static final int SIMULATED_HISTORY_INTERVAL_SECONDS = 1;

    static final boolean LOG_PERFORMANCE = true;
    static final boolean ENABLE_THROTTLE = true;

    static final boolean EnableGraphList = true;
    /**
     * This evaluates to 5 while EnableGraphList is true and to 0 if the flag is turned off.
     */
    static final int PRE_ALLOCATE_HISTORY_HOURS = EnableGraphList ? 5 : 0;

    static final long TRIM_CHARTS_SECONDS = 0;

    static final String TAG_PERF = "PERFORMANCE";

    static final int SCAN_TIME_SECONDS = 4;

    /**
     * The Wi-Fi unit's own setup page, opened by the pairing wizard: a setting (system property),
     * on this machine by default.
     */
    static final String UNIT_SETUP_PAGE = System.getProperty("thermaq.unit.setup.page", "http://127.0.0.1/");

    static final int DefaultRecordInterval = 30;
    static final int DefaultAutoOffInterval = 4*60;
    static final float DefaultHighAlarm = 100;
    static final float DefaultLowAlarm = 0;

    static final int BATTERY_WARNING_LEVEL_PERCENT = 20;

    // Notification Ids
    final static int KEEP_ALIVE_NOTIFICATION_ID = 1000000;
    /**
     * These ids run from 0 to 6 and are not final, unlike KEEP_ALIVE_NOTIFICATION_ID. That means
     * they are not compile-time constants and cannot be used as switch case labels.
     */
    static int NOTIFICATION_NONE = 0;
    static int NOTIFICATION_SENSOR_FAULT = 1;
    static int NOTIFICATION_HIGH_ALERT_BREACH = 2;
    static int NOTIFICATION_LOW_ALERT_BREACH = 3;
    static int NOTIFICATION_UNEXPECTED_DISCONNECTION = 4;
    static int NOTIFICATION_BATTERY_ALERT = 5;
    static int NOTIFICATION_SENSOR_DATA_LEVEL_WARNING = 6;

    static final boolean EVENT_ANALYTICS_ENABLED = true;

    static final boolean BACKGROUND_PLOTTING = true;

    final static int DATA_WARNING_INTERVAL = 120;

    /**
     * 1 * 60 * 1000 = 60000 milliseconds, which is one minute.
     */
    public static final long WIFI_TRANSMISSION_GRACE_PERIOD_MILLIS = 1 * 60 * 1000;

    /**
     * The order of this array is the tab order in DeviceListActivity. The pager position of each
     * transport is its index here.
     */
    static final Integer[] SUPPORTED_TRANSPORTS = Flavor.SUPPORTED_TRANSPORTS;

    // Intent parameter strings
    static final String ARG_SENSOR_INDEX = "uk.co.galnorio.thermaq.SENSORINDEX";
    static final String ARG_DEVICE_ADDRESS = "uk.co.galnorio.thermaq.DEVICEADDRESS";
    static final String ARG_SAVED_CHART_ID = "uk.co.galnorio.thermaq.CHARTID";
    static final String ARG_TRANSPORT = "uk.co.galnorio.thermaq.TRANSPORT";

    static final String SP_APPKEY_WIFI = "spapk";
}
