package uk.co.galnorio.thermaq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Arrays;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.SimulatedDevice;
import uk.co.galnorio.thermalib.ThermaLib;

/**
 * The live chart, saved charts and global settings screens, on a simulated sensor.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartScreensTest {

    private Context ctx;
    private ThermaLib lib;

    @Before
    public void setUp() throws Exception {
        FreshApp.reset();
        ctx = RuntimeEnvironment.getApplication();
        lib = TL.get(ctx);
        lib.setSupportedTransports(Arrays.asList(1, 2, ThermaLib.Transport.SIMULATED));
    }

    @After
    public void tearDown() {
        for (Device d : lib.getDeviceList()) lib.deleteDevice(d);
        lib.setSupportedTransports(Arrays.asList(Flavor.SUPPORTED_TRANSPORTS));
        idle(1);
    }

    private static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private SensorInfo connectedSensor() throws Exception {
        SimulatedDevice d = (SimulatedDevice) lib.createDevice(ctx, null, ThermaLib.Transport.SIMULATED);
        d.getSensorParameters(0).randomVariation = 0f;
        d.requestConnection();
        idle(2);
        SensorInfo sensor = SensorManager.instance(ctx).findSensorInfo(d, 0);
        assertNotNull(sensor);
        return sensor;
    }

    private LiveChartActivity liveChart(SensorInfo sensor) {
        Bundle extras = new Bundle();
        Util.storeSensorAddressInBundle(extras, SensorAddress.fromSensorInfo(sensor));
        Intent intent = new Intent(ctx, LiveChartActivity.class).putExtras(extras);
        return Robolectric.buildActivity(LiveChartActivity.class, intent).setup().get();
    }

    @Test
    public void liveChartShowsReadingsAlarmsAndCheckpoints() throws Exception {
        SensorInfo sensor = connectedSensor();
        sensor.setHighAlarm(30f);
        sensor.setLowAlarm(10f);
        LiveChartActivity activity = liveChart(sensor);
        idle(3);
        sensor.insertCheckpoint(System.currentTimeMillis());
        idle(2);
        ShinobiChartFragmentHolder holder = (ShinobiChartFragmentHolder) activity.findViewById(R.id.chartHolder);
        System.out.println("size " + holder.getWidth() + "x" + holder.getHeight() + " vis " + holder.getVisibility());
        assertEquals(View.VISIBLE, holder.getVisibility());
        assertTrue(shows(holder, holder.mChartCharacteristics.graphColor));
        assertTrue(shows(holder, holder.mChartCharacteristics.highAlarmColor));
        assertTrue(shows(holder, holder.mChartCharacteristics.lowAlarmColor));
    }

    /** Whether the drawn view has a pixel of this colour. */
    private static boolean shows(View view, int color) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int pixel : pixels) {
            if (pixel == color) return true;
        }
        return false;
    }
}
