package uk.co.galnorio.thermalib;

/**
 * A simulated device (transport 128), created with ThermaLib.createDevice or addSimulators. Its
 * identity, battery level, availability and the way each sensor's readings move can be set.
 */
public interface SimulatedDevice extends Device {

    /**
     * How one sensor's readings move: they start at initialReading, then each measurement adds
     * readingStep plus a random amount within +/- randomVariation.
     */
    class SensorParameters {
        public float initialReading;
        public float readingStep;
        public float randomVariation;
    }

    void setManufacturerName(String manufacturerName);

    void setSerialNumber(String serialNumber);

    void setModelNumber(String modelNumber);

    void setProtocolVersion(String protocolVersion);

    void setHardwareRevision(String hardwareRevision);

    void setSoftwareRevision(String softwareRevision);

    void setFirmwareRevision(String firmwareRevision);

    void setDeviceName(String deviceName);

    void setDeviceAddress(String deviceAddress);

    void setMaxSensorCount(int count);

    void setBatteryLevel(int level);

    /**
     * An unavailable device is not reported by scans and cannot be connected.
     */
    boolean isAvailable();

    void setAvailable(boolean isAvailable);

    SensorParameters getSensorParameters(int sensorIndex);
}
