/*
 * Runs the Wi-Fi flows end to end against a local CloudService: scanning from the device list's
 * Wi-Fi tab, storing and resetting the key, pairing through two screens, connecting and reading,
 * sending settings and receiving them back, forgetting a unit, and failed scans. setUp starts the
 * service with a single serial:key pair, points the library at it through the
 * thermalib.cloud.endpoint property, and then restarts the library. Tests work through activities
 * built by open(), which records them so tearDown can destroy them, disconnect every device and
 * stop the service. idle() advances the shared clock and drains the worker loopers, so each round
 * trip to the service finishes before the next check.
 */
package uk.co.galnorio.thermaq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import uk.co.galnorio.cloudstub.CloudService;
import uk.co.galnorio.cloudstub.WiFiUnit;
import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.DeviceType;
import uk.co.galnorio.thermalib.ThermaLib;

/**
 * The Wi-Fi jobs through the app's screens and library, against the cloud service stand-in on
 * 127.0.0.1. The app and the stand-in read Robolectric's clock (instrumentedPackages), so units
 * upload, polls run and transmissions fall late as the test advances it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "uk.co.galnorio")
public class WiFiJobsTest {
    /**
     * The single unit the service is given: its serial number and its pairing key.
     */
    private static final String SERIAL = "12345678", KEY = "1A2B3C5E";
    private Application app;
    private CloudService cloud;
    /**
     * Every activity built by open(), so that tearDown can take each one through pause, stop and
     * destroy.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());  // units stamp real dates
        cloud = new CloudService(0, SERIAL + ":" + KEY);
        // The property is set before restartLibrary, so the new library instances are created
        // after the endpoint is known.
        System.setProperty("thermalib.cloud.endpoint", cloud.getEndpoint());
        restartLibrary();
        prefs().edit().putInt("lcnxtrx", 2).commit();   // the device list opens on its Wi-Fi tab
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : opened) {
            screen.pause().stop().destroy();    // its callbacks go: the broadcast manager outlives the test
        }
        // Devices are disconnected before the service stops.
        for (Device device : TL.get(app).getDeviceList()) {
            device.requestDisconnection();
        }
        cloud.stop();
    }

    @Test
    public void wiFiTabMakesAndStoresANewKeyThenChecksTheStoredOne() throws Exception {
        scanFromWiFiTab();
        // The first scan creates a key and stores it under "spapk"; the scan then completes with
        // no units found.
        String key = prefs().getString("spapk", null);
        assertNotNull(key);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Scan Complete: 0 devices found"));

        // After a restart the library has only the stored key; the second scan reuses it unchanged
        // and still completes.
        restartLibrary();
        ShadowToast.reset();
        scanFromWiFiTab();
        assertEquals(key, prefs().getString("spapk", null));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Scan Complete: 0 devices found"));
    }

    @Test
    public void refusedKeyLeadsToTheResetKeyDialog() throws Exception {
        // A random pair of UUIDs, Base64-encoded without line wraps, that the service does not
        // know.
        String refused = Base64.encodeToString((UUID.randomUUID() + ":" + UUID.randomUUID()).getBytes(), Base64.NO_WRAP);
        prefs().edit().putString("spapk", refused).commit();
        scanFromWiFiTab();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("WiFi service connection failed"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The dialog's negative button replaces the refused key with a new one, after which
        // service 2 connects.
        idle(0);
        assertNotNull(prefs().getString("spapk", null));
        assertNotEquals(refused, prefs().getString("spapk", null));
        assertTrue(TL.get(app).isServiceConnected(2));
    }

    @Test
    public void pairingWizardPairsWithSerialAndKeyPages() throws Exception {
        connectService();
        InstructionActivity wizard = open(InstructionActivity.class, null);
        // Four clicks on Next pass the instruction pages and reach the serial page.
        for (int page = 0; page < 4; page++) {
            wizard.findViewById(R.id.nextButton).performClick();
        }
        View pager = wizard.findViewById(R.id.viewpager);
        TextView serial = (TextView) pager.findViewWithTag("SerialPage").findViewById(R.id.serialEdit);
        // Seven digits are refused, and the wizard shows the invalid-serial dialog.
        serial.setText("1234567");
        wizard.findViewById(R.id.nextButton).performClick();
        assertEquals(wizard.getString(R.string.invalid_serial_number), dialogMessage());
        // The serial typed with a leading "d" and the eight digits is accepted.
        serial.setText("d" + SERIAL);
        wizard.findViewById(R.id.nextButton).performClick();
        TextView key = (TextView) pager.findViewWithTag("KeyPage").findViewById(R.id.keyEdit);
        // Case is ignored as well, so "1a2b3cSe" matches "1A2B3C5E".
        key.setText("1a2b3cSe");    // look-alike letters are read as digits
        wizard.findViewById(R.id.nextButton).performClick();
        idle(0);
        assertTrue(ShadowToast.showedToast("successfully paired device"));
        // A successful pairing finishes the wizard and leaves the unit both paired and connected.
        assertTrue(wizard.isFinishing());
        assertTrue(cloud.isPaired(SERIAL));
        assertEquals(Device.ConnectionState.CONNECTED, TL.get(app).getDeviceWithAddress(SERIAL).getConnectionState());
    }

    @Test
    public void wiFiDeviceAddScreenPairsAndRefusesAWrongKey() throws Exception {
        connectService();
        Activity screen = open(WiFiDeviceAddActivity.class, null);
        ((TextView) screen.findViewById(R.id.serialNumber)).setText("D" + SERIAL);
        ((TextView) screen.findViewById(R.id.pairingKey)).setText("1A2B3C4F");
        // "1A2B3C4F" differs from KEY, so pairing fails with a dialog and the screen stays open.
        screen.findViewById(R.id.wifiPairButton).performClick();
        idle(0);
        assertEquals("Device pairing failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(cloud.isPaired(SERIAL));
        assertFalse(screen.isFinishing());

        ((TextView) screen.findViewById(R.id.pairingKey)).setText(KEY.toLowerCase());
        // The correct key in lower case pairs the unit and finishes the screen.
        screen.findViewById(R.id.wifiPairButton).performClick();
        idle(0);
        assertTrue(cloud.isPaired(SERIAL));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void scanListsPairedUnitsAndConnectingBringsReadingsThatFallLate() throws Exception {
        scanFromWiFiTab();
        // Pairs through the library with the key stored by the first scan.
        pair(TL.get(app).createDevice(app, SERIAL, ThermaLib.Transport.WS_THERMACLOUD));
        restartLibrary();     // the app starts again, with only its stored key

        DeviceListActivity list = scanFromWiFiTab();
        // The row's connect button connects the unit through the service.
        row(list, SERIAL).mConnectButton.performClick();
        idle(0);
        assertEquals(Device.ConnectionState.CONNECTED, TL.get(app).getDeviceWithAddress(SERIAL).getConnectionState());
        WiFiUnit unit = cloud.getUnit(SERIAL);
        // One minute lets the unit upload a reading and the library poll it, so the sensor list
        // has a value to show.
        idle(60);
        Activity sensors = open(SensorListActivity.class, null);
        idle(0);
        // The list shows the reading with one decimal place, as "%.1f" formats it.
        assertTrue(FreshApp.texts(sensors.getWindow().getDecorView(), R.id.readingValue).contains(String.format("%.1f", unit.getReading(0))));

        Activity pager = open(SensorPagerActivity.class, sensorIntent(SERIAL, 0));
        idle(10);
        View warning = pager.findViewById(R.id.buttonOverdueWarning);
        assertEquals(View.INVISIBLE, warning.getVisibility());
        unit.setTransmitting(false);
        // The loop runs for s = 0, 10, …, 120, which is 13 steps of 10 s (130 s in all) without a
        // transmission; by then the overdue warning is visible.
        for (int s = 0; s < 130; s += 10) {
            idle(10);
        }
        assertEquals(View.VISIBLE, warning.getVisibility());
    }

    @Test
    public void settingsChangeIsSentAndComesBackAsRemoteUpdate() throws Exception {
        connectService();
        Device device = TL.get(app).createDevice(app, SERIAL, ThermaLib.Transport.WS_THERMACLOUD);
        pair(device);
        device.requestConnection();
        idle(0);
        SensorPagerActivity pager = open(SensorPagerActivity.class, sensorIntent(SERIAL, 0));
        idle(0);
        // The drawer's title is the serial number, a space, then the device type.
        assertEquals(SERIAL + " " + DeviceType.WIFI_Q, ((TextView) pager.findViewById(R.id.drawer_view).findViewById(R.id.deviceName)).getText().toString());
        ShadowToast.reset();
        pager.findViewById(R.id.unitsFahrenheit).performClick();
        device.getSensor(1).setEnabled(false);      // as the sensor-2 switch does; its reading then stops
        idle(0);
        WiFiUnit unit = cloud.getUnit(SERIAL);
        assertEquals("false", unit.getSetting("DisplayUnitsIsF"));     // until the unit's next upload
        String updated = app.getString(R.string.remote_settings_were_updated);
        // Waits in 2 s steps, up to 50 steps (100 s), until the remote-update toast appears; by
        // then the unit holds both changed settings.
        for (int s = 0; s < 100 && !ShadowToast.showedToast(updated); s += 2) {
            idle(2);
        }
        assertEquals("true", unit.getSetting("DisplayUnitsIsF"));
        assertEquals("true", unit.getSetting("Sensor2Disabled"));
        assertTrue(ShadowToast.showedToast(updated));
        // Sensor 2 stays disabled after the update comes back from the unit.
        assertFalse(device.isSensorEnabled(1));
    }

    @Test
    public void forgettingAUnitUnpairsItOnTheService() throws Exception {
        connectService();
        pair(TL.get(app).createDevice(app, SERIAL, ThermaLib.Transport.WS_THERMACLOUD));
        DeviceListActivity list = scanFromWiFiTab();
        // The swipe is made by reflection: the RecyclerView's first item decoration is the
        // ItemTouchHelper, and its callback's onSwiped is called for the unit's row as a left
        // swipe.
        RecyclerView rows = (RecyclerView) list.getCurrentFragment().getView().findViewById(R.id.deviceRecyclerView);
        Field decorations = RecyclerView.class.getDeclaredField("mItemDecorations");
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        decorations.setAccessible(true);
        callback.setAccessible(true);
        Object swiper = ((List<?>) decorations.get(rows)).get(0);    // the row swipe handler
        ((ItemTouchHelper.Callback) callback.get(swiper)).onSwiped(row(list, SERIAL), ItemTouchHelper.LEFT);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog unpairs the unit on the service and removes it from the library.
        idle(0);
        assertFalse(cloud.isPaired(SERIAL));
        assertEquals(null, TL.get(app).getDeviceWithAddress(SERIAL));
    }

    @Test
    public void failedScanCompletesSoTheNextScanRuns() throws Exception {
        connectService();
        // The service stops after the connection is made, so both scans fail; the second result
        // arriving shows that the first scan completed rather than blocking the next one.
        cloud.stop();
        final List<ThermaLib.ScanResult> results = new ArrayList<>();
        ThermaLib.ScanCompletionHandler handler = (transport, result, message, count) -> results.add(result);
        TL.get(app).startScanForDevices(ThermaLib.Transport.WS_THERMACLOUD, 4, handler);
        idle(0);
        TL.get(app).startScanForDevices(ThermaLib.Transport.WS_THERMACLOUD, 4, handler);
        idle(0);
        assertEquals(Arrays.asList(ThermaLib.ScanResult.FAILURE_UNSPECIFIED, ThermaLib.ScanResult.FAILURE_UNSPECIFIED), results);
    }

    /**
     * Records the controller before setup, so tearDown can still destroy a screen even if an
     * assertion fails later.
     */
    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent);
        opened.add(screen);
        return screen.setup().get();
    }

    /** The device list, opened on its Wi-Fi tab, and its scan button pressed. */
    private DeviceListActivity scanFromWiFiTab() {
        DeviceListActivity list = open(DeviceListActivity.class, null);
        list.findViewById(R.id.buttonScan).performClick();
        idle(0);
        return list;
    }

    /**
     * Creates SensorManager, asks the library for service 2, and asserts the connection once the
     * worker's calls have finished.
     */
    private void connectService() throws Exception {
        SensorManager.instance(app);
        TL.get(app).requestService(2, null);
        idle(0);
        assertTrue(TL.get(app).isServiceConnected(2));
    }

    /**
     * Requests access with KEY and asserts that SERIAL is paired, whichever device is passed in.
     */
    private void pair(Device device) throws Exception {
        TL.get(app).requestDeviceAccess(device, KEY);
        idle(0);
        assertTrue(cloud.isPaired(SERIAL));
    }

    /** A new library as at a new start of the app: the cloud adapter and its key are process-wide. */
    private void restartLibrary() throws Exception {
        // Besides FreshApp.reset, this clears CloudAdapter's static instance and calls reset on
        // CloudSoapClient's static cloudKey, both reached by reflection.
        FreshApp.reset();
        FreshApp.clear(Class.forName("uk.co.galnorio.thermalib.CloudAdapter"), "instance");
        Field key = Class.forName("uk.co.galnorio.thermalib.CloudSoapClient").getDeclaredField("cloudKey");
        key.setAccessible(true);
        java.lang.reflect.Method reset = key.getType().getDeclaredMethod("reset");
        reset.setAccessible(true);
        reset.invoke(key.get(null));
    }

    /**
     * Preferences opened with a null name; setUp seeds them, and the key tests read "spapk" from
     * them.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences((String) null, Context.MODE_PRIVATE);
    }

    private Intent sensorIntent(String address, int index) {
        Bundle extras = new Bundle();     // as SensorListActivity opens a sensor
        Util.storeSensorAddressInBundle(extras, new SensorAddress(address, index));
        return new Intent(app, SensorPagerActivity.class).putExtras(extras);
    }

    /**
     * The message text of the latest AlertDialog, read from android.R.id.message.
     */
    private static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static DeviceListFragment.DeviceRecyclerViewAdapter.ViewHolder row(DeviceListActivity activity, String address) {
        RecyclerView list = (RecyclerView) activity.getCurrentFragment().getView().findViewById(R.id.deviceRecyclerView);
        // Only rows that are currently laid out as children are searched; if none has the address,
        // the test fails with an AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            DeviceListFragment.DeviceRecyclerViewAdapter.ViewHolder row =
                    (DeviceListFragment.DeviceRecyclerViewAdapter.ViewHolder) list.getChildViewHolder(list.getChildAt(i));
            if (row.mDevice.getDeviceAddress().equals(address)) {
                return row;
            }
        }
        throw new AssertionError("no row for " + address);
    }

    /** Advances the shared clock, then lets the library's worker finish its calls to the service. */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        // After the main looper's timed run, four rounds idle every other looper and then the main
        // looper, so work passed back and forth between them completes.
        for (int i = 0; i < 4; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
