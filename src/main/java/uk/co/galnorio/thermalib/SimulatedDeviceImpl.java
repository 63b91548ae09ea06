/*
 * Simulates a two-sensor thermometer entirely in memory so the library can be used without
 * hardware. A static registry keeps every simulated device, and getOrCreate finds one by address
 * or adds a new one with a generated serial and address. requestConnection loads each sensor's
 * parameters and takes a first reading. It then starts two repeating tasks on a main-looper
 * Handler: one asks every sensor for a randomised reading each measurementInterval seconds, the
 * other reports the battery level. requestDisconnection removes both tasks, and most setters only
 * store values that the getters return.
 */
package uk.co.galnorio.thermalib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

class SimulatedDeviceImpl extends ManagedDevice implements SimulatedDevice {
    /**
     * One registry for the whole process, searched by getOrCreate and returned as-is by
     * getAllDevices.
     */
    private static List<SimulatedDeviceImpl> instances = new ArrayList<SimulatedDeviceImpl>();
    /**
     * Only incremented, so serial numbers run SIM00001, SIM00002 and so on in creation order.
     */
    private static int instanceCounter = 0;
    private String manufacturerName = "Sample Maker Co";
    private String serialNumber;
    private String modelNumber = "SIM-001";
    private String protocolVersion = "1.0";
    private String hardwareRevision = "1.0";
    private String softwareRevision = "1.0";
    private String firmwareRevision = "1.0";
    private String deviceName;
    private String deviceAddress;
    private int maxSensorCount = 2;
    private int batteryLevel = 100;
    /**
     * Stays at its starting value unless setRssi is called, since updateRssi does nothing.
     */
    private int rssi = -20;
    private String descriptionText;
    private boolean autoReport = true;
    /**
     * Shared by all sensors: whichever sensor read last sets it, and every sensor returns it as
     * its reading time.
     */
    private long lastReadingTime = 0;
    /**
     * Bound to the main looper, so both repeating tasks and every reading run on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private Device.Unit unit = Device.Unit.CELSIUS;
    /**
     * In seconds; 0 turns off the repeating readings, though a reading is still taken once on
     * connection.
     */
    private int measurementInterval = 1;
    private int autoOffInterval = 0;

    private Runnable sendReadingsTask = new Runnable() {
        @Override
        public void run() {
            Log.d("SimulatedDevice", "SENDING READINGS");
            sendReadings();
        }
    };
    /**
     * Gives every sensor one new value, then reposts itself, so readings continue until the
     * interval is 0 or the task is removed. The cast relies on createSensor building only
     * SimulatedSensor instances.
     */
    private void sendReadings() {
        for(Sensor s : getSensors()) {
            ((SimulatedSensor)s).simulateReading();
        }
        if(measurementInterval != 0) {
            scheduleSendReadings();
        }
    }

    private SensorParameters[] sensorParameters;

    /**
     * There are two parameter sets, so sensor indices must be 0 or 1. Each sensor reads this array
     * when it is constructed and again on each connection, where its readings restart.
     */
    private void initSensorParameters() {
        SensorParameters sp0 = new SensorParameters();
        sp0.randomVariation = 0.5f;
        sp0.initialReading = 20.0f;
        sp0.readingStep = 0.0f;

        SensorParameters sp1 = new SensorParameters();
        sp1.randomVariation = 1.5f;
        sp1.initialReading = 30.0f;
        sp1.readingStep = 0.0f;

        sensorParameters = new SensorParameters[] { sp0, sp1 };
    }

    /**
     * Reports the battery level every 10000 ms by reposting itself until stopBatteryReports
     * removes it.
     */
    private Runnable batteryReportTask = new Runnable() {
        @Override
        public void run() {
            reportBatteryLevel(batteryLevel, System.currentTimeMillis());
            if (handler != null) {
                handler.postDelayed(this, 10000);
            }
        }
    };


    SimulatedDeviceImpl(Context context, String devAddress, String serialNumber) {
        // Must match getTransportType().
        super(context, devAddress, ThermaLib.Transport.SIMULATED);
        this.deviceAddress = devAddress;
        this.serialNumber = serialNumber;
        initSensorParameters();
        // A new device starts visible to scans but not ready; readiness is set only once a
        // connection has produced readings.
        setReady(false);
        setConnectionState(Device.ConnectionState.AVAILABLE, System.currentTimeMillis());
    }

    /**
     * A null or unknown address always creates a new device with a generated address, so the
     * requested address is not kept. Example: the first creation gives serial "SIM00001" and
     * address "ADR:SIM00001", which later calls with that address will find.
     */
    static SimulatedDevice getOrCreate(Context context, String deviceAddress) {
        SimulatedDevice result = null;
        if(deviceAddress != null) {
            for (SimulatedDeviceImpl sd : instances) {
                if (sd.getDeviceAddress().equals(deviceAddress)) {
                    result = sd;
                    break;
                }
            }
        }
        if(result == null) {
            String serialNumber = String.format("SIM%05d", ++instanceCounter);
            deviceAddress = "ADR:" + serialNumber;
            result = new SimulatedDeviceImpl(context, deviceAddress, serialNumber);
            instances.add((SimulatedDeviceImpl) result);
        }
        return result;
    }

    /**
     * Returns the registry list itself, so the caller sees devices added later.
     */
    static List<SimulatedDeviceImpl> getAllDevices() {
        return instances;
    }

    @Override
    protected Sensor createSensor(int sensorIndex) {
        // The index also picks the sensor's parameter set from sensorParameters.
        return new SimulatedSensor(sensorIndex);
    }
    @Override
    public void setManufacturerName(String manufacturerName) {
        this.manufacturerName = manufacturerName;
    }
    @Override
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }
    @Override
    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }
    @Override
    public void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }
    @Override
    public void setHardwareRevision(String hardwareRevision) {
        this.hardwareRevision = hardwareRevision;
    }
    @Override
    public void setSoftwareRevision(String softwareRevision) {
        this.softwareRevision = softwareRevision;
    }
    @Override
    public void setFirmwareRevision(String firmwareRevision) {
        this.firmwareRevision = firmwareRevision;
    }
    @Override
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
    @Override
    public void setDeviceAddress(String deviceAddress) {
        // getOrCreate matches on getDeviceAddress, so after this change the device is found only
        // under the new address.
        this.deviceAddress = deviceAddress;
    }
    @Override
    public void setMaxSensorCount(int count) {
        maxSensorCount = count;
    }
    @Override
    public void setBatteryLevel(int level) {
        // Picked up by the next battery report, at most 10000 ms later while connected.
        batteryLevel = level;
    }
    @Override
    protected void setRssi(int rssi) {
        this.rssi = rssi;
    }
    @Override
    public int getTransportType() {
        return ThermaLib.Transport.SIMULATED;
    }
    @Override
    public String getManufacturerName() {
        return manufacturerName;
    }
    @Override
    public String getSerialNumber() {
        return serialNumber;
    }
    @Override
    public String getModelNumber() {
        return modelNumber;
    }
    @Override
    public String getProtocolVersion() {
        return protocolVersion;
    }
    @Override
    public String getHardwareRevision() {
        return hardwareRevision;
    }
    @Override
    public String getSoftwareRevision() {
        return softwareRevision;
    }
    @Override
    public String getFirmwareRevision() {
        return firmwareRevision;
    }
    @Override
    public String getDeviceName() {
        // Built from the serial number, e.g. "SIM00001 Simulated", until a name is set.
        return deviceName != null ? deviceName : serialNumber + " Simulated";
    }
    @Override
    public String getDeviceAddress() {
        return deviceAddress;
    }
    @Override
    public int getMaxSensorCount() {
        return maxSensorCount;
    }
    @Override
    public int getBatteryLevel() {
        return this.batteryLevel;
    }
    @Override
    public void updateRssi() {
        // Nothing to update
    }
    @Override
    public int getRssi() {
        return rssi;
    }
    @Override
    public Device.Unit getUnit() {
        return unit;
    }
    @Override
    public void setUnit(Device.Unit unit) {
        this.unit = unit;
    }
    @Override
    public int getMeasurementInterval() {
        return measurementInterval;
    }
    @Override
    public void setMeasurementInterval(int seconds) {
        // The pending task is removed first, so a reading due under the old interval does not
        // fire. Example: setting 5 posts the next reading 5000 ms from now, and setting 0 leaves
        // nothing posted.
        cancelSendReadings();
        measurementInterval = seconds;
        if(seconds != 0) {
            scheduleSendReadings();
        }
    }
    @Override
    public int getAutoOffInterval() {
        return autoOffInterval;
    }
    @Override
    public void setAutoOffInterval(int minutes) {
        autoOffInterval = minutes;
    }
    @Override
    public boolean isSensorEnabled(int index) {
        // An out-of-range index gives false rather than an exception.
        return isValidSensorIndex(index) ? getSensor(index).isEnabled() : false;
    }
    @Override
    public void sendCommand(int commandType, byte[] parameters) {
        // No commands to execute
    }
    @Override
    public void requestConnection() throws IllegalStateException, ThermaLibException {
        // Runs before any state change, so if it throws, the device keeps its earlier state.
        checkConnectionAllowed();
        setConnectionState(Device.ConnectionState.CONNECTED, System.currentTimeMillis());
        for(Sensor s : getSensors()) {
            ((SimulatedSensor)s).loadParameters();
        }
        // The first reading is taken at once. sendReadings posts the next one, and
        // scheduleNextReading then removes and reposts it, so one reading task is left pending.
        sendReadings();
        scheduleNextReading();
        startBatteryReports();
        // Ready is set last, after the sensors already hold fresh readings.
        setReady(true);
    }

    private void scheduleNextReading() {
        scheduleSendReadings();
    }

    private void startBatteryReports() {
        // post runs the first battery report right away; the task then repeats itself every 10000
        // ms.
        handler.post(batteryReportTask);
    }

    private void stopBatteryReports() {
        handler.removeCallbacks(batteryReportTask);
    }

    private void scheduleSendReadings() {
        // Removing first keeps at most one reading task queued. Example: an interval of 2 posts
        // the task with a 2000 ms delay.
        cancelSendReadings();
        if(measurementInterval != 0)
            handler.postDelayed(sendReadingsTask, measurementInterval * 1000);
    }

    @Override
    public void requestDisconnection() throws IllegalStateException {
        // Both repeating tasks are removed before the state becomes DISCONNECTED, so no reading or
        // battery report follows the disconnect.
        cancelSendReadings();
        stopBatteryReports();
        setReady(false);
        setConnectionState(Device.ConnectionState.DISCONNECTED, System.currentTimeMillis());
    }
    private void cancelSendReadings() {
        handler.removeCallbacks(sendReadingsTask);
    }
    @Override
    public String description() {
        return descriptionText;
    }
    @Override
    public void refresh() {
        // nothing to do here
    }
    @Override
    public void synchronizeSettings() {}
    @Override
    public boolean hasAsynchronousSettings() {
        return false;
    }

    private boolean isValidSensorIndex(int index) {
        return index >= 0 && index < getSensors().size();
    }

    @Override
    public boolean isAvailable() {
        // Any state other than UNAVAILABLE counts, including CONNECTED and DISCONNECTED.
        return getConnectionState() != Device.ConnectionState.UNAVAILABLE;
    }
    @Override
    public void setAvailable(boolean isAvailable) {
        // Passing true changes only an UNAVAILABLE device to AVAILABLE, so a connected device
        // keeps its state. Passing false always sets UNAVAILABLE.
        if(!isAvailable) {
            setConnectionState(Device.ConnectionState.UNAVAILABLE, System.currentTimeMillis());
        } else {
            if (getConnectionState() == Device.ConnectionState.UNAVAILABLE) {
                setConnectionState(Device.ConnectionState.AVAILABLE, System.currentTimeMillis());
            }
        }
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.SIMULATED;
    }

    @Override
    public SimulatedDevice.SensorParameters getSensorParameters(int sensorIndex) {
        // Returns the array element itself, which the sensor also holds. Changes to
        // randomVariation or readingStep apply from the next reading, and initialReading applies
        // from the next connection.
        return sensorParameters[sensorIndex];
    }

    /**
     * Per-sensor state of a simulated device. Each setter that changes state also marks the owning
     * device modified with the current time.
     */
    class SimulatedSensor extends AbstractSensor {
        private String name = "";
        private float trimValue = 0;
        private Device.DateStamp trimSetDate = new Device.DateStamp();
        /**
         * Replaced straight away by loadParameters in the constructor with the parameter set's
         * initialReading.
         */
        private float reading = 20.0f;
        private float highAlarm = NO_VALUE;
        private float lowAlarm = NO_VALUE;
        private boolean enabled = true;
        private Sensor.LimitTrimUnit limitTrimUnit = Sensor.LimitTrimUnit.LIMIT_TRIM_UNIT_DEG_CELSIUS;
        private int index;
        private Sensor.State state = Sensor.State.DISCONNECTED;
        private boolean fault = false;
        private SensorParameters parameters;

        SimulatedSensor(int sensorIndex) {
            this.index = sensorIndex;
            loadParameters();
        }

        private void loadParameters() {
            // Holds the device's own parameter object, so the sign flip of readingStep in
            // simulateReading is kept in the device's array.
            parameters = SimulatedDeviceImpl.this.sensorParameters[index];
            reading = parameters.initialReading;
        }

        @Override
        public Device getDevice() {
            return SimulatedDeviceImpl.this;
        }
        void setReading(float newReading) {
            this.reading = newReading;
            SimulatedDeviceImpl.this.markModified(System.currentTimeMillis());
        }
        @Override
        public String getName() {
            return name;
        }
        @Override
        public boolean setName(String name) {
            this.name = name;
            SimulatedDeviceImpl.this.markModified(System.currentTimeMillis());
            return true;
        }
        @Override
        public void setTrimValue(float value) {
            trimValue = value;
            SimulatedDeviceImpl.this.markModified(System.currentTimeMillis());
        }
        @Override
        public void setTrimSetDate(Device.DateStamp trimDate) {
            trimSetDate.copyFrom(trimDate);
            SimulatedDeviceImpl.this.markModified(System.currentTimeMillis());
        }
        @Override
        public float getReading() {
            return isEnabled() ? reading : NO_VALUE;
        }
        @Override
        public float getHighAlarm() {
            return highAlarm;
        }
        @Override
        public void setHighAlarm(float alarmTemperature) {
            highAlarm = alarmTemperature;
            SimulatedDeviceImpl.this.markModified(System.currentTimeMillis());
        }
        @Override
        public float getLowAlarm() {
            return lowAlarm;
        }
        @Override
        public void setLowAlarm(float alarmTemperature) {
            lowAlarm = alarmTemperature;
            SimulatedDeviceImpl.this.markModified(System.currentTimeMillis());
        }
        @Override
        public float getTrimValue() {
            return trimValue;
        }
        @Override
        public void getTrimSetDate(Device.DateStamp result) {
            result.copyFrom(trimSetDate);
        }
        @Override
        public Sensor.Type getType() {
            return Sensor.Type.INPUT_TYPE_SIMULATED;
        }
        @Override
        public int getIndex() {
            return index;
        }
        @Override
        public boolean isEnabled() {
            return enabled;
        }
        @Override
        public void setEnabled(boolean enable) {
            // The reading task is device-wide, so it runs on for the other sensor; a disabled
            // sensor reads -9999.
            if (enable && !enabled) {
                // scheduleNextReading removes any pending reading before posting, so re-enabling
                // never queues a second reading task.
                SimulatedDeviceImpl.this.scheduleNextReading();
            }
            enabled = enable;
            SimulatedDeviceImpl.this.markModified(System.currentTimeMillis());
        }
        @Override
        public Sensor.LimitTrimUnit getLimitTrimUnit() {
            return limitTrimUnit;
        }
        @Override
        public boolean isFault() {
            return fault;
        }

        @Override
        public long getReadingTimestamp() {
            return lastReadingTime;
        }

        /**
         * Adds the step and a uniform random offset in [-randomVariation, +randomVariation).
         * Example for sensor 0: variation 0.5, reading 20.0 and step 0 give a new reading in
         * [19.5, 20.5).
         */
        private void simulateReading() {
            float vari = parameters.randomVariation;
            float variation = (float) (Math.random() * 2 * vari) - vari;
            // Once the reading leaves the range -220 to 1400, the step changes sign so the drift
            // turns back. With the default step of 0 this has no effect.
            if (reading >= 1400 || reading <= -220) {
                parameters.readingStep = -parameters.readingStep;
            }
            float newReading = reading + parameters.readingStep + variation;
            setReading(newReading);
            lastReadingTime = System.currentTimeMillis();
        }
    }
}
