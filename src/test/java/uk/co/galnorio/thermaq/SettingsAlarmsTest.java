/*
 * Drives the sensor pager's settings drawer, its advanced dialog and the alarm-setting screen
 * through clicks and editor actions, then checks the simulated device, the app's SensorInfo and
 * the toasts shown. setUp resets the singletons and creates SensorManager before the simulator is
 * created, so it is already listening when the device connects; it then idles one second. tearDown
 * deletes the device and restores the flavor's transports. pager() opens sensor 0 through its
 * address extras. alarmScreen() opens the alarm screen from the intent that the pager's alarm
 * button starts, after clearing any earlier toasts.
 */
package uk.co.galnorio.thermaq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.Sensor;
import uk.co.galnorio.thermalib.SimulatedDevice;

/**
 * The settings drawer and its advanced dialog on the sensor pager, and the alarm screen, on a
 * connected simulated device whose sensors read a steady 20 and 30 °C.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAlarmsTest {
    private Application app;
    private SimulatedDevice device;

    @Before
    public void setUp() throws Exception {
        FreshApp.reset();
        app = RuntimeEnvironment.getApplication();
        SensorManager.instance(app);
        device = FreshApp.steadySimulator(app);
        device.requestConnection();
        idle(1);
    }

    @After
    public void tearDown() {
        TL.get(app).deleteDevice(device);
        TL.get(app).setSupportedTransports(Arrays.asList(Flavor.SUPPORTED_TRANSPORTS));
    }

    @Test
    public void drawerSettingsChangeTheDeviceAndItsSensor() throws Exception {
        SensorPagerActivity pager = pager();
        // The menu item starts the drawer opening, but the slide only advances frame by frame, so
        // isDrawerOpen is true only after slide().
        shadowOf(pager).clickMenuItem(R.id.action_settings);
        slide(pager);
        assertTrue(pager.isDrawerOpen());

        pager.findViewById(R.id.unitsFahrenheit).performClick();
        ViewGroup intervals = (ViewGroup) pager.findViewById(R.id.measurementIntervalChooser);
        intervals.getChildAt(1).performClick();                     // 10 s
        ((CompoundButton) pager.findViewById(R.id.sensor2Switch)).performClick();
        assertEquals(Device.Unit.FAHRENHEIT, device.getUnit());
        assertEquals(10, device.getMeasurementInterval());
        assertFalse(device.isSensorEnabled(1));

        View section = pager.findViewById(R.id.sensor1settings);
        EditText name = ((EditableSettingsTextItem) section.findViewById(R.id.sensorNameEditField)).getEditField();
        name.setText("Oven");
        // IME_ACTION_DONE commits the name to the device, to the pager's nickname view and to the
        // persisted sensor list.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Oven", device.getSensor(0).getName());
        assertEquals("Oven", text(pager.findViewById(R.id.sensorPagerFragment), R.id.nickname));
        // The persisted record is matched by its user-defined name, and the store is closed once
        // it has been checked.
        DataPersistor store = DataPersistor.instance(app);
        assertTrue(store.getSavedSensorList().stream().anyMatch(saved -> "Oven".equals(saved.getUserDefinedName())));
        store.close();
        name.setText("Chicken Legs");       // 12 bytes, the limit: " 2" typed after it is refused
        // The two characters are inserted at the cursor, as typing does; after DONE the device
        // name is still the 12-byte one.
        name.setSelection(12);
        name.getText().insert(name.getSelectionStart(), " ");
        name.getText().insert(name.getSelectionStart(), "2");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Chicken Legs", device.getSensor(0).getName());

        SensorInfo sensor = sensor(0);
        ((CompoundButton) section.findViewById(R.id.maxMinSwitch)).performClick();
        assertFalse(sensor.isMaxMinEnabled());
        assertEquals(Sensor.NO_VALUE, sensor.getMaxReading(), 0f);
        ((CompoundButton) section.findViewById(R.id.maxMinSwitch)).performClick();
        // With a step of 1 per reading and the 10 s interval chosen above, three 10 s idles raise
        // the reading 20 → 21 → 22 → 23, so the maximum becomes 23.
        device.getSensorParameters(0).readingStep = 1f;
        for (int reading = 0; reading < 3; reading++) {
            Thread.sleep(2);    // readings are stamped on the wall clock: only a newer one counts
            idle(10);
        }
        assertEquals(23f, sensor.getMaxReading(), 0.01f);
        // The reset makes the minimum equal the current reading.
        section.findViewById(R.id.maxMinReset).performClick();
        assertEquals(sensor.getSensor().getReading(), sensor.getMinReading(), 0f);

        // The close button starts the drawer closing, which finishes once slide() has run.
        pager.findViewById(R.id.closeButton).performClick();
        slide(pager);
        assertFalse(pager.isDrawerOpen());
    }

    @Test
    public void advancedSettingsShowTheSimulatorAndBlankWhenItDisconnects() {
        SensorPagerActivity pager = pager();
        // showAdvanced shows a dialog fragment tagged "dialog"; idle(0) runs the fragment
        // transaction so its view exists.
        pager.findViewById(R.id.showAdvanced).performClick();
        idle(0);
        View dialog = pager.getSupportFragmentManager().findFragmentByTag("dialog").getView();
        assertTrue("wide enough to read", dialog.getRootView().getWidth() > 0.9 * pager.getWindow().getDecorView().getWidth());
        SettingsTextItem serial = (SettingsTextItem) dialog.findViewById(R.id.serialNumber);
        RadioGroup autoOff = (RadioGroup) dialog.findViewById(R.id.autoOffChooser);
        assertEquals(device.getSerialNumber(), serial.getText());
        // The device starts with autoOffNever checked, and clicking autoOff2 writes an interval of
        // 120 to it.
        assertEquals(R.id.autoOffNever, autoOff.getCheckedRadioButtonId());
        dialog.findViewById(R.id.autoOff2).performClick();
        assertEquals(120, device.getAutoOffInterval());

        // Disconnecting blanks the dialog: the serial is cleared, no radio button is checked
        // (RadioGroup reports -1), and the choices are disabled.
        device.requestDisconnection();
        idle(0);
        assertEquals("", serial.getText());
        assertEquals(-1, autoOff.getCheckedRadioButtonId());
        assertFalse(dialog.findViewById(R.id.autoOff2).isEnabled());
        assertEquals("blanking writes nothing", 120, device.getAutoOffInterval());
    }

    @Test
    public void alarmScreenTurnsAlarmsOnAndOffWithTheirValues() {
        // alarmScreen() resets the toasts before the screen opens, so the count of zero covers
        // only the screen's own opening.
        AlarmSetActivity screen = alarmScreen().get();
        assertEquals(0, ShadowToast.shownToastCount());             // opening sends nothing
        SensorInfo sensor = sensor(0);
        View high = screen.findViewById(R.id.highAlarmSetter);
        View low = screen.findViewById(R.id.lowAlarmSetter);
        switchOf(high).performClick();                              // on with the shown default
        // Switching the high alarm on writes the default value the setter shows, 100.
        assertEquals(100f, sensor.getSensor().getHighAlarm(), 0f);
        enter(high, "80");
        enter(low, "5");
        assertEquals(80f, sensor.getSensor().getHighAlarm(), 0f);
        assertEquals(Sensor.NO_VALUE, sensor.getSensor().getLowAlarm(), 0f);  // edited while off: kept back
        switchOf(low).performClick();
        // Switching the low alarm on applies the 5 that was typed while it was off.
        assertEquals(5f, sensor.getSensor().getLowAlarm(), 0f);
        switchOf(high).performClick();
        // Switching the high alarm off again clears it back to Sensor.NO_VALUE.
        assertEquals(Sensor.NO_VALUE, sensor.getSensor().getHighAlarm(), 0f);
        ((AlarmSetter) high).setParams(Device.Unit.CELSIUS, 1372f, -200f, 1000f, -200f);   // re-rendered
        // After the re-render the switch still matches the cleared alarm, and no toast was shown
        // at any point in the test.
        assertFalse(switchOf(high).isChecked());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void alarmScreenForASensorNoLongerKnownOpensAndCloses() {
        Bundle extras = new Bundle();
        // This address names no known device, and the screen must still set up, idle, pause, stop
        // and destroy without failing.
        Util.storeSensorAddressInBundle(extras, new SensorAddress("no such device", 0));
        Intent intent = new Intent(app, AlarmSetActivity.class).putExtras(extras);
        ActivityController<AlarmSetActivity> screen = Robolectric.buildActivity(AlarmSetActivity.class, intent).setup();
        idle(0);
        screen.pause().stop().destroy();
        assertTrue(screen.get().isDestroyed());
    }

    @Test
    public void alarmScreenRefusesAWrongValueAndKeepsTheLastOne() {
        // Starting alarms of 80 high and 10 low; every entry below must be refused with its own
        // toast and leave both values as they are.
        sensor(0).setHighAlarm(80f);
        sensor(0).setLowAlarm(10f);
        AlarmSetActivity screen = alarmScreen().get();
        View high = screen.findViewById(R.id.highAlarmSetter);
        View low = screen.findViewById(R.id.lowAlarmSetter);

        // High 10 is not above low 10, and low 80 is not below high 80.
        enter(high, "10");
        assertToast(R.string.high_alarm_greater_than_low_alarm);
        enter(low, "80");
        assertToast(R.string.low_alarm_less_than_high_alarm);
        // 2000 is above the upper limit, and the toast appends that limit as 1372.0; -300 is below
        // the lower limit of -200.0.
        enter(high, "2000");
        assertEquals(app.getString(R.string.high_alarm_not_greater_than) + 1372.0f, ShadowToast.getTextOfLatestToast());
        enter(low, "-300");
        assertEquals(app.getString(R.string.low_alarm_not_less_than) + -200.0f, ShadowToast.getTextOfLatestToast());
        // Text that is not a number is refused as invalid input.
        enter(low, "x");
        assertToast(R.string.invalid_input);
        assertEquals(80f, sensor(0).getSensor().getHighAlarm(), 0f);
        assertEquals(10f, sensor(0).getSensor().getLowAlarm(), 0f);
        // The high editor shows the last accepted value, formatted as a float ("80.0").
        assertEquals("80.0", editor(high).getText().toString());
    }

    @Test
    public void alarmChangedWhileTheScreenIsAwayIsShownNotOverwritten() {
        ActivityController<AlarmSetActivity> screen = alarmScreen();
        // The alarm is set on the Sensor while the screen is paused; on resume the screen shows 70
        // with the switch on, and sends no toast.
        screen.pause();
        sensor(0).getSensor().setHighAlarm(70f);
        screen.resume();
        idle(0);
        View high = screen.get().findViewById(R.id.highAlarmSetter);
        assertEquals(70f, sensor(0).getSensor().getHighAlarm(), 0f);
        assertTrue(switchOf(high).isChecked());
        assertEquals("70.0", editor(high).getText().toString());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /**
     * Opens the pager on sensor 0 of the simulator, passing the address through extras as the app
     * does, then idles once so its fragments attach.
     */
    private SensorPagerActivity pager() {
        Bundle extras = new Bundle();
        Util.storeSensorAddressInBundle(extras, new SensorAddress(device.getDeviceAddress(), 0));
        Intent intent = new Intent(app, SensorPagerActivity.class).putExtras(extras);
        SensorPagerActivity pager = Robolectric.buildActivity(SensorPagerActivity.class, intent).setup().get();
        idle(0);
        return pager;
    }

    /** The alarm screen as the pager's alarm button opens it. */
    private ActivityController<AlarmSetActivity> alarmScreen() {
        SensorPagerActivity pager = pager();
        // Clearing the toasts here means the alarm tests count only toasts raised after the pager
        // is open.
        ShadowToast.reset();
        pager.findViewById(R.id.alarmSetButton).performClick();
        // The click only records a start request, so that intent is replayed to build the alarm
        // screen with the same sensor extras.
        Intent started = shadowOf(pager).getNextStartedActivity();
        ActivityController<AlarmSetActivity> screen = Robolectric.buildActivity(AlarmSetActivity.class, started).setup();
        idle(0);
        return screen;
    }

    private SensorInfo sensor(int index) {
        return SensorManager.instance(app).findSensorInfo(new SensorAddress(device.getDeviceAddress(), index));
    }

    private static CompoundButton switchOf(View setter) {
        return (CompoundButton) setter.findViewById(R.id.switchButton);
    }

    private static EditText editor(View setter) {
        return (EditText) setter.findViewById(R.id.alarmValueEditor);
    }

    /**
     * Sets the text and sends IME_ACTION_DONE, which is what commits a value in the setter.
     */
    private static void enter(View setter, String text) {
        editor(setter).setText(text);
        editor(setter).onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private void assertToast(int resId) {
        assertEquals(app.getString(resId), ShadowToast.getTextOfLatestToast());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Runs the drawer's slide, which a drawn frame would advance. */
    private static void slide(SensorPagerActivity pager) {
        View drawer = pager.findViewById(R.id.drawer_layout);
        // Sixty 16 ms frames make about one second; computeScroll steps the drawer's scroller each
        // frame, since nothing is drawn.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
