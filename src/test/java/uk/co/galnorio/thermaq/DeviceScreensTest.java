/*
 * Robolectric tests that walk the app's first screens (Splash, DeviceListActivity,
 * SensorListActivity and SensorPagerActivity) against simulated devices. The main looper is
 * advanced by hand through idle, so timers, scans and simulator reports run on the test's clock.
 * setUp enables the Bluetooth LE, cloud and simulated transports. tearDown deletes every device
 * the library holds and puts back the flavor's transports, so one test's devices never reach the
 * next. Helpers make devices appear, either on air or connected, drive touch gestures, and collect
 * texts or visibilities from the view tree in tree order.
 */
package uk.co.galnorio.thermaq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
 * (the simulated transport, supported as a flavor with the simulator has it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")     // tall enough that a dragged row stays inside its list
public class DeviceScreensTest {
    /**
     * The application and its library, both set fresh in setUp before each test.
     */
    private Application app;
    private ThermaLib lib;

    @Before
    public void setUp() throws Exception {
        FreshApp.reset();
        app = RuntimeEnvironment.getApplication();
        lib = TL.get(app);
        // Adding the simulated transport is what lets connectedSimulator and simulatorOnAir create
        // simulated devices.
        lib.setSupportedTransports(Arrays.asList(ThermaLib.Transport.BLUETOOTH_LE, ThermaLib.Transport.WS_THERMACLOUD, ThermaLib.Transport.SIMULATED));
    }

    @After
    public void tearDown() {
        // Restores entry 0 of Defs.SUPPORTED_TRANSPORTS to 1, undoing the override made in
        // deviceListScansConnectsForgetsAndIsDone.
        Defs.SUPPORTED_TRANSPORTS[0] = 1;
        // Deleting every device keeps one test's devices out of the next.
        for (Device d : lib.getDeviceList()) lib.deleteDevice(d);
        lib.setSupportedTransports(Arrays.asList(Flavor.SUPPORTED_TRANSPORTS));
    }

    @Test
    public void splashShowsNameAndVersionAsksTermsOnceThenOpensTheFittingList() throws Exception {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertEquals("ThermaQ®", text(splash, R.id.productName));
        assertEquals("2.0.14.6", text(splash, R.id.versionString));
        // Five seconds pass with no started activity, because the launch waits for the terms to be
        // accepted.
        idle(5);
        assertNull("waits for the terms", shadowOf(splash).getNextStartedActivity());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With the terms accepted and no device known, the splash opens the device list and
        // finishes.
        idle(2);
        assertEquals(DeviceListActivity.class.getName(), started(splash));
        assertTrue(splash.isFinishing());

        // With a connected simulator, the second splash opens the sensor list instead. The
        // shown-dialog count stays at one across both splashes.
        connectedSimulator(0f);
        splash = Robolectric.buildActivity(Splash.class).setup().get();
        idle(2);
        assertEquals("terms asked once", 1, ShadowDialog.getShownDialogs().size());
        assertEquals(SensorListActivity.class.getName(), started(splash));
    }

    @Test
    public void splashLaunchesOnceAcrossPausesAndNotAfterBack() throws Exception {
        ActivityController<Splash> screen = Robolectric.buildActivity(Splash.class).setup();
        // A pause and resume must not put up a second terms dialog, so only dialogs still showing
        // are counted.
        screen.pause().resume();
        int showing = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) showing++;
        assertEquals("one terms dialog", 1, showing);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After acceptance, a further pause and resume before the launch must not start the next
        // screen twice.
        idle(1);
        screen.pause().resume();
        idle(2);
        assertEquals(DeviceListActivity.class.getName(), started(screen.get()));
        // getNextStartedActivity consumes each intent, so a second launch would show up here as a
        // non-null intent.
        assertNull("started once", shadowOf(screen.get()).getNextStartedActivity());

        screen = Robolectric.buildActivity(Splash.class).setup();
        // The terms are already accepted, so this splash only waits to launch. Pressing Back and
        // destroying it within that wait must cancel the launch.
        idle(1);
        screen.get().onBackPressed();
        screen.pause().stop().destroy();
        idle(2);
        assertNull("nothing after Back", shadowOf(screen.get()).getNextStartedActivity());
    }

    @Test
    public void deviceListScansConnectsForgetsAndIsDone() throws Exception {
        // With the simulated transport first, its tab comes first.
        Defs.SUPPORTED_TRANSPORTS[0] = ThermaLib.Transport.SIMULATED;   // a flavor with the simulator
        // The simulator knows this unit but the library does not, so only the scan on start can
        // list it.
        Device first = simulatorOnAir();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        TabLayout tabs = (TabLayout) list.findViewById(R.id.tabs);
        assertEquals("Simulated", tabs.getTabAt(0).getText());
        assertEquals("Wi\u2011Fi", tabs.getTabAt(1).getText());
        idle(5);    // the scan on start
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Simulated Scan Complete: "));
        // A scanned unit is listed but left disconnected.
        assertEquals(ConnectButton.State.DISCONNECTED, button(list, first).getButtonState());

        Device second = simulatorOnAir();
        list.findViewById(R.id.buttonScan).performClick();
        // The scanning prompt shows while the scan runs and is hidden once it ends, five seconds
        // later.
        assertEquals(View.VISIBLE, list.findViewById(R.id.promptScanning).getVisibility());
        idle(5);
        assertEquals(View.INVISIBLE, list.findViewById(R.id.promptScanning).getVisibility());
        assertNotNull(button(list, second));

        Device third = simulatorOnAir();
        ViewGroup refresher = (ViewGroup) list.findViewById(R.id.swipeRefresher);
        // A 300 px pull-down on the refresher starts another scan.
        drag(refresher, 0, 300);
        // The host draws no frames: end the spinner's settling animation as its last frame would.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        // The refresher's child at index 1 is taken as the spinner. onAnimationEnd is protected,
        // hence setAccessible.
        end.setAccessible(true);
        end.invoke(refresher.getChildAt(1));
        idle(5);
        assertNotNull(button(list, third));

        // The row's connect button toggles the connection: the first click connects and the second
        // disconnects.
        button(list, first).performClick();
        idle(1);
        assertTrue(first.isConnected());
        button(list, first).performClick();
        idle(1);
        assertFalse(first.isConnected());

        // A 250 px swipe to the right on a row asks for confirmation before forgetting the device.
        drag(button(list, second), 250, 0);
        idle(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming removes the device from the library and its row from the list.
        idle(1);
        assertEquals("Device forgotten", ShadowToast.getTextOfLatestToast());
        assertNull(lib.getDeviceWithAddress(second.getDeviceAddress()));
        assertNull(button(list, second));

        list.findViewById(R.id.buttonDone).performClick();
        Intent done = shadowOf(list).getNextStartedActivity();
        assertEquals(SensorListActivity.class.getName(), done.getComponent().getClassName());
        // Done opens the sensor list in a new task that clears the old one, so Back does not lead
        // back to the device list.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, done.getFlags());
    }

    @Test
    public void sensorListShowsLoadingEmptyLiveReadingsAndChartsInTheUsersOrder() throws Exception {
        // A Bluetooth unit that does not answer stays connecting: the list is loading, and empty.
        Device silent = lib.createDevice(app, "AA:BB:CC:DD:EE:01", ThermaLib.Transport.BLUETOOTH_LE);
        // The connection request is left unanswered, so the device stays connecting.
        silent.requestConnection();
        ActivityController<SensorListActivity> screen = Robolectric.buildActivity(SensorListActivity.class).setup();
        SensorListActivity list = screen.get();
        idle(1);
        View root = list.getWindow().getDecorView();
        TabLayout tabs = (TabLayout) list.findViewById(R.id.tabs);
        assertEquals("List", tabs.getTabAt(0).getText());
        assertEquals("Graphs", tabs.getTabAt(1).getText());
        assertEquals(View.VISIBLE, list.findViewById(R.id.loadingMessage).getVisibility());
        // The tree holds two noDevicesMessage views, and both show while no sensor is ready.
        assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE), all(root, R.id.noDevicesMessage, true));

        SimulatedDevice d = connectedSimulator(1f);
        // The first sensor shows its current reading. The second sensor has no variation, so it
        // stays at 30.0.
        assertEquals(Arrays.asList(reading(d), "30.0"), all(root, R.id.readingValue, false));
        silent.requestDisconnection();
        idle(10);   // until the simulator's next device report
        // Once the silent unit is disconnected, the next simulator report ends loading, hides both
        // empty messages and shows a chart for each sensor.
        assertEquals(View.GONE, list.findViewById(R.id.loadingMessage).getVisibility());
        assertEquals(Arrays.asList(View.INVISIBLE, View.INVISIBLE), all(root, R.id.noDevicesMessage, true));
        assertEquals(Arrays.asList(reading(d), "30.0"), all(root, R.id.readingValue, false));
        assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE), all(root, R.id.chart, true));
        assertEquals(Arrays.asList(View.GONE, View.GONE), all(root, R.id.noChart, true));

        // The names are kept in their original order before the first row is dragged down 1.2 row
        // heights, past the second. Each name appears twice in the tree, so two sensors A and B
        // become B, A, B, A, and SensorManager's list follows.
        List<Object> sorted = all(root, R.id.deviceName, false);
        View first = ((RecyclerView) list.findViewById(R.id.deviceRecyclerView)).getChildAt(0);
        drag(first, 0, first.getHeight() * 6 / 5);
        idle(1);
        assertEquals(Arrays.asList(sorted.get(1), sorted.get(0), sorted.get(1), sorted.get(0)), all(root, R.id.deviceName, false));
        assertEquals(sorted.get(1), SensorManager.instance(app).getList().get(0).fullName());
        // Reset puts the original order back and then hides its own control.
        list.findViewById(R.id.resetControl).performClick();
        idle(1);
        assertEquals(sorted, all(root, R.id.deviceName, false));
        assertEquals(View.GONE, list.findViewById(R.id.resetControl).getVisibility());

        // The tabs must keep their labels after a stop and restart, as when coming back from the
        // pager.
        screen.pause().stop().restart().start().resume();     // back from the pager
        assertEquals(Arrays.asList("List", "Graphs"), FreshApp.texts(tabs, android.R.id.text1));
    }

    @Test
    public void pagerSwipesBetweenSensorsWithReadingLimitsAndBattery() throws Exception {
        SimulatedDevice d = connectedSimulator(1f);
        // Alarms are set only on sensor 0. The second sensor has none and shows a dash.
        d.getSensor(0).setHighAlarm(80f);
        d.getSensor(0).setLowAlarm(5f);
        SensorListActivity list = Robolectric.buildActivity(SensorListActivity.class).setup().get();
        idle(1);
        ((RecyclerView) list.findViewById(R.id.deviceRecyclerView)).getChildAt(0).performClick();
        // Clicking the first row starts the pager, and its intent is handed to buildActivity.
        SensorPagerActivity pager = Robolectric.buildActivity(SensorPagerActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        idle(2);
        View root = pager.getWindow().getDecorView();
        List<SensorInfo> sensors = SensorManager.instance(app).getList();
        assertEquals(sensors.get(0).fullName(), text(pager, R.id.title));
        // The toolbar title stays empty because the sensor name goes in the title view.
        assertTrue("only the sensor's title", TextUtils.isEmpty(((Toolbar) pager.findViewById(R.id.toolbar)).getTitle()));
        ViewGroup dots = (ViewGroup) pager.findViewById(R.id.indicatorBar);
        assertEquals(128, ((ImageView) dots.getChildAt(1)).getDrawable().getAlpha());   // the next sensor's, dim
        // With a step of 1 and no variation, the first sensor only climbs. Its max is therefore
        // its current reading and its min its first reading, 21.0, while the second sensor's max
        // and min are both 30.0.
        assertEquals(Arrays.asList(reading(d), "30.0"), all(root, R.id.readingValue, false));
        assertEquals(Arrays.asList(reading(d), "30.0"), all(root, R.id.maxReading, false));
        assertEquals(Arrays.asList("21.0", "30.0"), all(root, R.id.minReading, false));  // its first reading
        assertEquals(Arrays.asList("80.0", "-  "), all(root, R.id.highAlarm, false));
        assertEquals(Arrays.asList("5.0", "-  "), all(root, R.id.lowAlarm, false));

        BatteryIndicator battery = (BatteryIndicator) pager.findViewById(R.id.batteryIndicator);
        // The battery drawable's level follows the simulator, going from 100 to 40 after its next
        // report.
        assertEquals(100, battery.getDrawable().getCurrent().getLevel());
        d.setBatteryLevel(40);
        idle(10);   // the simulator reports its battery every 10 s
        assertEquals(40, battery.getDrawable().getCurrent().getLevel());

        // A 250 px drag to the left on the view pager moves to the next sensor in SensorManager's
        // list.
        drag(pager.findViewById(R.id.sensorPagerFragment).findViewById(R.id.viewpager), -250, 0);
        assertEquals(sensors.get(1).fullName(), text(pager, R.id.title));
    }

    @Test
    public void pagerOpenedOnAnUnknownSensorShowsTheFirstAndComesBackWhole() throws Exception {
        SimulatedDevice d = connectedSimulator(1f);
        Bundle extras = new Bundle();
        // The pager falls back to the first sensor in SensorManager's list when it cannot find the
        // sensor named in the extras.
        Util.storeSensorAddressInBundle(extras, new SensorAddress("00:00:00:00:00:00", 0));
        ActivityController<SensorPagerActivity> screen = Robolectric.buildActivity(SensorPagerActivity.class,
                new Intent(app, SensorPagerActivity.class).putExtras(extras)).setup();
        idle(2);
        assertEquals(SensorManager.instance(app).getList().get(0).fullName(), text(screen.get(), R.id.title));

        // recreate destroys and rebuilds the activity, and the rebuilt pager must still show both
        // sensors' readings.
        screen.recreate();      // a rotation
        idle(2);
        assertEquals(Arrays.asList(reading(d), "30.0"), all(screen.get().getWindow().getDecorView(), R.id.readingValue, false));
    }

    @Test
    public void pagerBackFromForgettingADeviceShowsTheSensorsLeft() throws Exception {
        // The forgotten unit climbs, while the kept one has a step of 0 so its readings stay fixed
        // and can be compared exactly.
        Device forgotten = connectedSimulator(1f);
        connectedSimulator(0f);
        ActivityController<SensorPagerActivity> screen = Robolectric.buildActivity(SensorPagerActivity.class).setup();
        idle(2);
        screen.pause().stop();      // the device list, opened from a notification, forgets a device
        // While the pager is stopped, this repeats what forgetting in the device list does: drop
        // the device's sensors, then delete the device.
        SensorManager.instance(app).removeSensorInfoForDevice(forgotten);
        lib.deleteDevice(forgotten);
        screen.restart().start().resume();
        idle(2);
        List<Object> readings = all(screen.get().getWindow().getDecorView(), R.id.readingValue, false);
        // Readings are sorted because the pager's order is not what this check is about.
        readings.sort(null);
        assertEquals("the kept unit's steady sensors", Arrays.asList("20.0", "30.0"), readings);
        assertEquals(SensorManager.instance(app).getList().get(0).fullName(), text(screen.get(), R.id.title));
    }

    /** A simulated unit that a scan finds: the simulator has it, the library does not know it yet. */
    private Device simulatorOnAir() {
        Device d = lib.createDevice(app, null, ThermaLib.Transport.SIMULATED);
        // The returned Device still gives the name and address used later to find its row.
        lib.deleteDevice(d);
        return d;
    }

    /** A connected simulator whose first sensor climbs by step each second; its second stays at 30. */
    private SimulatedDevice connectedSimulator(float step) throws Exception {
        SimulatedDevice d = (SimulatedDevice) lib.createDevice(app, null, ThermaLib.Transport.SIMULATED);
        // Zero variation makes readings exact. idle(1) after the request lets the connection
        // complete.
        d.getSensorParameters(0).randomVariation = 0f;
        d.getSensorParameters(0).readingStep = step;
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
        // The view's centre in window coordinates. Events go to the root view, so normal touch
        // routing finds the target.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        // All events share this down time, which ties them into one gesture.
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(1);   // long enough to be a long press, if the view takes one
        // Ten moves, 16 ms apart. For dx 250, each step adds 25 px and the last move ends at x +
        // 250.
        for (int i = 1; i <= 10; i++) {
            idle(0.016);
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + dx * i / 10f, y + dy * i / 10f, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                x + dx, y + dy, 0));
    }

    /** The connect button on the device list's row for the device, or null without a row. */
    private static ConnectButton button(DeviceListActivity list, Device device) {
        // Only rows the current fragment has laid out are searched, so a row out of view also
        // gives null.
        ViewGroup rows = (ViewGroup) list.getCurrentFragment().getView().findViewById(R.id.deviceRecyclerView);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // A row matches when one of its deviceName texts equals the device's name.
            if (all(row, R.id.deviceName, false).contains(device.getDeviceName())) return (ConnectButton) row.findViewById(R.id.connectButton);
        }
        return null;
    }

    private static String reading(Device d) {
        // One decimal place, as in 21.0, which is the form the asserted texts take.
        return String.format("%.1f", d.getSensor(0).getReading());
    }

    private static String started(Activity activity) {
        // The started intent is consumed, so a later call sees the next one.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text (or the visibility) of each text view (view) with the id, in the order of the view tree. */
    private static List<Object> all(View view, int id, boolean visibility) {
        List<Object> found = new ArrayList<>();
        // With visibility false, only text views with the id count. Values are boxed Integers or
        // Strings.
        if (view.getId() == id && (visibility || view instanceof TextView)) found.add(visibility ? (Object) view.getVisibility() : ((TextView) view).getText().toString());
        // Pre-order recursion keeps parents before their children, in child order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(all(((ViewGroup) view).getChildAt(i), id, visibility));
        }
        return found;
    }

    private static void idle(double seconds) {
        // idleFor advances Robolectric's clock and runs the tasks that fall due. Seconds are
        // truncated to milliseconds, so 0.016 gives 16 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }
}
