/*
 * Base dialog for advanced device settings: forTransport picks the BLE or cloud subclass for a
 * transport code. While the dialog is resumed, it keeps the library callbacks registered that the
 * subclass stored through setCallbacks. The callbacks are dropped again on pause, so subclasses
 * must store them before onResume, which they do in their constructors.
 */
package uk.co.galnorio.thermaq;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.view.View;

import uk.co.galnorio.thermalib.ThermaLib;

public class AdvancedSettings extends DialogFragment {

    private Object mCallbackHandle;
    private String mLogTag;
    private ThermaLib mThermaLib;
    private ThermaLib.ClientCallbacks mThermaLibCallbacks;
    protected View mView;

    public static AdvancedSettings forTransport(int type) {
        AdvancedSettings result;
        switch (type) {
            case ThermaLib.Transport.BLUETOOTH_LE:
                result = new AdvancedSettingsBLE();
                break;
            case ThermaLib.Transport.WS_THERMACLOUD:
                result = new AdvancedSettingsWiFi();
                break;
            // Any unrecognised transport code gets the BLE dialog.
            default:
                result = new AdvancedSettingsBLE();
                break;
        }
        return result;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mThermaLib = TL.get(context);
    }

    @Override
    public void onPause() {
        // The handle is non-null only between resume and pause; clearing it stops a second pause
        // from deregistering twice.
        if (mCallbackHandle != null) {
            mThermaLib.deregisterCallbacks(mCallbackHandle);
            mCallbackHandle = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no stored callbacks nothing is registered, and onPause then skips deregistration.
        if (mThermaLibCallbacks != null) {
            mCallbackHandle = mThermaLib.registerCallbacks(mThermaLibCallbacks, mLogTag);
        }
    }

    protected void setCallbacks(ThermaLib.ClientCallbacks callbacks, String logTag) {
        mThermaLibCallbacks = callbacks;
        mLogTag = logTag;
    }
}
