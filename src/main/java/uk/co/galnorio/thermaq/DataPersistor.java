/*
 * Abstract storage for devices, sensors and saved charts, whose factory always returns the Realm
 * implementation.
 */
package uk.co.galnorio.thermaq;

import android.content.Context;

import java.util.List;

import uk.co.galnorio.thermalib.Device;

abstract class DataPersistor {

    /**
     * Each call builds a new RealmDataPersistor and initialises it with the given context before
     * returning it, so instances are not shared between callers.
     */
    static DataPersistor instance(Context context) {
        DataPersistor dp = new RealmDataPersistor();
        dp.initialise(context);
        return dp;
    }

    protected abstract void initialise(Context context);

    abstract void close();

    abstract void saveDevice(Device device);
    abstract void deleteSavedDevice(Device device);

    abstract void saveSensorList(List<SensorInfo> sensorInfoList);

    abstract void saveSensor(SensorInfo sensorInfo);
    abstract void deleteSavedSensor(SensorInfo sensorInfo);

    abstract void saveSensorChart(SensorInfo sensorInfo, String name);
    abstract void deleteSavedChart(long savedChartId);

    abstract SavedDevice getSavedDevice(String serialNumber);
    abstract List<SavedDevice> getSavedDevices();

    abstract List<SavedSensor> getSavedSensorList();
    abstract SavedChart getSavedChart(long savedChartId);
    abstract List<SavedChart> getSavedCharts();
}
