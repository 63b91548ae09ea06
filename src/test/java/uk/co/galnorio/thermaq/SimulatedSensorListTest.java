/*
 * Checks that a connected simulated device's sensors reach SensorManager, and that sensor 0 with
 * no random variation records 20 °C as both its maximum and its minimum.
 */
package uk.co.galnorio.thermaq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

import uk.co.galnorio.thermalib.SimulatedDevice;
import uk.co.galnorio.thermalib.ThermaLib;

/**
 * A simulated device's readings reach the app's sensor list the way the app takes them: TL for
 * the library, SensorManager listening to its device events.
 */
@RunWith(RobolectricTestRunner.class)
public class SimulatedSensorListTest {

    @Test
    public void connectedSimulatorReadingsReachSensorList() throws Exception {
        FreshApp.reset();
        Context ctx = RuntimeEnvironment.getApplication();
        ThermaLib lib = TL.get(ctx);
        // Adds SIMULATED to the supported transports before a simulated device is created.
        lib.setSupportedTransports(Arrays.asList(ThermaLib.Transport.BLUETOOTH_LE, ThermaLib.Transport.WS_THERMACLOUD, ThermaLib.Transport.SIMULATED));
        // SensorManager is created before the device, so it is already listening when the device
        // connects.
        SensorManager sensors = SensorManager.instance(ctx);
        SimulatedDevice d = (SimulatedDevice) lib.createDevice(ctx, null, ThermaLib.Transport.SIMULATED);
        d.getSensorParameters(0).randomVariation = 0f;
        d.requestConnection();
        // Two seconds let the connection finish and the first readings arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        SensorInfo first = sensors.findSensorInfo(d, 0);
        assertNotNull(first);
        assertNotNull(sensors.findSensorInfo(d, 1));
        // With no variation, the maximum and minimum both equal the steady 20.
        assertEquals(20f, first.getMaxReading(), 0.001f);
        assertEquals(20f, first.getMinReading(), 0.001f);

        // Deletes the device, restores the flavor's transports, then runs any work still queued.
        lib.deleteDevice(d);
        lib.setSupportedTransports(Arrays.asList(Flavor.SUPPORTED_TRANSPORTS));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
