/*
 * Tests the chart holder the live and saved chart screens use, and the saved-chart list's mini
 * chart, with native graphics so that drawn pixels and text positions can be inspected. setUp puts
 * a ShinobiChartFragmentHolder and its chart fragment in a bare activity and calls setupChart
 * before any test draws. Tests feed histories through draw, where true replots and false appends,
 * and through drawSaved, then check axis ranges, drawn colours and, by reflection, private counts.
 * The mini chart builds its drawing on a worker thread, so drawnTexts polls until text appears.
 */
package uk.co.galnorio.thermaq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View.MeasureSpec;

import com.rentavan.charts.AnnotationsManager;
import com.rentavan.charts.DataAdapter;
import com.rentavan.charts.Range;
import com.rentavan.charts.ShinobiChart;
import com.rentavan.charts.SupportChartFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.Sensor;

/**
 * The live and saved chart screens' chart: ShinobiChartFragmentHolder driven the way LiveChartFragment
 * (setupChart, setUnit, draw of the sensor history) and SavedChartFragment (setupChart, drawSaved) drive it;
 * and the saved-chart list's mini chart (ChartViewOptimised).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartHolderTest {

    /**
     * A fixed base time in milliseconds; the readings are placed at whole minutes after it.
     */
    private static final long T0 = 1500000000000L;
    /**
     * One minute in milliseconds.
     */
    private static final long MINUTE = 60000L;

    private FragmentActivity activity;
    private ShinobiChartFragmentHolder holder;
    private ShinobiChart chart;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        holder = new ShinobiChartFragmentHolder(activity);
        // The id must match the container id used in the add below, or the fragment has no place
        // to attach.
        holder.setId(R.id.chartHolder);
        activity.setContentView(holder);
        SupportChartFragment inner = new SupportChartFragment();
        // commitNow makes the fragment's view exist before setChartFragment and setupChart run.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.chartHolder, inner).commitNow();
        holder.setChartFragment(inner);
        holder.setupChart();
        // The chart is read after setupChart, once the holder has configured it.
        chart = inner.getShinobiChart();
    }

    @Test
    public void liveSeriesFollowReadingsAndAlarmLimits() throws Exception {
        // The first draw passes true, a full plot: readings of 20 and 22 give a Y data range of 10
        // to 30 because the alarm lines are plotted too.
        holder.setUnit(Device.Unit.CELSIUS);
        List<SensorEvent> history = new ArrayList<>();
        history.add(new SensorReading(T0, 20f, 30f, 10f));
        history.add(new SensorReading(T0 + MINUTE, 22f, 30f, 10f));
        holder.draw(history, true);
        assertRange(10, 30, chart.getYAxis().getDataRange());

        // A reading above the high alarm and a lowered low alarm: appended, not replotted.
        history.add(new CheckpointEvent(T0 + MINUTE + 1000));
        // At 35 the reading exceeds the high alarm of 30, and the low alarm drops to 5, so the
        // appended data widen Y to 5 to 35. The checkpoint at one minute plus one second does not
        // move the X maximum past the last reading.
        history.add(new SensorReading(T0 + 2 * MINUTE, 35f, 30f, 5f));
        holder.draw(history, false);
        assertRange(5, 35, chart.getYAxis().getDataRange());
        assertEquals(new Date(T0 + 2 * MINUTE), chart.getXAxis().getDataRange().getMaximum());
        assertCovers(chart.getYAxis().getCurrentDisplayedRange(), 5, 35);
        // The reading line and both alarm lines must each leave at least one pixel of their
        // colour.
        assertTrue(shows(holder.mChartCharacteristics.graphColor));
        assertTrue(shows(holder.mChartCharacteristics.highAlarmColor));
        assertTrue(shows(holder.mChartCharacteristics.lowAlarmColor));

        history.add(new SensorReading(T0 + 3 * MINUTE, 25f, 30f, 5f));
        // A full replot of all four readings must not keep the points added earlier by the append:
        // four plotted readings, with the checkpoint not counted.
        holder.draw(history, true);
        assertEquals("each reading plotted once", 4, plottedReadings());
    }

    @Test
    public void replotFromANewStartKeepsOneAnnotationPerCheckpoint() throws Exception {
        // The second draw replaces the first history, so only the one checkpoint in the new
        // history keeps an annotation.
        holder.draw(Arrays.asList(new SensorReading(T0, 20f, 30f, 10f), new CheckpointEvent(T0 + 1000),
                new SensorReading(T0 + MINUTE, 22f, 30f, 10f)), true);
        // The history was cleared and started again, with a checkpoint of its own.
        holder.draw(Arrays.asList(new SensorReading(T0 + 5 * MINUTE, 21f, 30f, 10f),
                new CheckpointEvent(T0 + 5 * MINUTE + 1000)), true);
        // The annotation list is private to the chart's annotation manager and is read by
        // reflection.
        Field annotations = AnnotationsManager.class.getDeclaredField("annotations");
        annotations.setAccessible(true);
        assertEquals(1, ((List<?>) annotations.get(chart.getAnnotationsManager())).size());
    }

    @Test
    public void chartFragmentWithoutAContainerIsRemovedCleanly() {
        // The fragment is added by tag only, with no container view, and must be removed without
        // throwing.
        SupportChartFragment headless = new SupportChartFragment();
        activity.getSupportFragmentManager().beginTransaction().add(headless, "headless").commitNow();
        activity.getSupportFragmentManager().beginTransaction().remove(headless).commitNow();
        assertFalse(headless.isAdded());
    }

    /**
     * Reads the size of the holder's private reading adapter by reflection.
     */
    private int plottedReadings() throws Exception {
        Field adapter = ShinobiChartFragmentHolder.class.getDeclaredField("mReadingDataAdapter");
        adapter.setAccessible(true);
        return ((DataAdapter<?, ?>) adapter.get(holder)).size();
    }

    @Test
    public void unitChangeConvertsPlottedValues() {
        holder.setUnit(Device.Unit.CELSIUS);
        List<SensorEvent> history = new ArrayList<>();
        history.add(new SensorReading(T0, 20f, 30f, 10f));
        history.add(new SensorReading(T0 + MINUTE, 22f, 30f, 10f));
        holder.draw(history, true);

        // After switching to Fahrenheit, an appended draw must convert the points already plotted
        // too. The alarms of 10 and 30 °C become 50 and 86 °F, which bound the Y range, since
        // readings of 20 to 22 °C (68 to 71.6 °F) lie inside them.
        holder.setUnit(Device.Unit.FAHRENHEIT);
        history.add(new SensorReading(T0 + 2 * MINUTE, 21f, 30f, 10f));
        holder.draw(history, false);
        assertRange(50, 86, chart.getYAxis().getDataRange());
        assertCovers(chart.getYAxis().getCurrentDisplayedRange(), 50, 86);
    }

    @Test
    public void savedChartIsDrawnFromItsSavedReadings() {
        // Saved readings of 20, 25 and 22 with alarms of 30 and 10, drawn in Fahrenheit, give Y of
        // 50 to 86, the alarms converted, so saved values are read as Celsius. X spans the first
        // to the last reading.
        holder.drawSaved(Arrays.asList(saved(T0, 20f), saved(T0 + MINUTE, 25f), saved(T0 + 2 * MINUTE, 22f)),
                Device.Unit.FAHRENHEIT);
        assertEquals(new Date(T0), chart.getXAxis().getDataRange().getMinimum());
        assertEquals(new Date(T0 + 2 * MINUTE), chart.getXAxis().getDataRange().getMaximum());
        assertRange(50, 86, chart.getYAxis().getDataRange());
        assertCovers(chart.getXAxis().getCurrentDisplayedRange(), T0, T0 + 2 * MINUTE);
        assertCovers(chart.getYAxis().getCurrentDisplayedRange(), 50, 86);
        assertTrue(shows(holder.mChartCharacteristics.graphColor));
    }

    /** An axis from the first to the last reading, with each X label at its time. */
    @Test
    public void miniChartOfOldReadingsSpansThemWithLabelsAtTheirTimes() throws Exception {
        // The attribute turns the now indicator on in the mini chart.
        ChartViewOptimised mini = miniChart("cv_showNowIndicator", "true");
        List<SavedSensorReading> tenMinutes = new ArrayList<>();
        // Eleven readings, at minute 0 through minute 10 inclusive.
        for (int minute = 0; minute <= 10; minute++) tenMinutes.add(saved(T0 + minute * MINUTE, 20f));
        mini.drawSaved(tenMinutes, Device.Unit.CELSIUS);
        Map<String, Float> texts = drawnTexts(mini);
        // Ten minutes of readings: an axis of eleven minutes, labelled every three. The alarm
        // labels sit at the plot's right edge.
        String nine = new SimpleDateFormat("HH:mm").format(new Date(T0 + 9 * MINUTE));
        assertTrue(texts.keySet() + " has " + nine, texts.containsKey(nine));
        // The x of the first time label marks the plot's left edge, and the x of the "30.0" alarm
        // label marks its right edge.
        float left = texts.get(new SimpleDateFormat("HH:mm").format(new Date(T0)));
        // The nine-minute label must sit 9/11 of the way across the eleven-minute axis, to within
        // one pixel: with a left edge at 40 and a right edge at 590, it sits at 40 + 550 × 9 / 11
        // = 490.
        assertEquals(left + (texts.get("30.0") - left) * 9 / 11, texts.get(nine), 1);
    }

    @Test
    public void miniChartYAxisTakesMoreThanTenLabelsAndAFlatLine() throws Exception {
        // Twelve Y labels are allowed, and the readings of 0 and 22 with no alarms must both get a
        // label.
        ChartViewOptimised mini = miniChart("mMaxLabelsY", "12");
        mini.drawSaved(withoutAlarms(saved(T0, 0f), saved(T0 + MINUTE, 22f)), Device.Unit.CELSIUS);
        Map<String, Float> texts = drawnTexts(mini);
        assertTrue(texts.keySet().toString(), texts.containsKey("0") && texts.containsKey("22"));

        // Two equal readings give a Y range of zero; the line must still be drawn in the graph
        // colour.
        ChartViewOptimised flat = miniChart("mMaxLabelsY", "5");
        flat.drawSaved(withoutAlarms(saved(T0, 20f), saved(T0 + MINUTE, 20f)), Device.Unit.CELSIUS);
        // The returned texts are ignored; the call is made so that it fills the drawn bitmap
        // checked below.
        drawnTexts(flat);
        assertTrue(has(drawn, holder.mChartCharacteristics.graphColor));
    }

    /**
     * Changes the given readings in place, setting both alarms to NO_VALUE so only the readings
     * set the range.
     */
    private static List<SavedSensorReading> withoutAlarms(SavedSensorReading... readings) {
        for (SavedSensorReading reading : readings) {
            reading.setHighAlarm(Sensor.NO_VALUE);
            reading.setLowAlarm(Sensor.NO_VALUE);
        }
        return Arrays.asList(readings);
    }

    /**
     * Looks the attribute up by name in the app's package, so the test can set any single styled
     * attribute of the mini chart.
     */
    private ChartViewOptimised miniChart(String attribute, String value) {
        ChartViewOptimised mini = new ChartViewOptimised(activity, Robolectric.buildAttributeSet()
                .addAttribute(activity.getResources().getIdentifier(attribute, "attr", activity.getPackageName()), value)
                .build());
        // The mini chart is measured and laid out at 600 × 300, the same size as the bitmaps that
        // drawnTexts draws into.
        mini.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        mini.layout(0, 0, 600, 300);
        return mini;
    }

    /**
     * The bitmap from the latest drawnTexts pass, which the flat-line test checks for the graph
     * colour.
     */
    private Bitmap drawn;

    /** Draws the mini chart once its worker has built it, and returns each text drawn with its x. */
    private Map<String, Float> drawnTexts(ChartViewOptimised mini) throws InterruptedException {
        Map<String, Float> texts = new HashMap<>();
        // Tries up to 50 times with a 200 ms sleep each, up to 10 s in all, until one pass draws
        // at least three distinct texts. It returns the last pass's texts even when fewer
        // appeared.
        for (int tries = 0; tries < 50 && texts.size() < 3; tries++) {
            Thread.sleep(200); // the worker runs on its own thread, and is left alone meanwhile
            // Only the current pass's texts count, so a pass made before the worker finished
            // leaves no stale entries.
            texts.clear();
            drawn = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
            mini.draw(new Canvas(drawn) {
                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    // Each text is keyed by its string, so a repeated label keeps only its last x.
                    texts.put(text, x);
                    super.drawText(text, x, y, paint);
                }
            });
        }
        return texts;
    }

    /**
     * Alarms of 30 and 10 are set on every reading unless a test removes them.
     */
    private static SavedSensorReading saved(long millis, float value) {
        SavedSensorReading reading = new SavedSensorReading();
        reading.setTimestampMillis(millis);
        reading.setValue(value);
        reading.setHighAlarm(30f);
        reading.setLowAlarm(10f);
        return reading;
    }

    /**
     * Converts Date range ends to milliseconds and numeric ends to double, so both axis types
     * compare as numbers.
     */
    private static double value(Object rangeEnd) {
        return rangeEnd instanceof Date ? ((Date) rangeEnd).getTime() : ((Number) rangeEnd).doubleValue();
    }

    /**
     * Compares both ends to within 0.01.
     */
    private static void assertRange(double min, double max, Range<?> range) {
        assertEquals(min, value(range.getMinimum()), 0.01);
        assertEquals(max, value(range.getMaximum()), 0.01);
    }

    /**
     * The displayed range may be padded beyond the data, so only containment is checked.
     */
    private static void assertCovers(Range<?> range, double min, double max) {
        assertTrue(range + " covers " + min + ".." + max,
                value(range.getMinimum()) <= min && value(range.getMaximum()) >= max);
    }

    /** Whether the laid-out chart, drawn, has a pixel of this colour. */
    private boolean shows(int color) {
        // Runs pending main-looper tasks so the chart's updates are applied before the capture.
        shadowOf(Looper.getMainLooper()).idle();
        int width = holder.getWidth();
        int height = holder.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        holder.draw(new Canvas(bitmap));
        return has(bitmap, color);
    }

    /**
     * Requires an exact ARGB match, so at least one pixel must be drawn fully in the colour;
     * blended edge pixels do not count.
     */
    private static boolean has(Bitmap bitmap, int color) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int pixel : pixels) {
            if (pixel == color) {
                return true;
            }
        }
        return false;
    }
}
