/*
 * Exports one saved chart as a CSV file in a csvs folder inside the app's external files
 * directory. The constructor takes the unit and the save time from the chart. writeChartData
 * deletes the previous export, creates a newly named file, writes a header and one row per
 * reading, and reports success. The last file is kept in a static field that getFile returns.
 */
package uk.co.galnorio.thermaq;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.Sensor;

class CsvChartWriter {

    private static final String TAG = "CsvChartWriter";

    private static final DateFormat CsvDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final DateFormat FilenameDateTimeFormat = new SimpleDateFormat("yyMMddHHmmss");

    private final Context mContext;
    private final SavedChart mSavedChart;
    private final Device.Unit mUnit;
    private final Date mSaveDate;

    @SuppressWarnings("FieldCanBeLocal")
    private static File CsvFile;


    CsvChartWriter(Context context, SavedChart savedChart) {
        mContext = context;
        mSavedChart = savedChart;
        mUnit = Util.unitFromOrdinal(savedChart.getUnitOrdinal());
        mSaveDate = new Date(savedChart.getSavedAtMillis());

    }

    boolean writeChartData(String chartData) {
        boolean ret = false;

        try {
            if (CsvFile != null && CsvFile.exists()) {
                CsvFile.delete();
            }

            // mkdir creates only the csvs folder and no missing parents; if it fails, the
            // exception thrown below goes to the catch.
            File dir = new File(mContext.getExternalFilesDir(null), "csvs/");
            if (! dir.exists()) {
                boolean dirCreated = dir.mkdir();
                if (! dirCreated) {
                    Log.e(TAG, "Could not create csv directory");
                    throw new Exception("Could not create csv directory");
                }

            }

            CsvFile = new File(dir, makeFileName());
            // createNewFile returns false when a file of that name already exists, and the method
            // then returns false without writing or showing a toast.
            if (CsvFile.createNewFile()) {
                PrintWriter pw = new PrintWriter(CsvFile);
                writeColumnHeadings(mUnit, pw);
                writeBody(pw, chartData);
                pw.close();
                ret = true;
            }
        } catch (Exception x) {
            // Any exception is logged and reported with a toast, and the method returns false.
            Log.e(TAG, "Error writing chart data", x);
            Toast.makeText(mContext, R.string.cannot_create_graph_csv, Toast.LENGTH_LONG).show();
        }

        return ret;
    }

    private void writeBody(PrintWriter pw, String extraInfo) {
        // Line n of chartData fills the last column of row n; lines beyond the number of readings
        // are dropped, and rows beyond the lines get an empty column.
        String[] extraInfoLines = extraInfo.split("\n");
        int iExtra = 0;
        Calendar cal = new GregorianCalendar();
        long sessionStartMillis = 0, timestamp;

        for (SavedSensorReading ssr : mSavedChart.getReadings()) {
            timestamp = ssr.getTimestampMillis();
            if (sessionStartMillis==0) sessionStartMillis = timestamp;
            cal.setTimeInMillis(timestamp);
            // Ten columns: date-time, elapsed time since the first reading (90000 ms for a reading
            // 90 s after it), value, high alarm, low alarm, four empty columns, then the extra
            // line; the header names only the first five.
            pw.format("%s,%s,%s,%s,%s,,,,,%s\n",
                    CsvDateTimeFormat.format(cal.getTime()),
                    Util.makeElapsedTimeHHMMSS(timestamp - sessionStartMillis),
                    formatValue(ssr.getValue()),
                    formatValue(ssr.getHighAlarm()),
                    formatValue(ssr.getLowAlarm()),
                    iExtra < extraInfoLines.length ? extraInfoLines[iExtra] : ""
            );
            iExtra++;
        }

    }

    private void writeColumnHeadings(Device.Unit unit, PrintWriter pw) {
        pw.printf("%s,%s,%s,%s,%s\n",
                mContext.getString(R.string.csv_header_datetime),
                mContext.getString(R.string.csv_header_elapsed),
                mContext.getString(unit == Device.Unit.CELSIUS
                        ? R.string.csv_header_reading_celsius
                        : R.string.csv_header_reading_fahrenheit),
                mContext.getString(R.string.csv_header_high_alarm),
                mContext.getString(R.string.csv_header_low_alarm)
        );
    }

    private String makeFileName() {
        // Gives ProductName_serial_sensor_savetime[_suffix].csv, where sensor is the stored
        // zero-based index plus one, so index 0 shows as 1.
        StringBuilder buf = new StringBuilder(Defs.ProductName);
        buf.append("_")
            .append(String.format("%s%s%d",
                    mSavedChart.getSerialNumber(),
                    "_",
                    mSavedChart.getSensorIndex() + 1
            ))
            .append("_")
            .append(FilenameDateTimeFormat.format(mSaveDate));
        String suffix = makeSuffix(mSavedChart.getName(), mSavedChart.getSensorNickname(), "_");
        if (isSet(suffix)) {
            // A path separator in a name would point into a folder that does not exist.
            buf.append("_")
                .append(suffix.replace(File.separatorChar, '_'));
        }
        buf.append(".csv");
        return buf.toString();
    }

    /**
     * With both names set, a title containing the nickname is used alone, otherwise nickname, sep,
     * title: "Roast" and "Oven" with "_" give Oven_Roast, while "Oven roast" stays as is.
     * Otherwise a non-null title is returned even if empty, else the nickname, which may be null.
     */
    static String makeSuffix(String graphTitle, String sensorNickname, String sep) {
        if (sep == null) sep = "";
        String suffix;
        if (isSet(graphTitle) && isSet(sensorNickname)) {
            if (graphTitle.indexOf(sensorNickname) >= 0) {
                suffix = graphTitle;
            } else {
                suffix = String.format("%s%s%s", sensorNickname, sep, graphTitle);
            }
        } else if (graphTitle != null) {
            suffix = graphTitle;
        } else {
            suffix = sensorNickname;
        }
        return suffix;
    }

    public File getFile() { return CsvFile; }

    private static boolean isSet(String s) {
        return s != null && s.length()>0;
    }

    // -9999 marks a missing value. A decimal point in every locale, since a comma would split the
    // value across columns.
    private String formatValue(float reading) {
        // Other values are converted to the chart's unit and printed with two decimals, so a
        // converted 21.456 prints as 21.46.
        return reading == Sensor.NO_VALUE
                ? ""
                : String.format(Locale.US, "%.2f", Util.convertToUnit(reading, mUnit));
    }
}
