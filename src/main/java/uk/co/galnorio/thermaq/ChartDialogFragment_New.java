/*
 * Asks, before a new chart is started, whether to save the current one first. Yes opens
 * ChartDialogFragment_SaveChart with clearing requested, so the chart is saved and then cleared
 * there. No clears at once through the host's listener, and Cancel only shows a toast.
 */
package uk.co.galnorio.thermaq;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

public class ChartDialogFragment_New extends ChartDialogFragment
{
    private SensorInfo mSensorInfo;

    static ChartDialogFragment_New instance(SensorInfo sensorInfo)
    {
        // The sensor goes into the arguments rather than a field so that it survives the fragment
        // being recreated.
        ChartDialogFragment_New frag = new ChartDialogFragment_New();
        frag.setArgsFromSensorInfo(sensorInfo);
        return frag;
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Resolved once per fragment creation; Yes passes it on to the save dialog.
        mSensorInfo = getSensorInfoFromArgs();
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.new_chart)
                .setMessage(R.string.save_before_clearing)
                .setPositiveButton(R.string.chart_save_yes,
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int id)
                            {
                                // shouldClear is true, so the save dialog clears the chart after
                                // saving; cancelling that dialog leaves the chart unchanged.
                                ChartDialogFragment_SaveChart.instance(mSensorInfo, true)
                                                             .show(getFragmentManager(), "SaveBeforeClearingFrag");
                            }
                        }
                )
                .setNegativeButton(R.string.chart_save_no,
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int id)
                            {
                                mListener.clearChart(ChartDialogFragment_New.this);
                            }
                        }
                )
                .setNeutralButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            // Dismissing with back or an outside touch calls no listener and shows
                            // no toast.
                            @Override public void onClick(DialogInterface dialog, int id)
                            {
                                Toast.makeText(getContext(), R.string.cancelled, Toast.LENGTH_SHORT).show();
                            }
                        }
                )
                .setCancelable(true);

        return builder.create();
    }
}
