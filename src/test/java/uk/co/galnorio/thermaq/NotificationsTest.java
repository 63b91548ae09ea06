/*
 * Checks the notifications raised by alarms, battery, sensor faults, lost connections, memory
 * pressure and unsaved readings, and the keep-alive service's foreground notification. setUp
 * resets the singletons through FreshApp, connects the steady simulator and idles one second, so
 * both sensors are known before any test calls sensor(). Each test drives the device or the app,
 * idles the main looper so the queued work runs, then reads the result back from the shadow
 * NotificationManager by tag and id. Tags are the bare device address or, for a sensor, the
 * address, a colon and the index, as tag() builds them.
 */
package uk.co.galnorio.thermaq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.Arrays;

import uk.co.galnorio.blestub.Thermometer;
import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.SimulatedDevice;
import uk.co.galnorio.thermalib.ThermaLib;
import uk.co.galnorio.thermalib.ble.ShadowThermometerGatt;

/**
 * The alert manager's notifications and the keep-alive service's, raised by a connected simulated
 * device whose sensors read a steady 20 and 30 °C. The app starts after the singletons are reset,
 * so its alert manager is this test's.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NotificationsTest {
    private Application app;
    private SimulatedDevice device;
    /**
     * Shadow of this test's NotificationManager, where every notification the app posts is
     * recorded and can be looked up by tag and id.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        FreshApp.reset();
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
        device = FreshApp.steadySimulator(app);
        // The connection completes on the main looper, so the one-second idle that follows is what
        // lets SensorManager create the SensorInfo records the tests look up.
        device.requestConnection();
        idle(1);
    }

    @After
    public void tearDown() {
        // Deletes every device in the list, not just the simulator, because the Bluetooth test
        // creates a second one.
        for (Device d : TL.get(app).getDeviceList()) TL.get(app).deleteDevice(d);
        // Puts back the flavor's transports, which steadySimulator widened to include SIMULATED.
        TL.get(app).setSupportedTransports(Arrays.asList(Flavor.SUPPORTED_TRANSPORTS));
    }

    @Test
    public void alarmBreachesNotifyAndOpenTheirSensor() {
        // A high alarm at 15 is below the steady 20 °C reading and a low alarm at 40 is above the
        // 30 °C reading, so both sensors breach on the next reading.
        sensor(0).setHighAlarm(15f);
        sensor(1).setLowAlarm(40f);
        idle(1);
        // The high breach is posted under id 2 and the low breach under id 3, each tagged with its
        // own sensor.
        Notification high = notifications.getNotification(tag(0), 2);
        Notification low = notifications.getNotification(tag(1), 3);
        assertEquals(app.getString(R.string.thermaq_alarm), title(high));
        assertEquals(sensor(0).fullName(), text(high));
        // The big text is the sensor's full name, a newline, then the kind of breach; the plain
        // text holds only the name.
        assertEquals(sensor(0).fullName() + "\n" + app.getString(R.string.high_alarm_breach),
                high.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertTrue(low.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString()
                .endsWith(app.getString(R.string.low_alarm_breach)));

        Intent tap = shadowOf(low.contentIntent).getSavedIntents()[0];
        assertEquals(SensorListActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(tag(1), opened(low));
        // Posting the low alarm must not change the high alarm's pending intent, which still
        // carries sensor 0's address.
        assertEquals("the earlier alarm opens its own sensor", tag(0), opened(high));
    }

    /**
     * Reads the sensor address from the first saved intent of the content intent and formats it
     * like tag(), so the two can be compared directly.
     */
    private static String opened(Notification n) {
        SensorAddress address = Util.getSensorAddressFromIntent(shadowOf(n.contentIntent).getSavedIntents()[0]);
        return address.getDeviceAddress() + ":" + address.getSensorIndex();
    }

    @Test
    public void alarmSoundsTheToneChosenInSettings() {
        sensor(0).setHighAlarm(15f);
        idle(1);
        // Before any tone is chosen, the alarm uses the system's default alarm ringtone URI.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                notifications.getNotification(tag(0), 2).sound);

        GlobalSettingsActivity settings = Robolectric.buildActivity(GlobalSettingsActivity.class).setup().get();
        // Clicking the tone row starts the ringtone picker for a result; answering RESULT_OK with
        // a null picked URI is the picker's way of reporting that silence was chosen.
        settings.findViewById(R.id.alarmTone).performClick();
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, (Uri) null));
        // After one second the alarm notification is posted again, this time with no sound.
        idle(1);
        assertNull(notifications.getNotification(tag(0), 2).sound);
    }

    @Test
    public void lowBatteryNotifiesOnceUntilItRecovers() {
        // A level of 15% counts as low: id 5 under the bare device address carries the level in
        // its text.
        device.setBatteryLevel(15);
        idle(1);
        assertEquals(device.getDeviceName() + " : Battery Level 15%",
                text(notifications.getNotification(device.getDeviceAddress(), 5)));
        app.getSystemService(NotificationManager.class).cancelAll();      // the user clears it
        // Three more seconds at the same low level post nothing, so the notice is not repeated
        // while the level stays low.
        idle(3);
        assertEquals(0, notifications.size());
        // Recovering to 60% rearms the notice, so the fall to 20% posts exactly one new
        // notification.
        device.setBatteryLevel(60);
        idle(1);
        device.setBatteryLevel(20);
        idle(1);
        assertEquals(1, notifications.size());
    }

    @Test
    @Config(shadows = ShadowThermometerGatt.class)
    public void sensorFaultAndLostConnectionOfABluetoothUnitNotify() throws Exception {
        // ShadowThermometerGatt replaces the Bluetooth GATT calls, and putOnAir makes the unit
        // reachable at its address.
        ShadowThermometerGatt.enableBluetooth(app);
        Thermometer unit = new Thermometer("AA:BB:CC:00:10:01", "ThermaQ Blue", "TQ10001");
        ShadowThermometerGatt.putOnAir(unit);
        Device ble = TL.get(app).createDevice(app, unit.getAddress(), ThermaLib.Transport.BLUETOOTH_LE);
        ble.requestConnection();
        idle(0);
        // measure() sends the probe reading of -9999, and the app answers with id 1, tagged with
        // the address and probe index 0.
        unit.setProbeTemperature(0, -9999f);
        unit.measure();
        idle(0);
        Notification fault = notifications.getNotification(unit.getAddress() + ":0", 1);
        assertEquals(app.getString(R.string.thermaq_sensor_fault), title(fault));

        // Dropping the link posts id 4 under the bare address; its title ends in the unit's
        // TQ10001, and tapping it opens the device list.
        ShadowThermometerGatt.dropLink(unit);
        idle(0);
        Notification lost = notifications.getNotification(unit.getAddress(), 4);
        assertEquals(app.getString(R.string.lost_connection_with_device) + ": TQ10001", title(lost));
        assertEquals(app.getString(R.string.thermaq_check_bluetooth), text(lost));
        assertEquals(DeviceListActivity.class.getName(),
                shadowOf(lost.contentIntent).getSavedIntent().getComponent().getClassName());
        // Building the keep-alive notification must leave the lost-connection notification's
        // pending intent live.
        Robolectric.buildService(KeepAliveService.class).create();     // its notification, as rebuilt each minute
        assertFalse(shadowOf(lost.contentIntent).isCanceled());
    }

    @Test
    @Config(instrumentedPackages = "uk.co.galnorio")    // readings are stamped on the test's clock
    public void unsavedReadingsWarnOnLowMemoryAndAfterTwoHours() {
        // TRIM_MEMORY_UI_HIDDEN alone posts nothing; only TRIM_MEMORY_RUNNING_CRITICAL posts the
        // warning, with no tag and id 6.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertEquals(0, notifications.size());
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        Notification memory = notifications.getNotification(null, 6);
        assertEquals(app.getString(R.string.android_low_mem_warning), title(memory));
        assertEquals(SensorListActivity.class.getName(),
                shadowOf(memory.contentIntent).getSavedIntent().getComponent().getClassName());

        // With a 600 s interval, idling 2 × 3600 + 600 = 7800 s makes the unsaved-data notice,
        // tagged with the sensor's toString and id 6, report 120 minutes.
        device.setMeasurementInterval(600);
        idle(2 * 3600 + 600);
        Notification unsaved = notifications.getNotification(sensor(0).toString(), 6);
        assertEquals(String.format(app.getString(R.string.unsaved_data_fmt), sensor(0).fullName(), 120), text(unsaved));
        // The notice's first action opens the live chart, with this device's address in its
        // extras.
        PendingIntent liveChart = unsaved.actions[0].actionIntent;
        assertEquals(app.getString(R.string.go_to_live_graph), unsaved.actions[0].title.toString());
        Intent open = shadowOf(liveChart).getSavedIntent();
        assertEquals(LiveChartActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(device.getDeviceAddress(), Util.getSensorAddressFromBundle(open.getExtras()).getDeviceAddress());
    }

    @Test
    public void keepAliveNotificationCountsDevicesAndDisconnectsAll() {
        // Creating the service posts its foreground notification: one connected device, 0 minutes
        // of unsaved data, and a disconnect-all action.
        ServiceController<KeepAliveService> service = Robolectric.buildService(KeepAliveService.class).create();
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.one_device_connected) + ", app has 0 mins of unsaved data.", text(shown));
        assertEquals(app.getString(R.string.disconnect_all_devices), shown.actions[0].title.toString());

        // Replaying the action's saved intent as a start command is how the tap reaches the
        // service.
        Intent disconnectAll = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
        service.withIntent(disconnectAll).startCommand(0, 1);
        idle(0);
        // Afterwards the simulator is disconnected, the count reads 0 and the rebuilt notification
        // has no actions.
        assertEquals(Device.ConnectionState.DISCONNECTED, device.getConnectionState());
        shown = shadowOf(service.get()).getLastForegroundNotification();
        assertTrue(text(shown).startsWith(String.format(app.getString(R.string.n_devices_connected), 0)));
        assertNull(shown.actions);
    }

    private SensorInfo sensor(int index) {
        return SensorManager.instance(app).findSensorInfo(new SensorAddress(device.getDeviceAddress(), index));
    }

    /**
     * Builds a sensor's notification tag; for example, index 1 gives the device address followed
     * by ":1".
     */
    private String tag(int index) {
        return device.getDeviceAddress() + ":" + index;
    }

    /**
     * Notification.Builder stores the title and text in extras under EXTRA_TITLE and EXTRA_TEXT,
     * which is where they are read here.
     */
    private static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * Advances the main looper's clock by that many seconds and runs every task due within it;
     * idle(0) runs only what is due now.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
