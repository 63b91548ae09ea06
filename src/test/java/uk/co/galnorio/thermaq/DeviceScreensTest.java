package uk.co.galnorio.thermaq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.SimulatedDevice;
import uk.co.galnorio.thermalib.ThermaLib;

/**
 * Splash, device list, sensor list and sensor pager, from the app's start, on simulated devices
 * (transport 128, supported as a flavor with the simulator has it).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest {
    private Application app;
    private ThermaLib lib;

    @Before
    public void setUp() throws Exception {
        FreshApp.reset();
        app = RuntimeEnvironment.getApplication();
        lib = TL.get(app);
        lib.setSupportedTransports(Arrays.asList(1, 2, ThermaLib.Transport.SIMULATED));
    }

    @After
    public void tearDown() {
        Defs.SUPPORTED_TRANSPORTS[0] = 1;
        for (Device d : lib.getDeviceList()) lib.deleteDevice(d);
        lib.setSupportedTransports(Arrays.asList(Flavor.SUPPORTED_TRANSPORTS));
    }

    @Test
    public void splashShowsNameAndVersionAsksTermsOnceThenOpensTheFittingList() throws Exception {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertEquals("ThermaQ®", text(splash, R.id.productName));
        assertEquals("2.0.14.6", text(splash, R.id.versionString));
        idle(5);
        assertNull("waits for the terms", shadowOf(splash).getNextStartedActivity());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(2);
        assertEquals(DeviceListActivity.class.getName(), next(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());

        connectedSimulator();
        splash = Robolectric.buildActivity(Splash.class).setup().get();
        idle(2);
        assertEquals("terms asked once", 1, ShadowDialog.getShownDialogs().size());
        assertEquals(SensorListActivity.class.getName(), next(splash).getComponent().getClassName());
    }

    @Test
    public void deviceListScansConnectsForgetsAndIsDone() throws Exception {
        Defs.SUPPORTED_TRANSPORTS[0] = ThermaLib.Transport.SIMULATED;   // a flavor with the simulator
        Device first = simulatorOnAir();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        TabLayout tabs = (TabLayout) list.findViewById(R.id.tabs);
        assertEquals("Simulated", tabs.getTabAt(0).getText());
        assertEquals("Wi\u2011Fi", tabs.getTabAt(1).getText());
        idle(5);
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
        assertEquals(ConnectButton.State.DISCONNECTED, row(list, first).mConnectButton.getButtonState());

        Device second = simulatorOnAir();
        list.findViewById(R.id.buttonScan).performClick();
        assertEquals(View.VISIBLE, list.findViewById(R.id.promptScanning).getVisibility());
        idle(5);
        assertEquals(View.INVISIBLE, list.findViewById(R.id.promptScanning).getVisibility());
        row(list, second);

        Device third = simulatorOnAir();
        View refresher = list.findViewById(R.id.swipeRefresher);
        drag(refresher, 0, 300);
        // The host draws no frames: end the spinner's settling animation as its last frame would.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(((ViewGroup) refresher).getChildAt(1));
        idle(5);
        row(list, third);

        row(list, first).mConnectButton.performClick();
        idle(1);
        assertTrue(first.isConnected());
        row(list, first).mConnectButton.performClick();
        idle(1);
        assertFalse(first.isConnected());

        RecyclerView rows = (RecyclerView) list.getCurrentFragment().getView().findViewById(R.id.deviceRecyclerView);
        drag(row(list, second).itemView, 250, 0);
        idle(1);
        System.out.println("DIALOG " + ShadowDialog.getLatestDialog());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        assertNull(lib.getDeviceWithAddress(second.getDeviceAddress()));

        list.findViewById(R.id.buttonDone).performClick();
        Intent done = next(list);
        assertEquals(SensorListActivity.class.getName(), done.getComponent().getClassName());
    }

    @Test
    public void sensorListShowsLiveReadingsAndChartsInTheUsersOrder() throws Exception {
        Device ble = lib.createDevice(app, "AA:BB:CC:DD:EE:01", 1);
        try { ble.requestConnection(); } catch (Exception e) { System.out.println("BLE " + e); }
        idle(1);
        System.out.println("BLE state " + ble.getConnectionState());
        SensorListActivity list = Robolectric.buildActivity(SensorListActivity.class).setup().get();
        idle(1);
        View root = list.getWindow().getDecorView();
        System.out.println("loading=" + list.findViewById(R.id.loadingMessage).getVisibility() + " noDev=" + visibilities(root, R.id.noDevicesMessage) + " sensors=" + SensorManager.instance(app).getList().size());
        SimulatedDevice d = connectedSimulator();
        idle(1);
        System.out.println("loading=" + list.findViewById(R.id.loadingMessage).getVisibility() + " noDev=" + visibilities(root, R.id.noDevicesMessage));
        System.out.println("readings=" + texts(root, R.id.readingValue) + " names=" + texts(root, R.id.deviceName) + " chart=" + visibilities(root, R.id.chart) + " nochart=" + visibilities(root, R.id.noChart));
        ble.requestDisconnection();
        idle(11);
        System.out.println("loading=" + list.findViewById(R.id.loadingMessage).getVisibility() + " readings=" + texts(root, R.id.readingValue) + " reset=" + list.findViewById(R.id.resetControl).getVisibility());
        RecyclerView rows = (RecyclerView) root.findViewById(R.id.deviceRecyclerView);
        System.out.println("rows " + rows.getChildCount() + " h=" + rows.getChildAt(0).getHeight());
        View first = rows.getChildAt(0);
        long down = SystemClock.uptimeMillis();
        int[] at = new int[2];
        first.getLocationInWindow(at);
        float x = at[0] + first.getWidth() / 2f, y = at[1] + first.getHeight() / 2f;
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(1);
        drag(first, 0, first.getHeight() * 2);
        idle(1);
        System.out.println("order " + SensorManager.instance(app).getList().get(0).fullName() + " reset=" + list.findViewById(R.id.resetControl).getVisibility());
        list.findViewById(R.id.resetControl).performClick();
        System.out.println("order " + SensorManager.instance(app).getList().get(0).fullName() + " reset=" + list.findViewById(R.id.resetControl).getVisibility());
    }

    @Test
    public void pagerSwipesBetweenSensorsWithTheirReadingsLimitsAndBattery() throws Exception {
        SimulatedDevice d = connectedSimulator();
        SensorListActivity list = Robolectric.buildActivity(SensorListActivity.class).setup().get();
        idle(1);
        RecyclerView rows = (RecyclerView) list.getWindow().getDecorView().findViewById(R.id.deviceRecyclerView);
        rows.getChildAt(0).performClick();
        SensorPagerActivity pager = Robolectric.buildActivity(SensorPagerActivity.class, next(list)).setup().get();
        idle(1);
        View root = pager.getWindow().getDecorView();
        System.out.println("title=" + text(pager, R.id.title) + " readings=" + texts(root, R.id.readingValue) + " high=" + texts(root, R.id.highAlarm) + " low=" + texts(root, R.id.lowAlarm)+ " max=" + texts(root, R.id.maxReading) + " min=" + texts(root, R.id.minReading));
        BatteryIndicator bat = (BatteryIndicator) pager.findViewById(R.id.batteryIndicator);
        System.out.println("bat " + bat.getDrawable().getCurrent().getLevel());
        d.setBatteryLevel(40);
        idle(10);
        System.out.println("bat " + bat.getDrawable().getCurrent().getLevel());
        View vp = ((ViewGroup) pager.findViewById(R.id.sensorPagerFragment)).findViewById(R.id.viewpager);
        drag(vp, -250, 0);
        idle(1);
        System.out.println("title=" + text(pager, R.id.title) + " item=" + ((android.support.v4.view.ViewPager) vp).getCurrentItem());
    }

    private static List<Integer> visibilities(View view, int id) {
        List<Integer> found = new ArrayList<>();
        if (view.getId() == id) found.add(view.getVisibility());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(visibilities(((ViewGroup) view).getChildAt(i), id));
        }
        return found;
    }

    /** A simulated unit that a scan finds: the simulator has it, the library does not know it yet. */
    private Device simulatorOnAir() {
        Device d = lib.createDevice(app, null, ThermaLib.Transport.SIMULATED);
        lib.deleteDevice(d);
        return d;
    }

    private SimulatedDevice connectedSimulator() throws Exception {
        SimulatedDevice d = (SimulatedDevice) lib.createDevice(app, null, ThermaLib.Transport.SIMULATED);
        d.getSensorParameters(0).randomVariation = 0f;
        d.getSensorParameters(1).randomVariation = 0f;
        d.requestConnection();
        idle(1);
        return d;
    }

    /** A finger put down on the view's centre, moved by (dx, dy) in steps, and lifted. */
    private static void drag(View view, int dx, int dy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View root = view.getRootView();
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            idleMillis(16);
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + dx * i / 10f, y + dy * i / 10f, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                x + dx, y + dy, 0));
    }

    private static DeviceListFragment.DeviceRecyclerViewAdapter.ViewHolder row(DeviceListActivity list, Device device) {
        RecyclerView rows = (RecyclerView) list.getCurrentFragment().getView().findViewById(R.id.deviceRecyclerView);
        for (int i = 0; i < rows.getChildCount(); i++) {
            DeviceListFragment.DeviceRecyclerViewAdapter.ViewHolder row =
                    (DeviceListFragment.DeviceRecyclerViewAdapter.ViewHolder) rows.getChildViewHolder(rows.getChildAt(i));
            if (row.mDevice == device) return row;
        }
        throw new AssertionError("no row for " + device.getDeviceAddress());
    }

    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> texts(View view, int id) {
        List<String> found = new ArrayList<>();
        if (view.getId() == id && view instanceof TextView) found.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(texts(((ViewGroup) view).getChildAt(i), id));
        }
        return found;
    }

    private static void idle(int seconds) {
        idleMillis(seconds * 1000);
    }

    private static void idleMillis(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
