/*
 * Runs the simulated transport under Robolectric and advances the paused main looper with idle, so
 * scan timeouts and reading intervals fire on demand. setUp adds the simulated transport and
 * registers a Recorder, which turns callbacks for the one device under test into short strings;
 * tests compare those lists and the device state. The create and connected helpers set
 * Recorder.device and idle, so start-up events are delivered first. ThermaLib.instance gives one
 * library for all tests, so tearDown deregisters, deletes every simulated device and narrows the
 * transports again.
 */
package uk.co.galnorio.thermalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The simulated transport (128) through ThermaLib as the app drives it, then the rules those jobs
 * rest on: the events and their order, battery warning levels, sensor enable.
 */
@RunWith(RobolectricTestRunner.class)
public class SimulatedTransportTest {

    private Context ctx;
    private ThermaLib lib;
    /**
     * JUnit makes a new test object for each test, so each test starts with an empty Recorder.
     */
    private final Recorder rec = new Recorder();
    /**
     * Token from registerCallbacks; tearDown needs it to deregister.
     */
    private Object handle;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        lib = ThermaLib.instance(ctx);
        lib.setSupportedTransports(Arrays.asList(ThermaLib.Transport.BLUETOOTH_LE, ThermaLib.Transport.WS_THERMACLOUD, ThermaLib.Transport.SIMULATED));
        handle = lib.registerCallbacks(rec, "SimulatedTransportTest");
    }

    @After
    public void tearDown() {
        lib.deregisterCallbacks(handle);
        for (Device d : lib.getDeviceList()) {
            if (d.getTransportType() == ThermaLib.Transport.SIMULATED) {
                lib.deleteDevice(d);
            }
        }
        lib.setSupportedTransports(Arrays.asList(ThermaLib.Transport.BLUETOOTH_LE, ThermaLib.Transport.WS_THERMACLOUD)); // the flavor's
    }

    // Jobs

    @Test
    public void createAddsSimulatedDeviceWithTwoSensors() {
        SimulatedDevice d = create();
        assertSame(d, lib.getDeviceWithAddressAndTransport(d.getDeviceAddress(), ThermaLib.Transport.SIMULATED));
        // Holds only because onNewDevice arrives after createDevice returns: create sets
        // rec.device only then, and idle(0) delivers the event.
        assertTrue(rec.events.contains("new"));
        assertEquals(Device.ConnectionState.AVAILABLE, d.getConnectionState());
        assertEquals(2, d.getSensors().size());
    }

    @Test
    public void scanReportsAvailableSimulatorsAndCompletesAtTimeout() {
        lib.addSimulators(2);
        List<SimulatedDeviceImpl> all = SimulatedDeviceImpl.getAllDevices();
        // Assumes the two devices just added are the last two in getAllDevices.
        SimulatedDevice shown = all.get(all.size() - 2), hidden = all.get(all.size() - 1);
        hidden.setAvailable(false);
        final List<Object> result = new ArrayList<>();
        assertTrue(lib.startScanForDevices(ThermaLib.Transport.SIMULATED, 4,
                (transport, scanResult, message, count) -> result.addAll(Arrays.asList(scanResult, count))));
        // Available simulators are added to the library while startScanForDevices runs, before any
        // idle; the unavailable one never is.
        assertSame(shown, lib.getDeviceWithAddress(shown.getDeviceAddress()));
        assertNull(lib.getDeviceWithAddress(hidden.getDeviceAddress()));
        // With a 4-second timeout, 3 seconds pass with no result, and the fourth second completes
        // the scan.
        idle(3);
        assertTrue(result.isEmpty());
        idle(1);
        // The count expected is the size of getAllDevices, with the unavailable simulator
        // included.
        assertEquals(Arrays.<Object>asList(ThermaLib.ScanResult.SUCCESS, all.size()), result);
    }

    @Test
    public void connectReadsBothSensorsFromTheirStartReadingEveryInterval() throws Exception {
        SimulatedDevice d = create();
        d.getSensors();
        // as the simulator screen edits them, after the sensors exist
        SimulatedDevice.SensorParameters p = d.getSensorParameters(0);
        p.initialReading = 100f;
        p.readingStep = 2f;
        p.randomVariation = 0f;
        d.requestConnection();
        idle(0);
        assertTrue(d.isConnected() && d.isReady());
        // The first reading on connect is already one step on: 100 + 2 = 102, and one interval
        // later it is 104.
        assertEquals(102f, d.getSensor(0).getReading(), 0.001f);
        // Sensor 1 keeps its unedited parameters, so only a range around 30 is checked.
        assertEquals(30f, d.getSensor(1).getReading(), 1.5f);
        assertEquals(Sensor.State.OK, d.getSensor(1).getState());
        rec.events.clear();
        idle(1);
        assertEquals(104f, d.getSensor(0).getReading(), 0.001f);
        // Each interval gives one update per sensor.
        assertEquals(Arrays.asList("upd", "upd"), rec.events);
    }

    @Test
    public void settingsChangeTakesEffect() throws Exception {
        SimulatedDevice d = connected();
        d.setMeasurementInterval(5);
        d.setUnit(Device.Unit.FAHRENHEIT);
        d.getSensor(0).setHighAlarm(-100f);
        idle(0);
        // The three changes made together are expected to give a single update between them.
        assertEquals(Collections.singletonList("upd"), rec.events);
        // 100 degrees Celsius in Fahrenheit: 100 times 9/5 plus 32 = 212.
        assertEquals(212f, d.inCurrentUnits(100f), 0.001f);
        assertTrue(d.getSensor(0).isHighAlarmBreached());
        // With the interval now 5 seconds, nothing comes at 4 seconds and two updates come at 5.
        idle(4);
        assertEquals(1, rec.events.size());
        idle(1);
        assertEquals(Arrays.asList("upd", "upd", "upd"), rec.events);
    }

    @Test
    public void disconnectStopsReadingsAndDeleteRemovesDevice() throws Exception {
        SimulatedDevice d = connected();
        d.requestDisconnection();
        // Twenty seconds with only the state change shows that readings have stopped.
        idle(20);
        assertEquals(Collections.singletonList("state DISCONNECTED"), rec.events);
        assertFalse(d.isReady());

        // Reconnected so that deletion is tried on a connected device.
        d.requestConnection();
        idle(0);
        rec.events.clear();
        assertTrue(lib.deleteDevice(d));
        idle(20);
        // No state-change event is expected, although the device ends DISCONNECTED.
        assertEquals(Collections.singletonList("del " + d.getDeviceAddress()), rec.events);
        assertEquals(Device.ConnectionState.DISCONNECTED, d.getConnectionState());
        assertNull(lib.getDeviceWithAddress(d.getDeviceAddress()));
        assertFalse(lib.getDeviceList().contains(d));
    }

    // Rules

    @Test
    public void connectEventsComeInOrderAndErrorsReachTheDisconnectionCallback() throws Exception {
        SimulatedDevice d = create();
        d.setAvailable(false);
        try {
            d.requestConnection();
            // This is not a ThermaLibException, so it escapes the catch and fails the test.
            throw new AssertionError("unavailable device connected");
        } catch (ThermaLibException expected) {
            assertFalse(d.isConnected());
        }
        d.setAvailable(true);
        // idle(0) and clear drop anything caused by making the device available again.
        idle(0);
        rec.events.clear();
        d.requestConnection();
        idle(0);
        // Nothing in this test sets the battery, so 100 is the level the created device starts
        // with.
        assertEquals(Arrays.asList("state CONNECTED", "upd", "upd", "ready", "bat 100"), rec.events);
        rec.events.clear();
        idle(10);
        // The battery level is reported again within ten seconds, not only on connect.
        assertTrue(rec.events.contains("bat 100"));

        rec.events.clear();
        ((ManagedDevice) d).reportError("Lost|gone");
        idle(0);
        // The error text, separator and all, reaches onUnexpectedDeviceDisconnection unchanged.
        assertEquals(Collections.singletonList("unexpected Lost|gone"), rec.events);
    }

    @Test
    public void batteryWarningLevelFollowsBatteryLevel() throws Exception {
        SimulatedDevice d = create();
        int[] levels = {0, 9, 10, 19, 20, 49, 50, 100};
        // Levels sit on either side of each boundary: below 10 is CRITICAL, 10 to 19 is LOW, 20 to
        // 49 is HALF, and 50 and up is FULL.
        Device.BatteryWarningLevel[] expected = {Device.BatteryWarningLevel.CRITICAL, Device.BatteryWarningLevel.CRITICAL,
                Device.BatteryWarningLevel.LOW, Device.BatteryWarningLevel.LOW, Device.BatteryWarningLevel.HALF,
                Device.BatteryWarningLevel.HALF, Device.BatteryWarningLevel.FULL, Device.BatteryWarningLevel.FULL};
        for (int i = 0; i < levels.length; i++) {
            d.setBatteryLevel(levels[i]);
            assertEquals("level " + levels[i], expected[i], d.getBatteryWarningLevel());
        }
        d.setBatteryLevel(15);
        d.requestConnection();
        idle(0);
        assertTrue(rec.events.contains("bat 15"));
        // A level of 15, in the LOW band, also shows as LOW_BATTERY on the connected sensor.
        assertEquals(Sensor.State.LOW_BATTERY, d.getSensor(0).getState());
    }

    @Test
    public void sensorEnableLeavesTheOtherSensorReading() throws Exception {
        SimulatedDevice d = create();
        d.getSensorParameters(0).readingStep = 1f;
        d.getSensorParameters(0).randomVariation = 0f;
        d.requestConnection();
        idle(0);
        Sensor s0 = d.getSensor(0), s1 = d.getSensor(1);

        s1.setEnabled(false);
        idle(1);
        assertEquals(Sensor.NO_VALUE, s1.getReading(), 0f);
        assertEquals(Sensor.State.DISABLED, s1.getState());
        // With step 1 and no variation, sensor 0 gains exactly 1 each interval: 22, then 23, then
        // 24.
        assertEquals(22f, s0.getReading(), 0.001f);

        // Enabling an already enabled sensor leaves its readings running.
        s0.setEnabled(true);
        idle(1);
        assertEquals(23f, s0.getReading(), 0.001f);

        s1.setEnabled(true);
        idle(1);
        assertEquals(24f, s0.getReading(), 0.001f);
        assertEquals(Sensor.State.OK, s1.getState());
    }

    @Test
    public void resetForgetsDevicesByAddressToo() {
        SimulatedDevice d = create();
        lib.reset();
        assertNull(lib.getDeviceWithAddress(d.getDeviceAddress()));
    }

    @Test
    public void closeReleasesTheWakeLock() {
        // Closing first makes instance build a fresh library, so the latest wake lock is the one
        // that library took.
        ThermaLib.close();
        lib = ThermaLib.instance(ctx);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        ThermaLib.close();
        assertFalse(lock.isHeld());
        // Gives tearDown a live library to use again.
        lib = ThermaLib.instance(ctx);
    }

    // Helpers

    private SimulatedDevice create() {
        // No address is passed; tests read back the address the device reports.
        SimulatedDevice d = (SimulatedDevice) lib.createDevice(ctx, null, ThermaLib.Transport.SIMULATED);
        rec.device = d;
        idle(0);
        return d;
    }

    private SimulatedDevice connected() throws ThermaLibException {
        SimulatedDevice d = create();
        d.requestConnection();
        idle(0);
        // The connection events are cleared, so tests see only what follows.
        rec.events.clear();
        return d;
    }

    private static void idle(int seconds) {
        // Runs the looper tasks due within that many seconds of Robolectric's clock; 0 runs only
        // those due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Records the events of one device, as the app's callbacks receive them. */
    private static class Recorder extends ThermaLib.ClientCallbacksBase {
        Device device;
        final List<String> events = new ArrayList<>();

        /**
         * Events of other devices, such as the simulators added in the scan test, are ignored.
         */
        private void add(Device d, String event) {
            if (d == device) {
                events.add(event);
            }
        }

        @Override
        public void onNewDevice(Device d, long ts) {
            add(d, "new");
        }

        @Override
        public void onDeviceDeleted(String address, int transport) {
            // Deletion gives only an address, so the device is matched by address; device is null
            // in tests that never call create.
            if (device != null && address.equals(device.getDeviceAddress())) {
                events.add("del " + address);
            }
        }

        @Override
        public void onDeviceConnectionStateChanged(Device d, Device.ConnectionState state, long ts) {
            add(d, "state " + state.name());
        }

        @Override
        public void onDeviceUpdated(Device d, long ts) {
            add(d, "upd");
        }

        @Override
        public void onDeviceReady(Device d, long ts) {
            add(d, "ready");
        }

        @Override
        public void onBatteryLevelReceived(Device d, int level, long ts) {
            add(d, "bat " + level);
        }

        @Override
        public void onUnexpectedDeviceDisconnection(Device d, String message, long ts) {
            add(d, "unexpected " + message);
        }
    }
}
