/*
 * Reports app usage and device and sensor events to an analytics Tracker as category, action,
 * label and optional value events. One instance is created by initialise; getInstance throws until
 * that has happened. On creation the instance subscribes to sensor updates from SensorManager and
 * to device and service callbacks from TL. Those callbacks and the package-level event methods all
 * go through sendEvent, which builds the hit and sends it only in non-debug builds. Maps of the
 * last alert state per sensor and the last low-battery flag per device address make alarm and
 * battery events fire on a change rather than on every update.
 */
package uk.co.galnorio.thermaq;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.ThermaLib;

class Analytics
{
    private static final String TAG = "Analytics";
    private Context mContext;
    private Tracker mTracker;

    private static final long UNIT_CELSIUS = 10000000L;
    private static final long UNIT_FAHRENHEIT = 20000000L;
    private static final long LEVEL_NO_VALUE = 9999999L;

    private static final String ACTION_CHART_CLEAR = "Clear";
    private static final String ACTION_CHART_SAVE = "Save";
    private static final String ACTION_CHART_SHARE = "Send";
    private static final String ACTION_CHART_DELETE = "Delete";
    private static final String ACTION_NEW_KEY = "New Key";
    private static final String ACTION_PAIR_DEVICE = "Pair App With Device";
    private static final String ACTION_CONNECT = "Connect";
    private static final String ACTION_REGISTER = "Register";
    private static final String ACTION_UNEXPECTED_DISCONNECT = "Unexpected Disconnect";
    private static final String ACTION_SENSORDATA_TIMESPAN = "Timespan";
    private static final String ACTION_CHECKPOINT = "Checkpoint";
    private static final String ACTION_DISCONNECT = "Disconnect";

    private static final String ACTION_ALARM_SET = "Set";
    private static final String ACTION_ALARM_CLEAR = "Clear";
    private static final String ACTION_ALARM_BREACH = "Breach";

    private static final String ACTION_FORGET = "Forget";
    private static final String ACTION_LATE = "Late";
    private static final String ACTION_SHUTDOWN = "Shutdown";
    private static final String ACTION_SENSOR_FAULT = "Sensor Fault";
    private static final String ACTION_LOW_BATTERY = "Low Battery";
    private static final String LABEL_ALARM_LOW = "Low";
    private static final String LABEL_ALARM_HIGH = "High";
    private static final String LABEL_ERROR_AUTH = "KeyAuth";
    private static final String LABEL_ERROR_GEN = "KeyGen";

    private static final String ACTION_ERROR = "Error";
    private static final String ACTION_MEMORY_WARNING = "Mem Warning";

    private static final String CATEGORY_DEVICE = "Device";
    private static final String CATEGORY_CHART = "Chart";
    private static final String CATEGORY_CLOUD = "Cloud";
    private static final String CATEGORY_SENSOR_DATA = "Sensor Data";
    private static final String CATEGORY_ALARM = "Alarm";
    private static final String CATEGORY_SERVICE = "Service";
    private static final String CATEGORY_SYSTEM_MEMORY = "System Memory";
    private static final String CATEGORY_NOTIFICATION = "Notification";
    private static Analytics ourInstance = null;

    /**
     * Last alert state seen for each sensor; checkSensorState compares against it so an event is
     * sent once per change into a state, not on every update.
     */
    private Map<SensorInfo, SensorInfo.AlertState> mCachedSensorAlertStates = new HashMap<>();
    private Map<Device, Boolean> mCachedDeviceConnectionStates = new HashMap<>();
    /**
     * Keyed by device address; holds whether that device's battery was last seen at or below the
     * warning level.
     */
    private Map<String, Boolean> mCachedBatteryAlertStates = new HashMap<>();

    /**
     * Turns TL device and service callbacks into Device and Service category events; registered in
     * the constructor.
     */
    ThermaLib.ClientCallbacks mDeviceCallbacks = new ThermaLib.ClientCallbacksBase() {
        @Override public void onUnexpectedDeviceDisconnection(Device device, String err, long ts)
        {
            deviceEvent(device, ACTION_UNEXPECTED_DISCONNECT, err);
        }

        @Override public void onDeviceUpdated(Device device, long timestamp)
        {
            boolean newBatteryAlertState = device.getBatteryLevel() <= Defs.BATTERY_WARNING_LEVEL_PERCENT;
            Boolean oldBatteryAlertState = mCachedBatteryAlertStates.get(device.getDeviceAddress());
            // Fires only on the step from not-low, or not yet seen, to low. With a warning level
            // of, say, 20, the readings 50, 18, 10, 30, 15 send events at 18 and at 15 only.
            boolean fireEvent = (oldBatteryAlertState == null || !oldBatteryAlertState) && newBatteryAlertState;
            if (fireEvent) {
                deviceEvent(device, ACTION_LOW_BATTERY);
            }
            // Stored even when no event fires, so the flag clears once the level rises above the
            // warning level and a later drop fires again.
            mCachedBatteryAlertStates.put(device.getDeviceAddress(), newBatteryAlertState);
        }

        @Override public void onDeviceConnectionStateChanged(Device device, Device.ConnectionState newState, long timestamp)
        {
            // Only DISCONNECTED is reported; other states fall through the switch with no event.
            switch (newState) {
                case DISCONNECTED:
                    deviceEvent(device, ACTION_DISCONNECT);
                    break;
            }
        }

        @Override public void onDeviceAccessRequestComplete(Device device, boolean result, String error)
        {
            if (result) {
                deviceEvent(device, ACTION_REGISTER);
            }
        }

        @Override public void onRequestServiceComplete(int deviceType, boolean succeeded, String error, String accountName)
        {
            if (succeeded) {
                serviceEvent(ACTION_CONNECT);
            }
            else {
                // On failure only these two error texts are reported, each under its own label.
                // Any other error sends nothing, and a text containing both phrases sends two
                // events.
                if (error.contains("Unable to generate key")) {
                    serviceEvent(ACTION_ERROR, LABEL_ERROR_GEN);
                }
                if (error.contains("Key is not authenticated on the server")) {
                    serviceEvent(ACTION_ERROR, LABEL_ERROR_AUTH);
                }
            }
        }
    };

    /**
     * Passes each sensor update to checkSensorState; changes to the sensor list are ignored.
     */
    SensorManager.Callbacks mSensorCallbacks = new SensorManager.Callbacks() {
        @Override void onSensorUpdate(SensorInfo sensorInfo)
        {
            checkSensorState(sensorInfo);
        }

        @Override void onSensorListChanged() {}
    };

    private Analytics(Context context)
    {
        // Field initialisers run before this body, so both callback objects and the cache maps
        // already exist when they are registered below.
        mContext = context;
        mTracker = GoogleAnalytics.getInstance(mContext)
                .newTracker(R.xml.global_tracker);
        mTracker.enableExceptionReporting(true);
        SensorManager.instance(context).subscribeToChanges(mSensorCallbacks);
        TL.get(context).registerCallbacks(mDeviceCallbacks, "AlertManager");
    }

    /**
     * Creates the single instance on the first call, from the application context rather than the
     * one passed, so the long-lived instance holds no activity. Later calls return the same
     * instance and ignore their argument.
     */
    synchronized static Analytics initialise(Context c)
    {
        if (ourInstance == null) {
            ourInstance = new Analytics(c.getApplicationContext());
        }
        return ourInstance;
    }

    /**
     * Throws IllegalStateException until initialise has run, so code that may run earlier must
     * call initialise instead.
     */
    static synchronized Analytics getInstance()
    {
        if (ourInstance == null) {
            throw new IllegalStateException("Analytics.getInstance() was called when Analytics have not been initialised");
        }
        return ourInstance;
    }

    private void deviceEvent(Device d, String action, String label)
    {
        // A null label falls back to the device type identifier. An unexpected disconnection is
        // therefore labelled with its error text when there is one and with the device type
        // otherwise. Device events carry the value 1.
        sendEvent(CATEGORY_DEVICE, action, label == null ? (makeDeviceTypeIdentifier(d)) : label, 1);
    }
    private void deviceEvent(Device d, String action) { sendEvent(CATEGORY_DEVICE, action, makeDeviceTypeIdentifier(d), 1); }

    /**
     * Gives the model number for Bluetooth LE devices, fixed names for cloud and simulated
     * devices, and "?" for a null device or any other transport.
     */
    private String makeDeviceTypeIdentifier(Device d)
    {
        String ident = "?";
        if (d != null) {
            switch (d.getTransportType()) {
                case ThermaLib.Transport.BLUETOOTH_LE:
                    ident = d.getModelNumber();
                    break;
                case ThermaLib.Transport.WS_THERMACLOUD:
                    ident = "Cloud device";
                    break;
                case ThermaLib.Transport.SIMULATED:
                    ident = "Simulated";
                    break;
            }
        }
        return ident;
    }

    private void serviceEvent(String action) { sendEvent(CATEGORY_SERVICE, action, null, 1); }
    private void serviceEvent(String action, String label) { sendEvent(CATEGORY_SERVICE, action, label, 1); }

    private void checkSensorState(SensorInfo sensorInfo)
    {
        SensorInfo.AlertState newState = sensorInfo.getAlertState();
        SensorInfo.AlertState cachedState = mCachedSensorAlertStates.get(sensorInfo);
        // Counts as a change when the state differs from the cached one, including the first state
        // seen for a sensor. For example, HIGH_BREACH, HIGH_BREACH, ERROR, HIGH_BREACH sends a
        // High breach, then a Sensor Fault if the sensor is connected, then a High breach again.
        boolean stateChanged = cachedState == null || !cachedState.equals(newState);

        if (stateChanged) {
            switch (newState) {
                case HIGH_BREACH:
                    sendEvent(CATEGORY_ALARM, ACTION_ALARM_BREACH, LABEL_ALARM_HIGH);
                    break;
                case LOW_BREACH:
                    sendEvent(CATEGORY_ALARM, ACTION_ALARM_BREACH, LABEL_ALARM_LOW);
                    break;
                case ERROR:
                    // A disconnected sensor in ERROR only updates the cache. If it reconnects
                    // while still in ERROR, that is no change, so no fault is sent.
                    if (sensorInfo.isConnected()) {
                        sendEvent(CATEGORY_DEVICE, ACTION_SENSOR_FAULT, makeDeviceTypeIdentifier(sensorInfo.getDevice()));
                    }
                    break;
            }
        }
        // Cached whether or not an event was sent, so states with no case, and faults that were
        // not reported, still count as the last state.
        mCachedSensorAlertStates.put(sensorInfo, newState);
    }

    void highAlarmWasSet() { sendEvent(CATEGORY_ALARM, ACTION_ALARM_SET, LABEL_ALARM_HIGH); }
    void lowAlarmWasSet() { sendEvent(CATEGORY_ALARM, ACTION_ALARM_SET, LABEL_ALARM_LOW); }
    void highAlarmWasCleared() { sendEvent(CATEGORY_ALARM, ACTION_ALARM_CLEAR, LABEL_ALARM_HIGH); }
    void lowAlarmWasCleared() { sendEvent(CATEGORY_ALARM, ACTION_ALARM_CLEAR, LABEL_ALARM_LOW); }
    /**
     * Chart events carry the number of points as the event value; graphWasDeleted sends none.
     */
    void graphWasSaved(long pointCount) { sendEvent(CATEGORY_CHART, ACTION_CHART_SAVE, null, pointCount); }
    void graphWasShared(long pointCount) { sendEvent(CATEGORY_CHART, ACTION_CHART_SHARE, null, pointCount); }
    void graphWasDeleted() { sendEvent(CATEGORY_CHART, ACTION_CHART_DELETE, null); }
    void graphWasCleared(long pointCount) { sendEvent(CATEGORY_CHART, ACTION_CHART_CLEAR, null, pointCount); }

    void dataTimespanThresholdCrossed(int timespanMinutes)
    {
        // The label has no space: 30 gives "30minutes".
        sendEvent(CATEGORY_SENSOR_DATA, ACTION_SENSORDATA_TIMESPAN, String.valueOf(timespanMinutes) + "minutes");
    }

    void systemMemoryWarning(int level)
    {
        String label = labelForMemoryLevel(level);
        if (label != null) {
            sendEvent(CATEGORY_SYSTEM_MEMORY, ACTION_MEMORY_WARNING, label);
        }
    }

    /**
     * Only the MODERATE, RUNNING_CRITICAL and COMPLETE trim levels get a label. Any other level
     * returns null, and systemMemoryWarning then sends no event.
     */
    private String labelForMemoryLevel(int level)
    {
        String l = null;

        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                l = "MODERATE";
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                l = "RUNNING_CRITICAL";
                break;
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                l = "COMPLETE";
                break;
        }
        return l;
    }

    synchronized Tracker getDefaultTracker()
    {
        return mTracker;
    }

    /**
     * Sends an event with no value; the four-argument form below adds one.
     */
    private void sendEvent(@NonNull String category, String action, String label)
    {
        HitBuilders.EventBuilder eventBuilder = buildBuilder(category, action, label);
        sendBuiltEvent(eventBuilder);
    }

    private void sendEvent(@NonNull String category, String action, String label, long value)
    {
        HitBuilders.EventBuilder eventBuilder = buildBuilder(category, action, label);
        eventBuilder.setValue(value);
        sendBuiltEvent(eventBuilder);
    }

    private void sendBuiltEvent(HitBuilders.EventBuilder eventBuilder)
    {
        // invoke the GAnalytics instance (only in a production app)
        if (!BuildConfig.DEBUG) {
            mTracker.send(eventBuilder.build());
        }
    }

    /**
     * A null action or label is left unset on the builder rather than passed through; only the
     * category is required.
     */
    @NonNull private HitBuilders.EventBuilder buildBuilder(@NonNull String category, String action, String label)
    {
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.setCategory(category);
        if (action != null) eventBuilder.setAction(action);
        if (label != null) eventBuilder.setLabel(label);
        return eventBuilder;
    }

    /**
     * These device-less events pass a null device, so they are labelled "?".
     */
    void deviceForget()
    {
        deviceEvent(null, ACTION_FORGET);
    }

    void deviceLate()
    {
        deviceEvent(null, ACTION_LATE);
    }

    public void deviceCheckpoint()
    {
        deviceEvent(null, ACTION_CHECKPOINT);
    }

    void deviceShutdown()
    {
        deviceEvent(null, ACTION_SHUTDOWN);
    }

    /**
     * Sent in the Service category with no label and the value 1.
     */
    void newAppKey()
    {
        serviceEvent(ACTION_NEW_KEY);
    }

    void pairDeviceWithApp(String outcome)
    {
        // The outcome becomes the label exactly as given; null leaves the label unset.
        sendEvent(CATEGORY_CLOUD, ACTION_PAIR_DEVICE, outcome);
    }
}
