/*
 * Robolectric tests that drive DataPersistor through saving, listing, reading back and deleting
 * charts, devices and sensors. Each test gets the persistor from DataPersistor.instance on the
 * application context. Charts are made indirectly: a SensorInfo is given a simulated history and
 * then calls persistHistory, so the checks are on what the persistor reads back rather than on
 * what was passed in.
 */
package uk.co.galnorio.thermaq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.ThermaLib;

@RunWith(RobolectricTestRunner.class)
public class DataPersistorTest {

    /**
     * The Robolectric application, used both to create devices and to reach the persistor.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void chartSavedFromHistoryIsListedWithReadingsReadBackByIdAndDeleted() {
        Device device = TL.get(context).createDevice(context, "12345678", ThermaLib.Transport.WS_THERMACLOUD);
        SensorInfo sensorInfo = new SensorInfo(device.getSensor(0));
        sensorInfo.createSimulatedHistory(5, 30);
        // History index 4 is cast to SensorReading below, so that cast only holds if this
        // checkpoint lands after the five simulated readings.
        sensorInfo.insertCheckpoint(System.currentTimeMillis());
        sensorInfo.persistHistory(context, "Lunch");

        DataPersistor persistor = DataPersistor.instance(context);
        List<SavedChart> charts = persistor.getSavedCharts();
        assertEquals(1, charts.size());
        // Only the readings are kept, not the checkpoint.
        assertEquals(5, charts.get(0).getReadings().size());
        SensorReading last = (SensorReading) sensorInfo.getHistory().get(4);
        SavedSensorReading saved = charts.get(0).getReadings().get(4);
        assertEquals(last.getTimestampMillis(), saved.getTimestampMillis());
        assertEquals(last.getValue(), saved.getValue(), 0f);

        // A chart's save time is its id, used by getSavedChart and deleteSavedChart.
        long id = charts.get(0).getSavedAtMillis();
        SavedChart chart = persistor.getSavedChart(id);
        assertEquals("Lunch", chart.getName());
        // A chart's start time is the timestamp of the first history entry.
        assertEquals(sensorInfo.getHistory().get(0).getTimestampMillis(), chart.getStartMillis());

        // After deletion, both the lookup by id and the full list must show the chart gone.
        persistor.deleteSavedChart(id);
        assertNull(persistor.getSavedChart(id));
        assertTrue(persistor.getSavedCharts().isEmpty());
    }

    @Test
    public void deviceSavedTwiceIsStoredOnceAndForgottenDevicesAreRemoved() {
        Device first = TL.get(context).createDevice(context, "11223344", ThermaLib.Transport.WS_THERMACLOUD);
        Device second = TL.get(context).createDevice(context, "44332211", ThermaLib.Transport.WS_THERMACLOUD);
        DataPersistor persistor = DataPersistor.instance(context);
        persistor.saveDevice(first);
        // Saving the same device twice must not add a second entry: three saves give two stored
        // devices.
        persistor.saveDevice(first);
        persistor.saveDevice(second);
        assertEquals(2, persistor.getSavedDevices().size());
        // Stored devices are looked up by address, and the stored name must be the device's name.
        assertEquals(first.getDeviceName(), persistor.getSavedDevice(first.getDeviceAddress()).getName());

        for (Device device : Arrays.asList(first, second)) {
            persistor.deleteSavedDevice(device);
        }
        assertTrue(persistor.getSavedDevices().isEmpty());
    }

    @Test
    public void savedSensorListKeepsItsOrderAndLosesADeletedSensor() {
        SensorInfo a = new SensorInfo("A", 0);
        SensorInfo b = new SensorInfo("B", 1);
        SensorInfo c = new SensorInfo("A", 1);
        DataPersistor persistor = DataPersistor.instance(context);
        persistor.saveSensor(b);
        // Trace: b is saved alone, then the list b, c, a replaces it, then saving a again neither
        // duplicates nor moves it, and deleting c leaves b then a.
        persistor.saveSensorList(Arrays.asList(b, c, a));
        persistor.saveSensor(a);
        persistor.deleteSavedSensor(c);

        List<String> keys = new ArrayList<>();
        // The list is read through a fresh instance() call.
        for (SavedSensor savedSensor : DataPersistor.instance(context).getSavedSensorList()) {
            keys.add(savedSensor.getKey());
        }
        // Keys are formed from the name and the index, as in B with 1 giving B_s1.
        assertEquals(Arrays.asList("B_s1", "A_s0"), keys);
    }
}
