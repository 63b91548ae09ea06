package uk.co.galnorio.thermaq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import uk.co.galnorio.thermalib.Device;

/**
 * The live and saved chart screens' chart: ShinobiChartFragmentHolder driven the way LiveChartFragment
 * (setupChart, setUnit, draw of the sensor history) and SavedChartFragment (setupChart, drawSaved) drive it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartHolderTest {

    private static final long T0 = 1500000000000L;
    private static final long MINUTE = 60000L;

    private ShinobiChartFragmentHolder holder;
    private ShinobiChart chart;

    @Before
    public void setUp() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        holder = new ShinobiChartFragmentHolder(activity);
        holder.setId(R.id.chartHolder);
        activity.setContentView(holder);
        SupportChartFragment inner = new SupportChartFragment();
        activity.getSupportFragmentManager().beginTransaction().add(R.id.chartHolder, inner).commitNow();
        holder.setChartFragment(inner);
        holder.setupChart();
        chart = inner.getShinobiChart();
    }

    @Test
    public void liveSeriesFollowReadingsAndAlarmLimits() throws Exception {
        holder.setUnit(Device.Unit.CELSIUS);
        List<SensorEvent> history = new ArrayList<>();
        history.add(new SensorReading(T0, 20f, 30f, 10f));
        history.add(new SensorReading(T0 + MINUTE, 22f, 30f, 10f));
        holder.draw(history, true);
        assertRange(10, 30, chart.getYAxis().getDataRange());

        // A reading above the high alarm and a lowered low alarm: appended, not replotted.
        history.add(new CheckpointEvent(T0 + MINUTE + 1000));
        history.add(new SensorReading(T0 + 2 * MINUTE, 35f, 30f, 5f));
        holder.draw(history, false);
        assertRange(5, 35, chart.getYAxis().getDataRange());
        assertEquals(new Date(T0 + 2 * MINUTE), chart.getXAxis().getDataRange().getMaximum());
        assertCovers(chart.getYAxis().getCurrentDisplayedRange(), 5, 35);
        assertTrue(shows(holder.mChartCharacteristics.graphColor));
        assertTrue(shows(holder.mChartCharacteristics.highAlarmColor));
        assertTrue(shows(holder.mChartCharacteristics.lowAlarmColor));

        history.add(new SensorReading(T0 + 3 * MINUTE, 25f, 30f, 5f));
        holder.draw(history, true);
        assertEquals("each reading plotted once", 4, plottedReadings());
    }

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

        holder.setUnit(Device.Unit.FAHRENHEIT);
        history.add(new SensorReading(T0 + 2 * MINUTE, 21f, 30f, 10f));
        holder.draw(history, false);
        assertRange(50, 86, chart.getYAxis().getDataRange());
        assertCovers(chart.getYAxis().getCurrentDisplayedRange(), 50, 86);
    }

    @Test
    public void savedChartIsDrawnFromItsSavedReadings() {
        holder.drawSaved(Arrays.asList(saved(T0, 20f), saved(T0 + MINUTE, 25f), saved(T0 + 2 * MINUTE, 22f)),
                Device.Unit.FAHRENHEIT);
        assertEquals(new Date(T0), chart.getXAxis().getDataRange().getMinimum());
        assertEquals(new Date(T0 + 2 * MINUTE), chart.getXAxis().getDataRange().getMaximum());
        assertRange(50, 86, chart.getYAxis().getDataRange());
        assertCovers(chart.getXAxis().getCurrentDisplayedRange(), T0, T0 + 2 * MINUTE);
        assertCovers(chart.getYAxis().getCurrentDisplayedRange(), 50, 86);
        assertTrue(shows(holder.mChartCharacteristics.graphColor));
    }

    private static SavedSensorReading saved(long millis, float value) {
        SavedSensorReading reading = new SavedSensorReading();
        reading.setTimestampMillis(millis);
        reading.setValue(value);
        reading.setHighAlarm(30f);
        reading.setLowAlarm(10f);
        return reading;
    }

    private static double value(Object rangeEnd) {
        return rangeEnd instanceof Date ? ((Date) rangeEnd).getTime() : ((Number) rangeEnd).doubleValue();
    }

    private static void assertRange(double min, double max, Range<?> range) {
        assertEquals(min, value(range.getMinimum()), 0.01);
        assertEquals(max, value(range.getMaximum()), 0.01);
    }

    private static void assertCovers(Range<?> range, double min, double max) {
        assertTrue(range + " covers " + min + ".." + max,
                value(range.getMinimum()) <= min && value(range.getMaximum()) >= max);
    }

    /** Whether the laid-out chart, drawn, has a pixel of this colour. */
    private boolean shows(int color) {
        shadowOf(Looper.getMainLooper()).idle();
        int width = holder.getWidth();
        int height = holder.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        holder.draw(new Canvas(bitmap));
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
