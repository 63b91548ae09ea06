// STAND-IN: a Wi-Fi thermometer as the cloud service sees it (the real units can't be had here).
// It holds its settings, takes new ones at its next upload, and uploads a reading from each of its
// two sensors every transmission interval. Used by the stand-in CloudService only.
package uk.co.galnorio.cloudstub;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

public class WiFiUnit {

    final String serialNumber;
    final String pairingKey;
    String name;
    String manufacturer = "Galnorio ThermaQ";
    int batteryVoltage = 185;
    final byte[] firmware = {1, 0, 3, 7};
    final String[] sensorTypes = {"InternalThermistor", "ExternalThermistorConnector"};

    /** The unit's settings, under the parameter names of SetInstrumentSettings2. */
    final Map<String, String> settings = new LinkedHashMap<>();
    private Map<String, String> pendingSettings;

    final long recordingStartedAt;
    long settingsAppliedAt;
    long lastUpload;
    long readingsStored;
    final float[] readings = {20f, 25f};
    private final Random random;
    private boolean transmitting = true;

    public WiFiUnit(String serialNumber, String pairingKey, long now) {
        this.serialNumber = serialNumber;
        this.pairingKey = pairingKey;
        this.name = "ThermaQ WiFi " + serialNumber;
        this.random = new Random(serialNumber.hashCode());
        settings.put("Sensor2Disabled", "false");
        settings.put("DisplayUnitsIsF", "false");
        for (String alarm : new String[]{"Sensor1HighAlarmEnabled", "Sensor1LowAlarmEnabled",
                "Sensor2HighAlarmEnabled", "Sensor2LowAlarmEnabled", "AuditEnable"}) {
            settings.put(alarm, "false");
        }
        settings.put("RecordingIntervalInSeconds", "60");
        settings.put("TransmissionIntervalInSeconds", "60");
        for (String sensor : new String[]{"Sensor1", "Sensor2"}) {
            settings.put(sensor + "HighLimitType", "DegreesC");
            settings.put(sensor + "HighLimitValue", "100.0");
            settings.put(sensor + "LowLimitType", "DegreesC");
            settings.put(sensor + "LowLimitValue", "0.0");
            settings.put(sensor + "Name", sensor.replace("Sensor", "Sensor "));
            settings.put(sensor + "AlarmDelayInSeconds", "0");
        }
        recordingStartedAt = now;
        settingsAppliedAt = now;
        lastUpload = now;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /** The settings the unit runs with (taken from the service at an upload). */
    public String getSetting(String name) {
        return settings.get(name);
    }

    public float getReading(int sensor) {
        return readings[sensor];
    }

    /** A unit that stops transmitting (switched off, out of range) leaves its last upload in place. */
    public synchronized void setTransmitting(boolean transmitting) {
        if (transmitting && !this.transmitting) upload(CloudService.now());
        this.transmitting = transmitting;
    }

    int transmissionMillis() {
        return Integer.parseInt(settings.get("TransmissionIntervalInSeconds")) * 1000;
    }

    boolean isSensorEnabled(int sensor) {
        return sensor == 0 || !Boolean.parseBoolean(settings.get("Sensor2Disabled"));
    }

    /** Settings sent to the service wait there until the unit's next upload. */
    synchronized void queueSettings(Map<String, String> newSettings) {
        pendingSettings = newSettings;
    }

    /** Runs the uploads due by now: one per transmission interval (missed ones are skipped). */
    synchronized void advance(long now) {
        long period = transmissionMillis();
        if (transmitting && period > 0 && now - lastUpload >= period) {
            long due = (now - lastUpload) / period;
            readingsStored += due * period / (1000L * Math.max(1,
                    Integer.parseInt(settings.get("RecordingIntervalInSeconds"))));
            upload(lastUpload + due * period);
        }
    }

    private void upload(long time) {
        for (int i = 0; i < readings.length; i++) {
            readings[i] += (random.nextFloat() - 0.5f);
        }
        if (pendingSettings != null) {
            settings.putAll(pendingSettings);
            pendingSettings = null;
            settingsAppliedAt = time;
        }
        lastUpload = time;
    }
}
