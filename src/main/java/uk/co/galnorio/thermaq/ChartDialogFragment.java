/*
 * Base for the chart dialogs. The hosting activity must implement ChartDialogListener, which
 * receives the save and clear requests. The sensor travels in the fragment arguments as a
 * SensorAddress and is looked up again through SensorManager.
 */
package uk.co.galnorio.thermaq;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ChartDialogFragment extends DialogFragment
{
    interface ChartDialogListener
    {
        void saveChart(DialogFragment dialog, String chartName);
        void clearChart(DialogFragment dialog);
    }

    ChartDialogFragment.ChartDialogListener mListener;

    @Override public void onAttach(Context context)
    {
        super.onAttach(context);
        try {
            // If the host does not implement the listener, attaching fails with a
            // ClassCastException naming the context.
            mListener = (ChartDialogFragment.ChartDialogListener) context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ChartDialogListener");
        }
    }

    protected void setArgsFromSensorInfo(SensorInfo sensorInfo)
    {
        Bundle args = new Bundle();
        Util.storeSensorAddressInBundle(args, SensorAddress.fromSensorInfo(sensorInfo));
        setArguments(args);
    }

    protected SensorInfo getSensorInfoFromArgs()
    {
        SensorInfo ret = null;
        // Returns null when no arguments were set.
        Bundle args = getArguments();
        if (args != null) {
            SensorAddress sensorAddress = Util.getSensorAddressFromBundle(args);
            ret = SensorManager.instance(getContext()).findSensorInfo(sensorAddress);
        }
        return ret;
    }
}
