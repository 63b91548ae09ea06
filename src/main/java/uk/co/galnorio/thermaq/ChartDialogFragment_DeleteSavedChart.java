/*
 * Builds the yes/cancel dialog shown before a saved chart is deleted; the deletion itself is left
 * to mListener, which this class uses but does not set.
 */
package uk.co.galnorio.thermaq;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

/**
 * Asks before a saved chart is deleted. Only the positive button tells the host to delete it.
 */
public class ChartDialogFragment_DeleteSavedChart extends SavedChartDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Built on getActivity(), so the dialog can only be created while the fragment is
        // attached.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.delete_chart_title)
                .setMessage(R.string.delete_chart_message)
                .setPositiveButton(R.string.chart_delete_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Qualified this: a bare this here would be the anonymous click
                                // listener, not the fragment the host expects.
                                mListener.deleteSavedChart(ChartDialogFragment_DeleteSavedChart.this);
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }
}
