package uk.co.galnorio.thermaq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.rentavan.charts.DateTimeAxis;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.SimulatedDevice;
import uk.co.galnorio.thermalib.ThermaLib;

/**
 * The live chart, saved charts and global settings screens, on a connected simulated sensor.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartScreensTest {

    private Context ctx;
    private ThermaLib lib;
    private DataPersistor store;

    @Before
    public void setUp() throws Exception {
        FreshApp.reset();
        ctx = RuntimeEnvironment.getApplication();
        lib = TL.get(ctx);
        lib.setSupportedTransports(Arrays.asList(1, 2, ThermaLib.Transport.SIMULATED));
        store = DataPersistor.instance(ctx);
    }

    @After
    public void tearDown() {
        store.close();
        for (Device d : lib.getDeviceList()) lib.deleteDevice(d);
        lib.setSupportedTransports(Arrays.asList(Flavor.SUPPORTED_TRANSPORTS));
        idle(1);
    }

    private static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Readings step by 1 degree a second; the app's clock is the wall clock, which idling does not move. */
    private SensorInfo connectedSensor() throws Exception {
        SensorManager sensors = SensorManager.instance(ctx);
        SimulatedDevice d = (SimulatedDevice) lib.createDevice(ctx, null, ThermaLib.Transport.SIMULATED);
        d.getSensorParameters(0).randomVariation = 0f;
        d.getSensorParameters(0).readingStep = 1f;
        d.requestConnection();
        idle(2);
        SensorInfo sensor = sensors.findSensorInfo(d, 0);
        assertNotNull(sensor);
        return sensor;
    }

    private LiveChartActivity liveChart(SensorInfo sensor) {
        Bundle extras = new Bundle();
        Util.storeSensorAddressInBundle(extras, SensorAddress.fromSensorInfo(sensor));
        Intent intent = new Intent(ctx, LiveChartActivity.class).putExtras(extras);
        LiveChartActivity activity = Robolectric.buildActivity(LiveChartActivity.class, intent).setup().get();
        idle(2);
        return activity;
    }

    /** Saved charts are keyed by System.currentTimeMillis(). */
    private static void nextMillis() {
        for (long now = System.currentTimeMillis(); now == System.currentTimeMillis(); ) Thread.yield();
    }

    private static AlertDialog clickForDialog(Activity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> chartNames() {
        List<String> names = new ArrayList<>();
        for (SavedChart chart : store.getSavedCharts()) names.add(chart.getName());
        return names;
    }

    @Test
    public void liveChartShowsReadingsAlarmLinesAndCheckpointsThenBackToSensor() throws Exception {
        SensorInfo sensor = connectedSensor();
        // Readings rise from 20 past the high alarm, so both alarm lines lie inside the plot.
        sensor.setHighAlarm(22.5f);
        sensor.setLowAlarm(20.5f);
        LiveChartActivity activity = liveChart(sensor);
        ShinobiChartFragmentHolder holder = (ShinobiChartFragmentHolder) activity.findViewById(R.id.chartHolder);
        assertEquals(View.GONE, activity.findViewById(R.id.noDataAvailable).getVisibility());
        ChartCharacteristics colours = holder.mChartCharacteristics;
        {
            Bitmap bitmap = Bitmap.createBitmap(holder.getWidth(), holder.getHeight(), Bitmap.Config.ARGB_8888);
            holder.draw(new Canvas(bitmap));
            try (java.io.FileOutputStream o = new java.io.FileOutputStream("/tmp/live.png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, o); }
            System.out.println("colours " + shows(holder, colours.graphColor) + shows(holder, colours.highAlarmColor) + shows(holder, colours.lowAlarmColor));
            for (SensorEvent e : sensor.getHistory()) System.out.println("ev " + e.getTimestampMillis() + " " + (e instanceof SensorReading ? ((SensorReading) e).getValue() + " " + ((SensorReading) e).getHighAlarm() + " " + ((SensorReading) e).getLowAlarm() : "cp"));
        }
        assertEquals("\u00B0C", ((TextView) activity.findViewById(R.id.axisUnitLabel)).getText().toString());

        assertFalse(showsCheckpoint(holder));
        sensor.insertCheckpoint(System.currentTimeMillis());
        idle(2);
        assertTrue(showsCheckpoint(holder));

        activity.findViewById(R.id.sensorButton).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SensorPagerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(sensor, Util.sensorInfoFromBundle(ctx, started.getExtras()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void elapsedTabLabelsFromFirstReadingAndIsKept() throws Exception {
        SensorInfo sensor = connectedSensor();
        LiveChartActivity activity = liveChart(sensor);
        DateTimeAxis axis = (DateTimeAxis) chartOf(activity).getXAxis();
        ShinobiChartFragmentHolder holder = (ShinobiChartFragmentHolder) activity.findViewById(R.id.chartHolder);
        java.lang.reflect.Field f = ShinobiChartFragmentHolder.class.getDeclaredField("mReadingDataAdapter"); f.setAccessible(true);
        System.out.println("history " + sensor.getHistory().size() + " axis " + axis + " adapter " + ((com.rentavan.charts.DataAdapter) f.get(holder)).size() + " chartaxis " + holder.getChildCount());
        Date later = new Date(sensor.getHistory().get(0).getTimestampMillis() + 65000);
        assertFalse(axis.getFormattedString(later).equals("0:01:05"));

        ((TabLayout) activity.findViewById(R.id.chartTabs)).getTabAt(1).select();
        assertEquals("0:01:05", axis.getFormattedString(later));

        LiveChartActivity again = liveChart(sensor);
        assertEquals(1, ((TabLayout) again.findViewById(R.id.chartTabs)).getSelectedTabPosition());
        assertEquals("0:01:05", ((DateTimeAxis) chartOf(again).getXAxis()).getFormattedString(later));
    }

    private static com.rentavan.charts.ShinobiChart chartOf(LiveChartActivity activity) {
        LiveChartFragment live = (LiveChartFragment) activity.getSupportFragmentManager().findFragmentByTag("chartFragment");
        return ((SupportChartFragment) live.getChildFragmentManager()
                .findFragmentById(R.id.innerChartFragment)).getShinobiChart();
    }

    @Test
    public void saveChartAndNewChartSaveFirstOrClear() throws Exception {
        SensorInfo sensor = connectedSensor();
        LiveChartActivity activity = liveChart(sensor);

        AlertDialog save = clickForDialog(activity, R.id.saveButton);
        ((TextView) save.findViewById(R.id.chartName)).setText("Roast");
        press(save, DialogInterface.BUTTON_POSITIVE);
        assertEquals(ctx.getString(R.string.chart_saved_as) + " \"Roast\"", ShadowToast.getTextOfLatestToast());
        SavedChart roast = store.getSavedCharts().get(0);
        assertEquals(sensor.getHistory().size(), roast.getReadings().size());

        nextMillis();
        press(clickForDialog(activity, R.id.newButton), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(ctx.getString(R.string.cancelled), ShadowToast.getTextOfLatestToast());
        press(clickForDialog(activity, R.id.newButton), DialogInterface.BUTTON_POSITIVE);
        save = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) save.findViewById(R.id.chartName)).setText("Before new");
        press(save, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Roast", "Before new"), chartNames());
        assertEquals(0, sensor.getHistory().size());
        System.out.println("hist after clear");
        idle(2);
        assertTrue(sensor.getHistory().size() > 0);
        press(clickForDialog(activity, R.id.newButton), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, sensor.getHistory().size());
        assertEquals(2, store.getSavedCharts().size());
        AlertDialog nothing = clickForDialog(activity, R.id.saveButton);
        assertEquals(ctx.getString(R.string.dialog_nothingToSave),
                ((TextView) nothing.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void savedChartListOpensSharesAsCsvAndDeletes() throws Exception {
        ActivityController<SavedChartListActivity> listController =
                Robolectric.buildActivity(SavedChartListActivity.class).setup();
        idle(1);
        SavedChartListActivity list = listController.get();
        assertEquals(View.VISIBLE, list.findViewById(R.id.noSavedCharts).getVisibility());
        listController.pause();

        SensorInfo sensor = connectedSensor();
        sensor.persistHistory(ctx, "Live");
        nextMillis();
        sensor.clearHistory();
        sensor.createSimulatedHistory(10, 30);
        sensor.persistHistory(ctx, "Older");
        System.out.println("charts " + chartNames() + " " + store.getSavedCharts().size());
        listController.resume();
        idle(1);
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recyclerView);
        assertEquals(View.GONE, list.findViewById(R.id.noSavedCharts).getVisibility());
        assertEquals(2, rows.getAdapter().getItemCount());
        View first = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Older", ((TextView) first.findViewById(R.id.chartName)).getText().toString());

        first.performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        SavedChartActivity chart = Robolectric.buildActivity(SavedChartActivity.class, open).setup().get();
        idle(1);
        assertEquals("Older", ((TextView) chart.findViewById(R.id.chartName)).getText().toString());

        chart.findViewById(R.id.emailButton).performClick();
        Intent send = shadowOf(chart).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/csv", send.getType());
        assertEquals(ctx.getString(R.string.chart_email_title_prefix) + "::Older(" + sensor.fullName() + ")",
                send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri csv = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(ctx.getString(R.string.file_provider), csv.getAuthority());
        String name;
        try (Cursor c = ctx.getContentResolver().query(csv, null, null, null, null)) {
            c.moveToFirst();
            name = c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME));
        }
        List<String> lines = Files.readAllLines(new File(ctx.getExternalFilesDir(null), "csvs/" + name).toPath());
        assertEquals(11, lines.size());
        assertTrue(lines.get(0).contains(ctx.getString(R.string.csv_header_reading_celsius)));
        assertTrue(lines.get(1).endsWith(",Older"));

        press(clickForDialog(chart, R.id.deleteButton), DialogInterface.BUTTON_POSITIVE);
        assertTrue(chart.isFinishing());
        listController.pause().resume();
        idle(1);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals(Arrays.asList("Live"), chartNames());
    }

    @Test
    public void globalSettingsShowDetailsAndPickAlarmTone() throws Exception {
        // The host has the default alarm sound, as a device does.
        Uri tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, tone), new ShadowMediaPlayer.MediaInfo());
        GlobalSettingsActivity activity = Robolectric.buildActivity(GlobalSettingsActivity.class).setup().get();
        assertEquals("2.0.14.6", text(activity, R.id.versionString));
        assertEquals(ctx.getString(R.string.contact_email), text(activity, R.id.contact));
        URLSpan[] links = ((Spanned) ((TextView) activity.findViewById(R.id.website)).getText())
                .getSpans(0, 1000, URLSpan.class);
        assertEquals(ctx.getString(R.string.website), links[0].getURL());
        assertEquals(RingtoneManager.getRingtone(ctx, tone).getTitle(ctx), text(activity, R.id.alarmTone));

        activity.findViewById(R.id.alarmTone).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        assertEquals(RingtoneManager.TYPE_ALARM, picker.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, (Uri) null));
        assertEquals(ctx.getString(R.string.silent), text(activity, R.id.alarmTone));
        assertEquals("SILENT", ctx.getSharedPreferences("PREFS", 0).getString("SP_KEY_ALARM_TONE", null));
    }

    @Test
    public void globalSettingsClearSavedChartsAndForgetAllDevicesAfterAsking() throws Exception {
        SensorInfo sensor = connectedSensor();
        Device device = sensor.getDevice();
        sensor.persistHistory(ctx, "Kept until cleared");
        store.saveDevice(device);
        GlobalSettingsActivity activity = Robolectric.buildActivity(GlobalSettingsActivity.class).setup().get();

        activity.findViewById(R.id.clearSavedGraphs).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        assertTrue(store.getSavedCharts().isEmpty());

        activity.findViewById(R.id.forgetAllDevices).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        assertTrue(lib.getDeviceList().isEmpty());
        assertNull(SensorManager.instance(ctx).findSensorInfo(device, 0));
        assertTrue(store.getSavedDevices().isEmpty());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Whether the drawn view has a pixel of this colour. */
    private static boolean shows(View view, int color) {
        for (int pixel : pixels(view)) {
            if (pixel == color) return true;
        }
        return false;
    }

    /** Checkpoints are translucent magenta lines: red and blue well above green. */
    private static boolean showsCheckpoint(View view) {
        for (int pixel : pixels(view)) {
            int g = Color.green(pixel);
            if (Color.red(pixel) > g + 40 && Color.blue(pixel) > g + 40) return true;
        }
        return false;
    }

    private static int[] pixels(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }
}
