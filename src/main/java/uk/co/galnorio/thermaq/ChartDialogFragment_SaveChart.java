/*
 * Asks for a chart name, then saves the chart through the host's listener and optionally clears it
 * afterwards. onCreate reads the sensor and the clear flag from the fragment arguments. The dialog
 * view is filled in with the sensor's nickname as the starting name, its full name and the time
 * span its history covers.
 */
package uk.co.galnorio.thermaq;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class ChartDialogFragment_SaveChart extends ChartDialogFragment
{
    /**
     * Formats the start and end of the history year first, to the minute.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy.MM.dd HH:mm");
    /**
     * Arguments key for whether to clear the chart after saving.
     */
    private static String ARG_SHOULD_CLEAR = "asclr";
    private final Calendar mCalendar = GregorianCalendar.getInstance();
    private boolean mShouldClear;
    private SensorInfo mSensorInfo;

    public static ChartDialogFragment_SaveChart instance(SensorInfo sensorInfo, boolean shouldClear)
    {
        ChartDialogFragment_SaveChart frag = new ChartDialogFragment_SaveChart();
        frag.setArgsFromSensorInfo(sensorInfo);
        // setArgsFromSensorInfo has just created the Bundle, so getArguments is not null here.
        frag.getArguments().putBoolean(ARG_SHOULD_CLEAR, shouldClear);
        return frag;
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mSensorInfo = getSensorInfoFromArgs();
        // Bundle.getBoolean returns false when the key is absent, so no clear happens.
        mShouldClear = getArguments().getBoolean(ARG_SHOULD_CLEAR);
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int id)
            {
                Dialog d = (Dialog) dialog;
                TextView chartNameTV = (TextView) d.findViewById(R.id.chartName);
                // Reads the field as the user left it, not the prefilled nickname; an empty field
                // passes an empty string.
                String name = chartNameTV.getText().toString();
                // Saving is requested before clearing, so the chart still has its data when it is
                // saved.
                mListener.saveChart(ChartDialogFragment_SaveChart.this, name);
                if (mShouldClear) {
                    mListener.clearChart(ChartDialogFragment_SaveChart.this);
                }
            }
        })
        .setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                })
         .setView(makeChartTitleView());
        return builder.create();
     }

    private View makeChartTitleView()
    {
        View view = View.inflate(getContext(), R.layout.saved_chart_title, null);
        // The nickname is only the starting text of the editable name field.
        Util.setOptionalTextView((TextView) view.findViewById(R.id.chartName), mSensorInfo.getNickname());
        Util.setOptionalTextView(view, R.id.sensorName, mSensorInfo.fullName());
        Util.setOptionalTextView(view, R.id.chartElapsedTime, makeTimespanString(mSensorInfo.getHistory()));
        return view;
    }

    private String makeTimespanString(List<SensorEvent> readings)
    {
        String ans = "";
        // Takes the first and last entries as the start and end. Null or empty history gives an
        // empty string, and a single reading gives the same time at both ends.
        if (readings != null && readings.size() > 0) {
            ans = Util.makeTimeSpanString(readings.get(0).getTimestampMillis(),
                    readings.get(readings.size()-1).getTimestampMillis(),
                    mCalendar, DATE_FORMAT, " to ");
        }
        return ans;
    }
}
