/*
 * Builds real screens with Robolectric against the shared library from TL.get. It covers drawer
 * navigation, confirmed deletion of a saved chart, adding a simulator from its list, and number
 * input in a German locale. Tests that need simulators call supportSimulated first. restoreLibrary
 * then deletes every device and puts back Flavor.SUPPORTED_TRANSPORTS, because the library
 * outlives each test. navigate taps a drawer item and reports which activity, if any, it started.
 */
package uk.co.galnorio.thermaq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.SimulatedDevice;
import uk.co.galnorio.thermalib.ThermaLib;

/**
 * The drawer, saved-chart deletion and the simulator list, through the screens that host them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppClassesTest {

    private ThermaLib lib() {
        return TL.get(RuntimeEnvironment.getApplication());
    }

    /** Tests that need simulated devices add the simulated transport, as a flavor that has it would. */
    private void supportSimulated() {
        lib().setSupportedTransports(Arrays.asList(ThermaLib.Transport.BLUETOOTH_LE, ThermaLib.Transport.WS_THERMACLOUD, ThermaLib.Transport.SIMULATED));
    }

    @After
    public void restoreLibrary() {
        // All devices are removed, so a later test that counts rows, such as the simulator list
        // test, starts from none.
        for (Device d : lib().getDeviceList()) lib().deleteDevice(d);
        lib().setSupportedTransports(Arrays.asList(Flavor.SUPPORTED_TRANSPORTS));
    }

    private static Class<?> navigate(Activity from, int itemId) {
        Menu menu = ((NavigationView) from.findViewById(R.id.nav_view)).getMenu();
        // A hidden item fails here rather than being tapped where a user could not tap it.
        assertTrue("item shown", menu.findItem(itemId).isVisible());
        // Goes through the menu as a tap would, reaching the activity's onNavigationItemSelected.
        menu.performIdentifierAction(itemId, 0);
        // Robolectric removes the intent it returns, so each call sees only the start it caused.
        Intent started = shadowOf(from).getNextStartedActivity();
        // No start: MainDrawerActivity only closes the drawer for the current screen's item.
        if (started == null) return null;
        try {
            return Class.forName(started.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void drawerReachesEachScreenItNames() {
        SensorListActivity list = Robolectric.buildActivity(SensorListActivity.class).setup().get();
        // Expected to start nothing, because this is SensorListActivity's own item.
        assertNull("own item starts nothing", navigate(list, R.id.opt_sensor_list));
        assertEquals(DeviceListActivity.class, navigate(list, R.id.opt_devices));
        assertEquals(SavedChartListActivity.class, navigate(list, R.id.opt_saved_charts));
        assertEquals(GlobalSettingsActivity.class, navigate(list, R.id.opt_settings));
        Menu menu = ((NavigationView) list.findViewById(R.id.nav_view)).getMenu();
        // Hidden because the default transports lack the simulated one.
        assertFalse("no simulators in this flavor", menu.findItem(R.id.opt_simulators).isVisible());

        // setupDrawer decides the item's visibility when the activity is created, so a new
        // activity is built after the transport is added.
        supportSimulated();
        Activity charts = Robolectric.buildActivity(SavedChartListActivity.class).setup().get();
        assertEquals(SensorListActivity.class, navigate(charts, R.id.opt_sensor_list));
        assertEquals(SimulatorListActivity.class, navigate(charts, R.id.opt_simulators));
    }

    @Test
    public void deletingSavedChartAsksFirstThenRemovesIt() {
        Device device = lib().createDevice(RuntimeEnvironment.getApplication(), "87654321", ThermaLib.Transport.WS_THERMACLOUD);
        SensorInfo sensorInfo = new SensorInfo(device.getSensor(0));
        sensorInfo.createSimulatedHistory(10, 30);
        sensorInfo.persistHistory(RuntimeEnvironment.getApplication(), "to delete");
        DataPersistor persistor = DataPersistor.instance(RuntimeEnvironment.getApplication());
        long chartId = -1;
        for (SavedChart chart : persistor.getSavedCharts()) {
            // Saved charts are found by name here. The id is the save time in milliseconds, and it
            // stays -1 if no chart matched.
            if (chart.getName().equals("to delete")) chartId = chart.getSavedAtMillis();
        }

        Bundle extras = new Bundle();
        Util.storeSavedChartIdInBundle(extras, chartId);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SavedChartActivity.class).putExtras(extras);
        SavedChartActivity activity = Robolectric.buildActivity(SavedChartActivity.class, intent).setup().get();
        activity.findViewById(R.id.deleteButton).performClick();
        // Runs posted work, so the confirmation dialog is showing before the test looks it up.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Nothing is deleted until the positive button is pressed.
        assertNotNull("still there while asking", persistor.getSavedChart(chartId));
        // The positive button makes ChartDialogFragment_DeleteSavedChart pass the fragment to its
        // listener's deleteSavedChart.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(persistor.getSavedChart(chartId));
        // After the delete, the chart screen closes itself.
        assertTrue(activity.isFinishing());
        persistor.close();
    }

    @Test
    public void simulatorListAddsDeviceAndOpensItsParameters() {
        supportSimulated();
        SimulatorListActivity activity = Robolectric.buildActivity(SimulatorListActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_add);

        // The <fragment> tag gives its id to the fragment's root, the RecyclerView.
        RecyclerView rv = (RecyclerView) activity.getSupportFragmentManager()
                .findFragmentById(R.id.simulatorListFragment).getView();
        // Measure and layout are needed before the RecyclerView binds rows; without them there is
        // no view holder to click.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        // One row: the device just added, since restoreLibrary emptied the library.
        assertEquals(1, rv.getAdapter().getItemCount());
        // The row tap reaches onSimulatorTapped on the activity, which starts the parameters
        // screen.
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SimulatorParametersActivity.class.getName(), started.getComponent().getClassName());
        // The extra carries the device address, which the parameters screen uses to find the
        // device.
        Device device = lib().getDeviceWithAddress(started.getStringExtra("uk.co.galnorio.thermaq.DEVICEADDRESS"));
        assertEquals(ThermaLib.Transport.SIMULATED, device.getTransportType());
        Activity params = Robolectric.buildActivity(SimulatorParametersActivity.class, started).setup().get();
        assertEquals(device.getDeviceName(), ((TextView) params.findViewById(R.id.deviceName)).getText().toString());
    }

    @Test
    @Config(qualifiers = "de-rDE")      // a locale that writes a comma for the decimal point
    public void simulatorParametersSaveOnlyWhenEveryFieldIsANumber() {
        SimulatedDevice device = FreshApp.steadySimulator(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimulatorParametersActivity.class)
                .putExtra("uk.co.galnorio.thermaq.DEVICEADDRESS", device.getDeviceAddress());
        Activity params = Robolectric.buildActivity(SimulatorParametersActivity.class, intent).setup().get();
        EditText start1 = (EditText) params.findViewById(R.id.sensor1).findViewById(R.id.startReading);
        EditText step2 = (EditText) params.findViewById(R.id.sensor2).findViewById(R.id.readingStep);
        // Kept as the form shows it, in this locale's number format.
        String shownStep2 = step2.getText().toString();

        start1.setText("25.5");
        // One empty field must block the whole save, including sensor 1's valid start reading.
        step2.setText("");
        params.findViewById(R.id.saveButton).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.invalid_input), ShadowToast.getTextOfLatestToast());
        assertFalse(params.isFinishing());
        assertEquals(20f, device.getSensorParameters(0).initialReading, 0f);    // nothing saved

        step2.setText(shownStep2);                                 // the value as the form shows it
        params.findViewById(R.id.saveButton).performClick();
        // With every field a number, the save goes through and closes the screen.
        assertTrue(params.isFinishing());
        // 25.5 typed with a point is expected to be read as 25.5, despite the German locale.
        assertEquals(25.5f, device.getSensorParameters(0).initialReading, 0f);
    }
}
