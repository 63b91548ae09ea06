/*
 * Tests the live chart, saved chart list, saved chart, CSV export and global settings screens
 * against a simulated device whose readings are made predictable. Each test starts from
 * FreshApp.reset with the Bluetooth LE, cloud and simulated transports allowed. tearDown closes
 * the store, deletes every device and restores the flavor's transports. Most tests call
 * connectedSensor, open liveChart, then drive dialogs with clickForDialog and press. Readings
 * arrive as the main looper is idled, while timestamps and saved-chart keys use the wall clock, so
 * some steps also sleep the thread.
 */
package uk.co.galnorio.thermaq;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.rentavan.charts.DateTimeAxis;
import com.rentavan.charts.Range;
import com.rentavan.charts.ShinobiChart;
import com.rentavan.charts.SupportChartFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.SimulatedDevice;
import uk.co.galnorio.thermalib.ThermaLib;

/** The live chart, saved chart and global settings screens, on a connected simulated sensor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartScreensTest {

    /**
     * Not a real colour: shows() takes this value to mean any translucent magenta pixel instead of
     * an exact match.
     */
    private static final int CHECKPOINT = 0;
    private final Context ctx = RuntimeEnvironment.getApplication();
    private ThermaLib lib;
    private DataPersistor store;

    @Before
    public void setUp() throws Exception {
        FreshApp.reset();
        lib = TL.get(ctx);
        // The simulated transport is needed for connectedSensor to create a device.
        lib.setSupportedTransports(Arrays.asList(ThermaLib.Transport.BLUETOOTH_LE, ThermaLib.Transport.WS_THERMACLOUD, ThermaLib.Transport.SIMULATED));
        store = DataPersistor.instance(ctx);
    }

    @After
    public void tearDown() {
        store.close();
        // Every device is deleted so that the next test starts with none.
        for (Device d : lib.getDeviceList()) lib.deleteDevice(d);
        lib.setSupportedTransports(Arrays.asList(Flavor.SUPPORTED_TRANSPORTS));
        // A second of idling lets callbacks posted by the deletions run before the next test.
        idle(1);
    }

    private static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Readings rise 1 degree a (looper) second from 21; the app's own clock is the wall clock. */
    private SensorInfo connectedSensor() throws Exception {
        SensorManager sensors = SensorManager.instance(ctx);
        SimulatedDevice d = (SimulatedDevice) lib.createDevice(ctx, null, ThermaLib.Transport.SIMULATED);
        // With no random variation and a step of 1, each reading is exactly one degree above the
        // one before.
        d.getSensorParameters(0).randomVariation = 0f;
        d.getSensorParameters(0).readingStep = 1f;
        d.requestConnection();
        // Two seconds lets the connection complete and the first readings arrive.
        idle(2);
        return sensors.findSensorInfo(d, 0);
    }

    /**
     * The controller is kept so tests can recreate the screen or cycle its lifecycle.
     */
    private ActivityController<LiveChartActivity> liveChartScreen;

    private LiveChartActivity liveChart(SensorInfo sensor) {
        Bundle extras = new Bundle();
        Util.storeSensorAddressInBundle(extras, SensorAddress.fromSensorInfo(sensor));
        Intent intent = new Intent(ctx, LiveChartActivity.class).putExtras(extras);
        // The extras carry the sensor address the way the app encodes it; the screen is idled for
        // 2 s so the chart receives readings.
        liveChartScreen = Robolectric.buildActivity(LiveChartActivity.class, intent).setup();
        idle(2);
        return liveChartScreen.get();
    }

    private static ShinobiChart chartOf(LiveChartActivity activity) {
        // The live chart fragment is found by its tag, and the chart itself sits in that
        // fragment's child fragment manager.
        LiveChartFragment live = (LiveChartFragment) activity.getSupportFragmentManager().findFragmentByTag("chartFragment");
        return ((SupportChartFragment) live.getChildFragmentManager()
                .findFragmentById(R.id.innerChartFragment)).getShinobiChart();
    }

    /**
     * Clicks the button, runs what it posted, and returns the most recent dialog.
     */
    private static AlertDialog clickForDialog(Activity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void liveChartShowsReadingsAlarmLinesAndCheckpointsThenBackToSensor() throws Exception {
        SensorInfo sensor = connectedSensor();
        // With alarms of 40 and 10 and readings starting at 21, the readings stay between the
        // alarm lines.
        sensor.setHighAlarm(40f);
        sensor.setLowAlarm(10f);
        LiveChartActivity activity = liveChart(sensor);
        ShinobiChartFragmentHolder holder = (ShinobiChartFragmentHolder) activity.findViewById(R.id.chartHolder);
        assertEquals(View.GONE, activity.findViewById(R.id.noDataAvailable).getVisibility());
        // The toolbar title is empty; only the sensor's own title is shown.
        assertTrue("only the sensor's title", TextUtils.isEmpty(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()));
        assertTrue(shows(holder, holder.mChartCharacteristics.graphColor));
        // Only the alarm lines reach 10 and 40.
        Range<?> y = chartOf(activity).getYAxis().getDataRange();
        assertEquals(10.0, ((Number) y.getMinimum()).doubleValue(), 0.001);
        assertEquals(40.0, ((Number) y.getMaximum()).doubleValue(), 0.001);

        // No checkpoint pixels before one is inserted; after two seconds of idling the chart has
        // redrawn with the marker.
        assertFalse(shows(holder, CHECKPOINT));
        sensor.insertCheckpoint(System.currentTimeMillis());
        idle(2);
        assertTrue(shows(holder, CHECKPOINT));

        // The sensor button must start the pager for the same sensor and finish this screen.
        activity.findViewById(R.id.sensorButton).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SensorPagerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(sensor, Util.sensorInfoFromBundle(ctx, started.getExtras()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void readingsAfterACheckpointOnANewChartAreRecorded() throws Exception {
        SensorInfo sensor = connectedSensor();
        sensor.clearHistory();
        sensor.insertCheckpoint(System.currentTimeMillis());
        Thread.sleep(600); // the break marked on connecting holds readings back for 500 ms
        idle(2);
        // The newest event is a reading, so readings taken after the checkpoint are recorded.
        assertTrue(sensor.getHistory().get(sensor.getHistory().size() - 1) instanceof SensorReading);
    }

    @Test
    public void liveChartWithoutAKnownSensorShowsNoChart() throws Exception {
        // Without extras the screen adds no chart fragment.
        LiveChartActivity noExtras = Robolectric.buildActivity(LiveChartActivity.class).setup().get();
        assertNull(noExtras.getSupportFragmentManager().findFragmentByTag("chartFragment"));

        // A chart whose stored address no longer resolves, as when its device has been forgotten.
        Bundle args = new Bundle();
        // The address "forgotten" resolves to no sensor; the fragment must still reach the resumed
        // state without throwing.
        Util.storeSensorAddressInBundle(args, new SensorAddress("forgotten", 0));
        LiveChartFragment orphan = new LiveChartFragment();
        orphan.setArguments(args);
        noExtras.getSupportFragmentManager().beginTransaction().add(R.id.chartFragment, orphan).commitNow();
        assertTrue(orphan.isResumed());
    }

    @Test
    public void rotatedLiveChartClearsToNoData() throws Exception {
        LiveChartActivity activity = liveChart(connectedSensor());
        // recreate replaces the activity, so the new instance is fetched before its dialog is
        // used; NEGATIVE clears the chart to the no-data view.
        liveChartScreen.recreate();
        activity = liveChartScreen.get();
        press(clickForDialog(activity, R.id.newButton), BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noDataAvailable).getVisibility());
    }

    @Test
    public void elapsedTabLabelsFromFirstReadingAndIsKept() throws Exception {
        SensorInfo sensor = connectedSensor();
        LiveChartActivity activity = liveChart(sensor);
        DateTimeAxis axis = (DateTimeAxis) chartOf(activity).getXAxis();
        // A time 65 s after the first reading, used on both tabs.
        Date later = new Date(sensor.getHistory().get(0).getTimestampMillis() + 65000);
        assertTrue(axis.getFormattedString(later).startsWith(new SimpleDateFormat("HH:mm").format(later)));

        ((TabLayout) activity.findViewById(R.id.chartTabs)).getTabAt(1).select();
        // On the second tab the same time is shown as elapsed time: 65 s is 0:01:05.
        assertEquals("0:01:05", axis.getFormattedString(later));
        // A full lifecycle cycle must not add tabs: still two tab labels.
        liveChartScreen.pause().stop().restart().start().resume();
        assertEquals(2, FreshApp.texts(activity.findViewById(R.id.chartTabs), android.R.id.text1).size());
        // A newly opened screen keeps the second tab selected and its elapsed labels.
        LiveChartActivity again = liveChart(sensor);
        assertEquals(1, ((TabLayout) again.findViewById(R.id.chartTabs)).getSelectedTabPosition());
        assertEquals("0:01:05", ((DateTimeAxis) chartOf(again).getXAxis()).getFormattedString(later));
    }

    @Test
    public void saveChartAndNewChartSaveFirstOrClear() throws Exception {
        SensorInfo sensor = connectedSensor();
        LiveChartActivity activity = liveChart(sensor);
        AlertDialog save = clickForDialog(activity, R.id.saveButton);
        ((TextView) save.findViewById(R.id.chartName)).setText("Roast");
        press(save, BUTTON_POSITIVE);
        assertEquals(ctx.getString(R.string.chart_saved_as) + " \"Roast\"", ShadowToast.getTextOfLatestToast());
        assertEquals(sensor.getHistory().size(), store.getSavedCharts().get(0).getReadings().size());

        Thread.sleep(2); // saved charts are keyed by System.currentTimeMillis()
        // NEUTRAL cancels the new-chart dialog; POSITIVE first opens a save dialog, and the
        // history is cleared only after that save.
        press(clickForDialog(activity, R.id.newButton), BUTTON_NEUTRAL);
        assertEquals(ctx.getString(R.string.cancelled), ShadowToast.getTextOfLatestToast());
        press(clickForDialog(activity, R.id.newButton), BUTTON_POSITIVE);
        save = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) save.findViewById(R.id.chartName)).setText("Before new");
        press(save, BUTTON_POSITIVE);
        assertEquals("Before new", store.getSavedCharts().get(1).getName());
        assertEquals(0, sensor.getHistory().size());

        // Two more seconds bring new readings; NEGATIVE clears them without saving, so the saved
        // count stays at two.
        idle(2);
        assertTrue(sensor.getHistory().size() > 0);
        press(clickForDialog(activity, R.id.newButton), BUTTON_NEGATIVE);
        assertEquals(0, sensor.getHistory().size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noDataAvailable).getVisibility());
        assertEquals(2, store.getSavedCharts().size());
        // Saving with an empty history shows the nothing-to-save message instead of a name dialog.
        AlertDialog nothing = clickForDialog(activity, R.id.saveButton);
        assertEquals(ctx.getString(R.string.dialog_nothingToSave), text(nothing.findViewById(android.R.id.message)));
    }

    @Test
    public void savedChartListReloadsOpensAndSharesCsv() throws Exception {
        ActivityController<SavedChartListActivity> listController =
                Robolectric.buildActivity(SavedChartListActivity.class).setup();
        SavedChartListActivity list = listController.get();
        idle(1);
        assertEquals(View.VISIBLE, list.findViewById(R.id.noSavedCharts).getVisibility());
        // The list screen is paused while two charts are saved, so resume must reload it.
        listController.pause();
        SensorInfo sensor = connectedSensor();
        sensor.persistHistory(ctx, "Live");
        Thread.sleep(2);
        sensor.clearHistory();
        // Ten simulated readings, which give the CSV its ten data rows below a header: 11 lines in
        // all.
        sensor.createSimulatedHistory(10, 30);
        sensor.persistHistory(ctx, "Older");
        listController.resume();
        idle(1);
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recyclerView);
        assertEquals(View.GONE, list.findViewById(R.id.noSavedCharts).getVisibility());
        assertEquals(2, rows.getAdapter().getItemCount());
        View first = rows.findViewHolderForAdapterPosition(0).itemView;
        // Position 0 holds the chart saved second.
        assertEquals("Older", text(first.findViewById(R.id.chartName)));

        first.performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        SavedChartActivity chart = Robolectric.buildActivity(SavedChartActivity.class, open).setup().get();
        idle(1);
        assertEquals("Older", text(chart.findViewById(R.id.chartName)));
        chart.findViewById(R.id.emailButton).performClick();
        Intent send = shadowOf(chart).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " text/csv", send.getAction() + " " + send.getType());
        // The subject joins the prefix, "::", the chart name and the sensor's full name in
        // brackets.
        assertEquals(ctx.getString(R.string.chart_email_title_prefix) + "::Older(" + sensor.fullName() + ")",
                send.getStringExtra(Intent.EXTRA_SUBJECT));
        // getUriForFile finds the provider and its paths in the manifest, or throws.
        Uri csv = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(ctx.getString(R.string.file_provider), csv.getAuthority());
        // The file is read from the csvs folder under the external files directory, named by the
        // URI's last segment.
        List<String> lines = Files.readAllLines(
                new File(ctx.getExternalFilesDir(null), "csvs/" + csv.getLastPathSegment()).toPath());
        assertEquals(11, lines.size());
        assertTrue(lines.get(0).contains(ctx.getString(R.string.csv_header_reading_celsius)));
        assertTrue(lines.get(1).endsWith(",Older"));
    }

    @Test
    public void csvKeepsItsColumnsWhereTheDecimalSeparatorIsAComma() throws Exception {
        connectedSensor().persistHistory(ctx, "Komma");
        Locale before = Locale.getDefault();
        // The German default locale uses a comma as its decimal separator; the finally block
        // restores the previous locale for the tests that follow.
        Locale.setDefault(Locale.GERMANY);
        try {
            CsvChartWriter writer = new CsvChartWriter(ctx, store.getSavedCharts().get(0));
            assertTrue(writer.writeChartData("Komma"));
            String row = Files.readAllLines(writer.getFile().toPath()).get(1);
            // The third column must keep a point and two decimals, and the fields after it must
            // stay in place up to the chart name.
            assertTrue(row, row.matches("[^,]*,[^,]*,\\d+\\.\\d\\d,[^,]*,[^,]*,,,,,Komma"));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void globalSettingsShowDetailsAndPickAlarmTone() throws Exception {
        // The host has the default alarm sound, as a device does.
        Uri tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        // Registers media info for the default alarm tone so the ringtone can be played and
        // titled.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, tone), new ShadowMediaPlayer.MediaInfo());
        GlobalSettingsActivity activity = Robolectric.buildActivity(GlobalSettingsActivity.class).setup().get();
        assertEquals("2.0.14.6", text(activity.findViewById(R.id.versionString)));
        assertEquals(ctx.getString(R.string.contact_email), text(activity.findViewById(R.id.contact)));
        Spanned website = (Spanned) ((TextView) activity.findViewById(R.id.website)).getText();
        assertEquals(ctx.getString(R.string.website), website.getSpans(0, website.length(), URLSpan.class)[0].getURL());
        assertEquals(RingtoneManager.getRingtone(ctx, tone).getTitle(ctx), text(activity.findViewById(R.id.alarmTone)));

        activity.findViewById(R.id.alarmTone).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        assertEquals(RingtoneManager.TYPE_ALARM, picker.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0));
        // A null picked URI means silent: shown as the silent label and stored as "SILENT" in the
        // PREFS preferences.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, (Uri) null));
        assertEquals(ctx.getString(R.string.silent), text(activity.findViewById(R.id.alarmTone)));
        assertEquals("SILENT", ctx.getSharedPreferences("PREFS", 0).getString("SP_KEY_ALARM_TONE", null));
    }

    @Test
    public void globalSettingsClearSavedChartsAndForgetAllDevicesAfterAsking() throws Exception {
        SensorInfo sensor = connectedSensor();
        Device device = sensor.getDevice();
        sensor.persistHistory(ctx, "Kept until cleared");
        store.saveDevice(device);
        GlobalSettingsActivity activity = Robolectric.buildActivity(GlobalSettingsActivity.class).setup().get();
        // Each action runs only after its confirmation dialog's positive button, then a second of
        // idling.
        activity.findViewById(R.id.clearSavedGraphs).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        idle(1);
        assertTrue(store.getSavedCharts().isEmpty());

        activity.findViewById(R.id.forgetAllDevices).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        idle(1);
        // Forgetting all devices empties the library's device list, the sensor lookup and the
        // saved devices.
        assertTrue(lib.getDeviceList().isEmpty());
        assertNull(SensorManager.instance(ctx).findSensorInfo(device, 0));
        assertTrue(store.getSavedDevices().isEmpty());
    }

    /** Whether the drawn view has a pixel of this colour, or for CHECKPOINT a translucent magenta one. */
    private static boolean shows(View view, int color) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int p = bitmap.getPixel(x, y), g = Color.green(p);
                if (color == CHECKPOINT ? Color.red(p) > g + 40 && Color.blue(p) > g + 40 : p == color) return true;
            }
        }
        return false;
    }
}
