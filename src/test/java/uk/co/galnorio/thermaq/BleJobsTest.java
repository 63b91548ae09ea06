/*
 * Runs the app's Bluetooth LE flows end to end under Robolectric: scanning from the device list
 * screen, connecting and disconnecting rows, live readings, settings written to the unit, device
 * information, button presses, orderly shutdowns and link loss. Each test puts Thermometer units
 * on the air through ShadowThermometerGatt, then calls idle so that queued callbacks and library
 * timers fire on the main looper. It then checks the library's Device state, toasts, notifications
 * or views. The helpers look devices, sensors and list rows up by the unit's address. setUp runs
 * before each test so that Bluetooth is enabled and the app's shared state is rebuilt.
 */
package uk.co.galnorio.thermaq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.galnorio.blestub.Thermometer;
import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.ThermaLib;
import uk.co.galnorio.thermalib.ble.ShadowThermometerGatt;

/**
 * The Bluetooth LE jobs, through the app's screens and library, with thermometer stand-ins on the
 * air (ShadowThermometerGatt).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowThermometerGatt.class)
public class BleJobsTest {
    /**
     * The Robolectric application, shared by the helpers for permissions, system services and
     * library lookups.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The library reads the Bluetooth state only when it builds its scanner: build it
        // again with Bluetooth on.
        ShadowThermometerGatt.enableBluetooth(app);
        FreshApp.reset();
    }

    @Test
    public void scanRunsAfterLocationPermissionAndBluetoothAreGranted() {
        // The path from a cold start: Bluetooth is off and no location permission is held, so the
        // screen shows a permission dialog and then a Bluetooth dialog before it scans.
        Thermometer unit = new Thermometer("AA:BB:CC:00:00:01", "ThermaQ Blue", "B0001");
        ShadowThermometerGatt.putOnAir(unit);
        // The adapter is turned off before the activity is built, so the Bluetooth dialog follows
        // the permission step.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ShadowActivity screen = shadowOf(activity);

        clickPositive();    // location permission dialog: the fragment asks the system
        // The request recorded by the shadow supplies the request code and permission names that
        // the activity's result callback is handed back.
        ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        // The shadow application is also granted the permission, so any later permission check the
        // app makes passes, not only the result given to the callback.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED });

        clickPositive();    // Bluetooth dialog: the system is asked to turn it on
        Intent enable = screen.getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // The adapter is enabled before RESULT_OK is delivered, so the code that reacts to the
        // result finds Bluetooth on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        screen.receiveResult(enable, Activity.RESULT_OK, null);

        // The unit advertises only after both dialogs, so the scan started by the result is the
        // one that finds it.
        ShadowThermometerGatt.advertise(unit);
        // Five seconds lets the scan run to its timeout, which posts the completion toast; the
        // count of 1 is the single advertised unit.
        idle(5);
        assertEquals("Bluetooth Scan Complete: 1 devices found", ShadowToast.getTextOfLatestToast());
        // A found device is listed but not connected.
        assertEquals(Device.ConnectionState.DISCONNECTED, device(unit).getConnectionState());
    }

    @Test
    public void scanWithBluetoothOffCompletesSoTheNextScanRuns() {
        // Each completion result is collected in order of arrival, so the assertions also check
        // ordering.
        final List<ThermaLib.ScanResult> results = new ArrayList<>();
        ThermaLib.ScanCompletionHandler handler = (transport, result, message, count) -> results.add(result);
        // The first scan starts with the adapter off and is expected to complete with a failure
        // rather than stay marked as running, which would stop the second scan from starting.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // The 4 is the scan length in seconds that the comment below relies on.
        TL.get(app).startScanForDevices(ThermaLib.Transport.BLUETOOTH_LE, 4, handler);
        idle(1);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TL.get(app).startScanForDevices(ThermaLib.Transport.BLUETOOTH_LE, 4, handler);
        idle(3);    // the first scan's timeout would be due now: the second runs its own 4 s
        // At 1 + 3 = 4 s only the failure has arrived, because the second scan started at 1 s and
        // is not due until 5 s.
        assertEquals(Arrays.asList(ThermaLib.ScanResult.FAILURE_UNSPECIFIED), results);
        // One more second reaches 5 s, the second scan's timeout, which adds SUCCESS after the
        // failure.
        idle(1);
        assertEquals(Arrays.asList(ThermaLib.ScanResult.FAILURE_UNSPECIFIED, ThermaLib.ScanResult.SUCCESS), results);
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void devicesConnectAndDisconnectFromTheListUpToFour() {
        // Coarse location is granted up front, so no permission dialog interrupts the scan.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Thermometer[] units = new Thermometer[5];
        for (int i = 0; i < units.length; i++) {
            // Each unit gets a distinct address ending in 0 to 4, so row() and device() can tell
            // the units apart.
            units[i] = new Thermometer("AA:BB:CC:00:01:0" + i, "ThermaQ Blue " + i, "B010" + i);
            ShadowThermometerGatt.putOnAir(units[i]);
        }
        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        for (Thermometer unit : units) {
            ShadowThermometerGatt.advertise(unit);
        }
        idle(5);
        // The first four units connect one at a time, with a second each for the connection to
        // complete.
        for (int i = 0; i < 4; i++) {
            row(activity, units[i]).mConnectButton.performClick();
            idle(1);
            assertEquals(Device.ConnectionState.CONNECTED, device(units[i]).getConnectionState());
        }
        // With four units connected, the fifth row's button shows DISALLOWED. Clicking it must
        // leave the device disconnected, which is checked without idling because no connection
        // should have begun.
        assertEquals(ConnectButton.State.DISALLOWED, row(activity, units[4]).mConnectButton.getButtonState());
        row(activity, units[4]).mConnectButton.performClick();
        assertEquals(Device.ConnectionState.DISCONNECTED, device(units[4]).getConnectionState());

        // Disconnecting one unit frees a slot, so the fifth row's button returns to DISCONNECTED.
        row(activity, units[0]).mConnectButton.performClick();
        idle(1);
        assertEquals(Device.ConnectionState.DISCONNECTED, device(units[0]).getConnectionState());
        assertEquals(ConnectButton.State.DISCONNECTED, row(activity, units[4]).mConnectButton.getButtonState());
    }

    @Test
    public void readingsShowInTheSensorListAndPager() throws Exception {
        Thermometer unit = connect("AA:BB:CC:00:02:01");
        // Probe 0 gets a value and measure() pushes it out as a reading; idle(0) then runs the
        // resulting callbacks before the list screen is built.
        unit.setProbeTemperature(0, 23.4f);
        unit.measure();
        idle(0);
        SensorListActivity list = Robolectric.buildActivity(SensorListActivity.class).setup().get();
        idle(1);
        assertTrue(FreshApp.texts(list.getWindow().getDecorView(), R.id.readingValue).contains("23.4"));

        // Clicking sensor 0 starts the pager; the intent captured from the list is used to build
        // the pager activity.
        list.sensorItemWasClicked(sensorInfo(unit, 0), false);
        Activity pager = Robolectric.buildActivity(SensorPagerActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // No measure() follows here, so the five seconds of idling must bring the new value to the
        // pager on its own.
        unit.setProbeTemperature(0, 24.1f);
        idle(5);
        assertTrue(FreshApp.texts(pager.getWindow().getDecorView(), R.id.readingValue).contains("24.1"));
    }

    @Test
    public void settingsAreWrittenToTheUnit() throws Exception {
        Thermometer unit = connect("AA:BB:CC:00:03:01");
        SensorPagerActivity pager = Robolectric.buildActivity(SensorPagerActivity.class, sensorIntent(unit, 0)).setup().get();
        idle(0);
        // Each control below changes a single setting; the idle(1) after them gives the writes
        // time to reach the unit.
        pager.findViewById(R.id.unitsFahrenheit).performClick();
        MultipleChoiceInteger intervals = (MultipleChoiceInteger) pager.findViewById(R.id.measurementIntervalChooser);
        // The interval chooser's last option is the one later checked as 60 on the unit.
        intervals.getChildAt(intervals.getChildCount() - 1).performClick();
        ((CompoundButton) pager.findViewById(R.id.sensor2Switch)).setChecked(false);
        SensorInfo sensor = sensorInfo(unit, 0);
        // The alarms are set through SensorInfo rather than through the views.
        sensor.setHighAlarm(80f);
        sensor.setLowAlarm(5f);
        View advanced = advancedSettings(pager);
        // The autoOff6 choice is checked as 360 on the unit.
        advanced.findViewById(R.id.autoOff6).performClick();
        idle(1);

        assertTrue(unit.isFahrenheit());
        assertEquals(60, unit.getMeasurementInterval());
        assertFalse(unit.isSensor2Enabled());
        assertEquals(80f, unit.getHighAlarm(0), 0f);
        assertEquals(5f, unit.getLowAlarm(0), 0f);
        assertEquals(360, unit.getAutoOff());
    }

    @Test
    public void advancedSettingsShowDeviceInformationAndBattery() throws Exception {
        Thermometer unit = connect("AA:BB:CC:00:04:01");
        SensorPagerActivity pager = Robolectric.buildActivity(SensorPagerActivity.class, sensorIntent(unit, 0)).setup().get();
        idle(0);
        View advanced = advancedSettings(pager);
        // The serial number is the one that connect() gives the unit.
        assertEquals("TQ12345", ((SettingsTextItem) advanced.findViewById(R.id.serialNumber)).getText());
        assertEquals("TQ-BLE-2", ((SettingsTextItem) advanced.findViewById(R.id.model)).getText());
        assertEquals("1.4.2", ((SettingsTextItem) advanced.findViewById(R.id.firmwareRevision)).getText());
        assertEquals("90%", ((SettingsTextItem) advanced.findViewById(R.id.batteryLevel)).getText());
        // The battery change must show up in the dialog that is already open, after only idle(0).
        unit.setBatteryLevel(55);
        idle(0);
        assertEquals("55%", ((SettingsTextItem) advanced.findViewById(R.id.batteryLevel)).getText());
    }

    @Test
    public void buttonPressPutsACheckpointIntoHistory() throws Exception {
        Thermometer unit = connect("AA:BB:CC:00:05:01");
        // The press must raise a toast that names the device and must add a CHECKPOINT as the
        // sensor's newest history event.
        unit.pressButton();
        idle(0);
        assertEquals("ThermaQ Blue : Button pressed", ShadowToast.getTextOfLatestToast());
        List<SensorEvent> history = sensorInfo(unit, 0).getHistory();
        assertEquals(SensorEvent.Type.CHECKPOINT, history.get(history.size() - 1).getType());
    }

    @Test
    public void shutdownIsReportedAndIsNoLostConnection() throws Exception {
        Thermometer unit = connect("AA:BB:CC:00:06:01");
        // An orderly shutdown is reported by a toast and disconnects the device without posting a
        // notification; compare the link-loss test below, where one notification is expected.
        unit.shutDown();
        idle(0);
        assertEquals("ThermaQ Blue : Shutting down", ShadowToast.getTextOfLatestToast());
        assertEquals(Device.ConnectionState.DISCONNECTED, device(unit).getConnectionState());
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void linkLossIsAnUnexpectedDisconnection() throws Exception {
        Thermometer unit = connect("AA:BB:CC:00:07:01");
        // Dropping the link is the unexpected case, which leaves exactly one notification posted.
        ShadowThermometerGatt.dropLink(unit);
        idle(0);
        assertEquals(Device.ConnectionState.DISCONNECTED, device(unit).getConnectionState());
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    /** A unit on the air, made and connected as the app does for a saved device. */
    private Thermometer connect(String address) throws Exception {
        Thermometer unit = new Thermometer(address, "ThermaQ Blue", "TQ12345");
        ShadowThermometerGatt.putOnAir(unit);
        // SensorManager is instantiated before the device is created and connected; sensorInfo()
        // later finds the unit's sensors through it.
        SensorManager.instance(app);
        Device device = TL.get(app).createDevice(app, address, ThermaLib.Transport.BLUETOOTH_LE);
        device.requestConnection();
        idle(0);
        // Asserting isReady makes each caller start from a fully connected device, not one still
        // connecting.
        assertTrue(device.isReady());
        return unit;
    }

    /**
     * Builds the intent the pager reads its sensor from, encoding the address with the same Util
     * call the app uses.
     */
    private Intent sensorIntent(Thermometer unit, int index) {
        Bundle sensor = new Bundle();
        Util.storeSensorAddressInBundle(sensor, new SensorAddress(unit.getAddress(), index));
        return new Intent(app, SensorPagerActivity.class).putExtras(sensor);
    }

    private SensorInfo sensorInfo(Thermometer unit, int index) {
        return SensorManager.instance(app).findSensorInfo(new SensorAddress(unit.getAddress(), index));
    }

    /**
     * Opens the advanced settings dialog and idles so the fragment transaction commits; the dialog
     * fragment is found by its "dialog" tag. Calling this twice clicks the button twice.
     */
    private static View advancedSettings(SensorPagerActivity pager) {
        pager.findViewById(R.id.showAdvanced).performClick();
        idle(0);
        return pager.getSupportFragmentManager().findFragmentByTag("dialog").getView();
    }

    /**
     * Searches only rows that are laid out, matching on the device address, and fails the test
     * with an AssertionError when the unit's row is not on screen.
     */
    private static DeviceListFragment.DeviceRecyclerViewAdapter.ViewHolder row(DeviceListActivity activity, Thermometer unit) {
        RecyclerView list = (RecyclerView) activity.getCurrentFragment().getView().findViewById(R.id.deviceRecyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            DeviceListFragment.DeviceRecyclerViewAdapter.ViewHolder row =
                    (DeviceListFragment.DeviceRecyclerViewAdapter.ViewHolder) list.getChildViewHolder(list.getChildAt(i));
            if (row.mDevice.getDeviceAddress().equals(unit.getAddress())) {
                return row;
            }
        }
        throw new AssertionError("no row for " + unit.getAddress());
    }

    /**
     * Fails the test if the library holds no device with the unit's address.
     */
    private Device device(Thermometer unit) {
        Device device = TL.get(app).getDeviceWithAddress(unit.getAddress());
        assertNotNull(device);
        return device;
    }

    /**
     * Presses the positive button of the most recent dialog, then runs whatever that click posted
     * to the main looper.
     */
    private static void clickPositive() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    /**
     * Advances the main looper's clock by the given number of seconds, running every task that
     * falls due; idle(0) runs only tasks that are already due.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
