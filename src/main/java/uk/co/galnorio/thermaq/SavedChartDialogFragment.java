package uk.co.galnorio.thermaq;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Base for chart dialogs. The host activity must implement ChartDialogListener, and the sensor is
 * passed through the arguments bundle.
 */
public class SavedChartDialogFragment extends DialogFragment {
    interface ChartDialogListener {
        void deleteSavedChart(DialogFragment dialog);
    }

    ChartDialogListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Verify that the host activity implements the callback interface
        try {
            // Keep the ChartDialogListener so we can send events to the host
            mListener = (ChartDialogListener) context;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement ChartDialogListener");
        }
    }

    protected void setArgsFromSensorInfo(SensorInfo sensorInfo) {
        Bundle args = new Bundle();
        Util.storeSensorAddressInBundle(args, SensorAddress.fromSensorInfo(sensorInfo));
        setArguments(args);
    }

    /**
     * Returns null when no arguments were set, or whatever findSensorInfo gives for an address it
     * does not know.
     */
    protected SensorInfo getSensorInfoFromArgs() {
        SensorInfo ret = null;
        Bundle args = getArguments();
        if (args != null) {
            SensorAddress sensorAddress = Util.getSensorAddressFromBundle(args);
            ret = SensorManager.instance(getContext()).findSensorInfo(sensorAddress);
        }
        return ret;
    }
}
