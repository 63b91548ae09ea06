/*
 * An immutable pair naming a sensor by its device address and index, made directly or copied from
 * a SensorInfo.
 */
package uk.co.galnorio.thermaq;

class SensorAddress {

    private final String mDeviceAddress;
    private final int mSensorIndex;

    public SensorAddress(String deviceAddress, int sensorIndex) {
        mDeviceAddress = deviceAddress;
        mSensorIndex = sensorIndex;
    }

    public String getDeviceAddress() {
        return mDeviceAddress;
    }

    public int getSensorIndex() {
        return mSensorIndex;
    }

    /**
     * Takes only the address and index, leaving out the rest of the SensorInfo.
     */
    static SensorAddress fromSensorInfo(SensorInfo sensorInfo) {
        return new SensorAddress(sensorInfo.getDeviceAddress(), sensorInfo.getIndex());
    }
}
