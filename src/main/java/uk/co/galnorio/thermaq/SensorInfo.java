package uk.co.galnorio.thermaq;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.Sensor;
import uk.co.galnorio.thermalib.ThermaLib;

/**
 * Class that encapsulates info on a single sensor.
 */
class SensorInfo {
    final private static String TAG = SensorInfo.class.getSimpleName();

    /**
     * Comparator that sorts connected sensors first, real sensors before simulated ones,
     * and otherwise alphabetically by full name
     */
    final static Comparator<SensorInfo> COMPARATOR = new Comparator<SensorInfo>() {
        @Override
        public int compare(SensorInfo sen1, SensorInfo sen2) {
            int ret;
            if (sen1.isConnected() != sen2.isConnected()) {
                // Group connected sensors before disconnected
                if (sen1.isConnected()) {
                    ret = -1;
                } else {
                    ret = 1;
                }
            } else if (sen1.isSimulated() != sen2.isSimulated()) {
                // Group simulated sensors after real ones
                if (sen1.isSimulated()) {
                    ret = 1;
                } else {
                    ret = -1;
                }
            } else {
                // Sort alphabetically otherwise
                ret = sen1.fullName().compareTo(sen2.fullName());
            }
            return ret;
        }
    };

    // Reference to associated Device
    private Device mDevice;
    // Reference to associated Sensor
    private Sensor mSensor;
    // Device address and sensor index within that device identify this sensor
    private String mDeviceAddress;
    private int mIndex;
    private float mMaxReading = Sensor.NO_VALUE;
    private float mMinReading = Sensor.NO_VALUE;
    private int mRecordInterval = Defs.DefaultRecordInterval;
    // Reading history, or null when history is disabled
    private History mHistory = new History();
    private int mTransportType;
    // User-defined name for this sensor
    private String mNickname;
    private AlertState mAlertState = AlertState.NONE;
    // Thresholds used to put us into "warning" state
    private float mHighWarningThreshold = Defs.DEFAULT_SENSOR_ALARM_WARNING_THRESHOLD, mLowWarningThreshold = Defs.DEFAULT_SENSOR_ALARM_WARNING_THRESHOLD;
    // Max/min stats enabled by default
    private boolean mMaxMinEnabled = true;
    // Store timestamp of last reading we retrieved from this device
    //  - so dont keep fetching readings from a device we've already fetched
    private long mLastReadingTimestamp = 0L;

    // Keep a note of the unit we read
    private Device.Unit mUnit = Device.Unit.CELSIUS;
    private DeviceRemoteSettings mRemoteSettings;

    boolean hasUnsavedReadings() {
        return mHistory != null && mHistory.getUnsavedTimeSpan() != 0L;
    }
    long getUnsavedTimespan() {
        return mHistory == null ? 0 : mHistory.getUnsavedTimeSpan();
    }

    private void dataWarning(int minutes) {
        AlertManager.getInstance().sensorDataWarning(minutes, this);
    }

    SensorInfo(String deviceAddress, int sensorIndex) {
        mDeviceAddress = deviceAddress;
        mIndex = sensorIndex;
    }
    SensorInfo(Sensor sensor) {
        mSensor = sensor;
        mDevice = sensor.getDevice();
        mDeviceAddress = mDevice.getDeviceAddress();
        mIndex = sensor.getIndex();
    }
    SensorInfo(SavedSensor savedSensorInfo) {
        mDeviceAddress = savedSensorInfo.getDeviceAddress();
        mIndex = savedSensorInfo.getSensorIndex();
        mNickname = savedSensorInfo.getUserDefinedName();
        // The stored ordinal must index Device.Unit.values(); an out-of-range value throws.
        setUnit(Device.Unit.values()[savedSensorInfo.getUnitOrdinal()]);
    }

    /**
     * The unit is pushed to the device only when it differs, and the thresholds are recomputed
     * because the ThermoWorks margin depends on the unit.
     */
    void setUnit(Device.Unit unit) {
        if ( mUnit != unit ) {
            mUnit = unit;
            computeWarningThresholds();
            if ( mDevice != null && mDevice.getUnit() != unit ) {
                mDevice.setUnit(unit);
            }
        }
    }

    void insertBreak(long timestamp) {
        if ( mHistory != null ) {
            mHistory.insertBreak(timestamp);
        }
    }

    void insertCheckpoint(long timestamp) {
        if ( mHistory != null )
            mHistory.insertCheckpoint(timestamp);
   }

    float getMaxReading() {
        return mMaxReading;
    }
    float getMinReading() {
        return mMinReading;
    }
    int getRecordInterval() {
        return mRecordInterval;
    }
    boolean isSimulated() {
        return mDevice != null && mDevice.getTransportType() == ThermaLib.Transport.SIMULATED;
    }
    public void setRecordInterval(int recordInterval) {
        this.mRecordInterval = recordInterval;
    }
    void setHistoryEnabled(boolean enable) {
        if ( !enable )
            mHistory = null;
        else if ( mHistory == null )
            mHistory = new History();
    }

    void clearHistory() {
        if ( mHistory != null )
            mHistory = new History();
    }

    boolean isHistoryEnabled() {
        return mHistory != null;
    }
    /**
     * A non-empty name held on the sensor overrides the stored nickname and replaces it.
     */
    String getNickname() {
        // Onus is on UI to set default names if nickname is null
        if (mSensor != null) {
            String sensorNameOnDevice = mSensor.getName();
            if (sensorNameOnDevice != null  &&  sensorNameOnDevice.length() > 0) {
                mNickname = sensorNameOnDevice;
            }
        }
        return mNickname;
    }
    void setNickname(String nickname) {
        mNickname = nickname;
        if (mSensor != null)
            mSensor.setName(nickname);
    }
    Sensor getSensor() {
        return mSensor;
    }
    boolean isConnected() {
        return mDevice != null && mDevice.getConnectionState() == Device.ConnectionState.CONNECTED;
    }
    List<SensorEvent> getHistory() {
        return mHistory != null ? mHistory.getEvents() : null;
    }
    List<SensorEvent> getSnapshot() {
        return mHistory != null ? mHistory.getSnapshot() : null;
    }
    void createSimulatedHistory(long numReadings, int readingIntervalSeconds) {
        mHistory.createSimulatedHistory(numReadings, readingIntervalSeconds);
    }
    String getDeviceAddress() {
        return mDeviceAddress;
    }
    void setDeviceAddress(String deviceAddress) {
        mDeviceAddress = deviceAddress;
    }
    int getIndex() {
        return mIndex;
    }
    void setIndex(int index) {
        mIndex = index;
    }
    void setSensor(Sensor sensor) {
        mSensor = sensor;
    }
    Device getDevice() {
        return mDevice;
    }
    void setDevice(Device device) {
        mDevice = device;
    }
    AlertState getAlertState() {
        return mAlertState;
    }

    void setAlertState(AlertState alertState) {
        mAlertState = alertState;
    }
    /**
     * Only the live sensor and device are taken over; nickname, history, alarms and max/min stay
     * as they are.
     */
    void merge(SensorInfo rhs) {
        mSensor = rhs.mSensor;
        mDevice = rhs.mDevice;
    }
    /**
     * Only readings strictly newer than the last one taken are processed, and a timestamp of 0
     * means no reading. History stores the filtered value while max/min uses the raw value. The
     * state is recomputed even when nothing new arrived.
     */
    void update(long timestamp) {
        if (mSensor != null  &&  isConnected()) {
            // Use sensor timestamp since we may be sampling at faster rate
            //  and don't want to double-count readings in the history
            //  but when sample frequency is reduced, don't want to "lose" readings
            long readingTimestamp = mSensor.getReadingTimestamp();
            if (readingTimestamp != 0L  &&  readingTimestamp > mLastReadingTimestamp) {
                float reading = mSensor.getReading();
                float highAlarm = mSensor.getHighAlarm();
                float lowAlarm = mSensor.getLowAlarm();
                if (isHistoryEnabled())
                    mHistory.saveReading(readingTimestamp, Util.filterReading(mSensor.getRange(), reading), highAlarm, lowAlarm);
                updateMaxMin(reading);
                mLastReadingTimestamp = readingTimestamp;
            }
        }
        computeState();
    }

    private void updateMaxMin(float reading) {

        // NO_VALUE marks both "no reading" and "max/min not yet set", so a real reading of that value
        // would be ignored.
        if (mMaxMinEnabled  &&  reading != Sensor.NO_VALUE) {
            // initialise min and max values
            if ( mMaxReading == Sensor.NO_VALUE   ||   reading > mMaxReading )
                mMaxReading = reading;

            if ( mMinReading == Sensor.NO_VALUE  ||  reading < mMinReading)
                mMinReading = reading;
        }
    }
    @Override
    public boolean equals(Object o) {
        boolean ret = false;
        if ( o instanceof SensorInfo ) {
            SensorInfo rhs = (SensorInfo) o;
            if ( rhs.mDeviceAddress.equals(this.mDeviceAddress) && rhs.mIndex == this.mIndex)
                ret = true;
            else
                ret = false;
        }
        return ret;
    }

    @Override
    public int hashCode() {
        return this.mDeviceAddress.hashCode() + this.mIndex;
    }

    /**
     * Example: a device named "Kitchen Probe" with index 0 gives "Kitchen sensor 1". Without a
     * device name, a saved name for the address is used, then the address itself.
     */
    String fullName() {
        StringBuilder stringBuilder = new StringBuilder();
        Device device = this.getDevice();
        String devName = "<devicename>";
        if (device != null) {
            devName = device.getDeviceName();
            if (devName == null) {
                String address = device.getDeviceAddress();
                devName = SavedDeviceNames.getInstance().getName(address);
                if (devName == null)
                    devName = address;
            } else
                devName = devName.split("\\s")[0];
        }
        return stringBuilder.append(devName.trim()).append(" sensor " + (getIndex() + 1)).toString();
    }

    void setMaxMinEnabled(boolean enabledOrNot) {
        if (enabledOrNot != mMaxMinEnabled) {
            mMaxMinEnabled = enabledOrNot;
            // Enabling seeds max and min from the current reading, or 0 without a sensor.
            // Disabling returns both to the unset marker.
            if (mMaxMinEnabled)
                resetMaxMin();
            else
                mMinReading = mMaxReading = Sensor.NO_VALUE;
        }
    }
    void resetMaxMin() {
        float reading = mSensor != null ? mSensor.getReading() : 0;
        mMinReading = reading;
        mMaxReading = reading;
    }
    boolean isMaxMinEnabled() {
        return mMaxMinEnabled;
    }

    /**
     * Get the temperature unit for a sensor
     */
    Device.Unit getUnit() {
        Device device = this.getDevice();
        if ( device != null && device.isReady() ) {
            // Don't overwrite unit until device ready, in case device
            //  returns NONE since this might interfere with max/min computation
            mUnit = device.getUnit();
        }
        return mUnit;
    }

    //  Used for checking breach states and logic is required in order to visually identify alert iconography.
    void computeState() {
        // Any sensor without a connected device always shows as ERROR.
        if (mSensor == null || !isConnected()) {
            mAlertState = AlertState.ERROR;
        } else {
            computeWarningThresholds();

            float reading = mSensor.getReading();
            float hiAlarm = mSensor.getHighAlarm();
            float loAlarm = mSensor.getLowAlarm();

            // Default non alarmed state is "normal"
            mAlertState = AlertState.NORMAL;

            // Checks run in priority order: no reading, high breach, low breach, then warning.
            // Example: high alarm 100, reading 96, margin 5 gives 4 ≤ 5, so the state is WARNING.
            if ( reading == Sensor.NO_VALUE ) {
                mAlertState = AlertState.ERROR;
            } else if ( mSensor.isHighAlarmBreached() ) {
                mAlertState = AlertState.HIGH_BREACH;
            } else if ( mSensor.isLowAlarmBreached() ) {
                mAlertState = AlertState.LOW_BREACH;
            } else {
                // Warn when reading is within the warning margin of a set alarm
                if ( (hiAlarm != Sensor.NO_VALUE && hiAlarm - reading <= getHighWarningThreshold())  ||
                     (loAlarm != Sensor.NO_VALUE && reading - loAlarm <= getLowWarningThreshold()) ) {
                    mAlertState = AlertState.WARNING;
                }
            }
        }
    }

    private float getHighWarningThreshold() {
        return mHighWarningThreshold;
    }
    private void setHighWarningThreshold(float highWarningThreshold) {
        this.mHighWarningThreshold = highWarningThreshold;
    }

    private float getLowWarningThreshold() {
        return mLowWarningThreshold;
    }
    private void setLowWarningThreshold(float lowWarningThreshold) {
        this.mLowWarningThreshold = lowWarningThreshold;
    }
    // Thresholds are computed from the current alarm settings each time they are needed
    private void computeWarningThresholds() {
        float warningMargin = Defs.DEFAULT_SENSOR_ALARM_WARNING_THRESHOLD;
        if (mSensor != null) {
            float highAlarm = mSensor.getHighAlarm();
            float lowAlarm = mSensor.getLowAlarm();
            // ThermoWorks uses a fixed margin depending on unit; other brands scale with the alarm range
            if (Brand.getCurrent() == Brand.THERMOWORKS) {
                if (mUnit != Device.Unit.CELSIUS)
                    warningMargin = 2.777778F;
            } else {
                if (highAlarm != Sensor.NO_VALUE && lowAlarm != Sensor.NO_VALUE)
                    warningMargin = Math.max(Defs.DEFAULT_SENSOR_ALARM_WARNING_THRESHOLD, 0.2f * (highAlarm - lowAlarm));
                else
                    warningMargin = Defs.DEFAULT_SENSOR_ALARM_WARNING_THRESHOLD;
            }
            // Warning thresholds only apply where the corresponding alarm is set
            setHighWarningThreshold(highAlarm == Sensor.NO_VALUE ? Sensor.NO_VALUE : warningMargin);
            setLowWarningThreshold(lowAlarm != Sensor.NO_VALUE ? warningMargin : Sensor.NO_VALUE);
        }
    }

    @Override
    public String toString() {
        return "SensorInfo{" +
                "mDeviceAddress='" + mDeviceAddress + '\'' +
                ", mIndex=" + mIndex +
                ", mNickname='" + mNickname + '\'' +
                '}';
    }

    void setHighAlarm(float alertValue) {
        if (mSensor != null) {
            mSensor.setHighAlarm(alertValue);
            computeWarningThresholds();
        }
    }
    void setLowAlarm(float alertValue){
        if (mSensor != null) {
            mSensor.setLowAlarm(alertValue);
            computeWarningThresholds();
        }
    }

    boolean isOverdue() {
        boolean ret = false;
        if ( mDevice != null && mDevice.isConnected() ) {
            long nextAt = mDevice.getNextTransmission();
            long timeNow = System.currentTimeMillis();
            if ( nextAt > 0  &&  (nextAt + Defs.WIFI_TRANSMISSION_GRACE_PERIOD_MILLIS) < timeNow )
                ret = true;
        }
        return ret;
    }

    void persistHistory(Context context, String chartName) {
        mHistory.persistHistory(context, chartName);
    }

    enum AlertState {NORMAL, HIGH_BREACH, LOW_BREACH, WARNING, NONE, ERROR }

    /**
     * Class that manages a history of sensor events for a single sensor
     */
    private class History {
        private List<SensorEvent> mEvents = Collections.synchronizedList(
                new ArrayList<>(18000));  // Set to a sensible default size to avoid array re-allocation
        // We also keep start time at last save
        //  If this changes, the unsaved span is measured from the current first event
        private long mStartTimeAtLastSave = 0L;
        private int mSavedPointCountAtLastSave = 0;
        private long mTimeStampOfLastSavedReading = 0L;
        private SensorReading mLastReading = null;
        private SensorEvent mLastEvent = null;

        /**
         * Every new History, including one made by clearHistory() or by re-enabling history,
         * notifies SensorManager. The null check covers construction before the manager exists.
         */
        private History() {
            // Notify SensorManager that a new history has started
            if ( SensorManager.instance() != null )
            {
                SensorManager.instance().notifyHistoryCleared();
            }
        }

        void createSimulatedHistory(long numReadings, int intervalSeconds) {

            long intervalMillis = intervalSeconds * 1000L;
            long now = System.currentTimeMillis();
            long start = now - numReadings * intervalMillis;

            for (long t = start; t < now; t += intervalMillis) {
                mEvents.add( new SensorReading(t, 20.0F + (float) (Math.random() * 0.2), Sensor.NO_VALUE, Sensor.NO_VALUE) );
            }
        }

        private void addEvent(SensorEvent event) {
            mEvents.add(event);
            mLastEvent = event;
            if ( event instanceof SensorReading )
                mLastReading = (SensorReading) event;
        }

        private void saveReading( long timestamp, float filteredReading, float highAlarm, float lowAlarm )
        {
            // entry is added to the event list in two cases
            //  ... the first reading in the empty list, *or*
            //  ... when the value changes *OR* more than 100ms have elapsed
            //          since the most recent reading
            boolean shouldRecord = false;

            // A reading is stored when no reading is stored yet (the list may hold checkpoints
            // or simulated history), when the value differs from the last stored reading, or when
            // more than 100 ms have passed since it. Equal values within 100 ms are dropped.
            int numReadings = mEvents.size();

            if ( numReadings == 0 || mLastReading == null )
            {
                shouldRecord = true;
            } else
            if ( mLastReading != null &&
                    ( mLastReading.getValue() != filteredReading || (timestamp - mLastReading.getTimestampMillis()) > 100 ) )
            {
                shouldRecord = true;
            }

            if ( shouldRecord ) {
                // Notify if the unsaved data timespan crosses a threshold
                long unsavedTimeSpanBefore = getUnsavedTimeSpan();
                addEvent(new SensorReading(timestamp, filteredReading, highAlarm, lowAlarm));
                long unsavedTimespanAfter = getUnsavedTimeSpan();
                notifyIfThresholdCrossed(unsavedTimeSpanBefore, unsavedTimespanAfter);
            }
        }

        /**
         * This returns the live list; callers that iterate it must synchronize on it.
         */
        private List<SensorEvent> getEvents() {
            return mEvents;
        }

        /**
         * Copying a synchronized list is not atomic by itself, so the copy is made while holding
         * the list's lock.
         */
        private List<SensorEvent> getSnapshot() {
            List<SensorEvent> snapshot;
            synchronized (mEvents ) {
                snapshot = new ArrayList<>(mEvents);
            }
            return snapshot;
        }
        private void insertBreak(long timestamp) {
            if ( mEvents != null )
            {
                int size = mEvents.size();
                if ( size > 0 )
                {
                    // Only insert break if not already in "broken" state
                    if ( mLastReading != null && mLastReading.getValue() != Sensor.NO_VALUE )
                    {
                        // This moves the outer last-reading timestamp to 500 ms after the last
                        // real reading, so update() ignores sensor readings stamped at or before
                        // that point.
                        mLastReadingTimestamp = mLastReading.getTimestampMillis() + 500L;
                        addEvent(new SensorReading(mLastReadingTimestamp, Sensor.NO_VALUE, Sensor.NO_VALUE, Sensor.NO_VALUE));
                    }
                }
            }
        }
        private void insertCheckpoint(long timestamp) {
            if ( mEvents != null && isHistoryEnabled() )
            {
                mEvents.add( new CheckpointEvent(timestamp) );
            }
        }

        /**
         * The trackers are set only after the write and are left untouched when there are no
         * events.
         */
        private void persistHistory(Context context, String chartName) {
            Persist.persistSensorHistory(context, SensorInfo.this, chartName);

            // Set trackers for unsaved positions
            if ( mEvents != null && mEvents.size() > 0 ) {
                mStartTimeAtLastSave = mEvents.get(0).getTimestampMillis();
                mTimeStampOfLastSavedReading = mEvents.get(mEvents.size() - 1).getTimestampMillis();
                mSavedPointCountAtLastSave = mEvents.size();
            }
        }

        /**
         * Example: first event unchanged since the last save at 1,000, last saved at 5,000, newest
         * at 9,000 gives 4,000 ms. If the first event has changed, for instance after the history
         * was replaced, the whole span from first to last event counts as unsaved.
         */
        private long getUnsavedTimeSpan() {
            long start;
            long end;
            long ret = 0L;
            // We return value based on comparing saved values to most recent values
            if ( mEvents != null && mEvents.size() > 0 ) {
                start = mEvents.get(0).getTimestampMillis();
                end = mEvents.get(mEvents.size()-1).getTimestampMillis();
                // If the start differs from the one at last save, the whole span is unsaved,
                //  otherwise measure from the last saved position
                if (start != mStartTimeAtLastSave)
                    ret = end - start;
                else
                    ret = end - mTimeStampOfLastSavedReading;
            }
            return ret;
        }

        private void notifyIfThresholdCrossed(long timespanBefore, long timespanAfter) {
            // Example: with a 2 h threshold of 7,200,000 ms, going from 7,100,000 to 7,300,000
            // moves the count from 0 to 1 and reports 120 minutes. A jump across several intervals
            // reports once, with the new count.
            long thresholdMillis = 2 * 1000 * 3600;                             // 2 hours
            int oldIntervalCount = (int)(timespanBefore / thresholdMillis);
            int newIntervalCount = (int)(timespanAfter / thresholdMillis);
            if ( oldIntervalCount != newIntervalCount ) {
                // Convert the 2-hour interval count to minutes
                int quantisedMinutes = 60 * 2 * newIntervalCount;
                Analytics.getInstance().dataTimespanThresholdCrossed(quantisedMinutes);
                dataWarning(quantisedMinutes);
            }
        }
    }
}
