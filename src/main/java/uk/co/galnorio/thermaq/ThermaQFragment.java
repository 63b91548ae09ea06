/*
 * Base fragment that keeps ThermaLib client callbacks and SensorManager change callbacks
 * subscribed only while it is resumed. Subclasses pass callbacks through the setters, onResume
 * registers them and onPause removes them. The ThermaLib reference is fetched lazily from the
 * shared instance in TL and dropped on detach.
 */
package uk.co.galnorio.thermaq;

import android.content.Context;
import android.support.v4.app.Fragment;

import java.util.List;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.ThermaLib;

public class ThermaQFragment extends Fragment {

    @SuppressWarnings("unused")
    private static final String TAG = "TLFragment";
    @SuppressWarnings("CanBeFinal")
    private String mLogTag;
    private Object mCallbackHandle;
    private ThermaLib mThermaLib;
    private ThermaLib.ClientCallbacks mThermaLibCallbacks;
    private SensorManager.Callbacks mSensorManagerCallbacks;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        if (mThermaLib != null) {
            // Dropping the reference does not affect the shared instance; getThermaLib fetches the
            // same object again later.
            mThermaLib = null;
        }
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mThermaLibCallbacks != null) {
            // Callbacks set after onResume are not registered until the next resume. The returned
            // handle is needed for deregistration.
            mCallbackHandle = getThermaLib().registerCallbacks(mThermaLibCallbacks, mLogTag);
        }
        if (mSensorManagerCallbacks != null) {
            SensorManager.instance(getContext()).subscribeToChanges(mSensorManagerCallbacks);
        }
    }

    @Override
    public void onPause() {
        if (mCallbackHandle != null) {
            // The field is used directly because a handle exists only after getThermaLib set it in
            // onResume.
            mThermaLib.deregisterCallbacks(mCallbackHandle);
            mCallbackHandle = null;
        }
        if (mSensorManagerCallbacks != null) {
            SensorManager.instance(getContext()).unsubscribeFromChanges(mSensorManagerCallbacks);
        }
        super.onPause();
    }

    protected void setThermaLibCallbacks(ThermaLib.ClientCallbacks callbacks, String logTag) {
        mThermaLibCallbacks = callbacks;
        mLogTag = logTag;
    }

    protected void setSensorManagerCallbacks(SensorManager.Callbacks sensorManagerCallbacks) {
        mSensorManagerCallbacks = sensorManagerCallbacks;
    }

    protected ThermaLib getThermaLib() {
        if (mThermaLib == null) {
            mThermaLib = TL.get(getContext());
        }
        return mThermaLib;
    }

    protected List<Device> getDeviceList() {
        return getThermaLib().getDeviceList();
    }
}
