/*
 * Shows a single sensor: its nickname, current reading, max/min/high/low values, device type and a
 * Wi-Fi overdue warning. In onAttach the sensor is resolved from the address stored in the
 * arguments by newInstance, or else the first known sensor is used. A SensorManager callback then
 * refreshes the views on every update. The views are refreshed through setFields from
 * onCreateView, onResume, that callback and update. Each view is null-checked because a refresh
 * can arrive before the views exist.
 */
package uk.co.galnorio.thermaq;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.Sensor;

public class SingleSensorFragment extends ThermaQFragment {
    private static final String TAG = "SingleSensor";
    private TextView mUserDefinedName;
    private ReadingView mReadingView;
    private DeviceTypeIndicator mDeviceTypeIndicator;

    private SensorInfo mSensorInfo;
    private Sensor mSensor;
    private WiFiOverdueWarningButton mOverdueWarning;
    private MaxMinHighLowView mMaxMinHighLowView;
    private boolean mWasOverdue = false;

    public SingleSensorFragment() {
    }

    /**
     * The address goes in the fragment arguments so the fragment can find its sensor again when
     * the framework recreates it.
     */
    public static SingleSensorFragment newInstance(SensorAddress sa) {
        SingleSensorFragment fragment = new SingleSensorFragment();
        Bundle args = new Bundle();
        Util.storeSensorAddressInBundle(args, sa);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void resolveSensorInfo() {
        SensorAddress addr = null;

        Bundle args = getArguments();
        if (args != null) {
            addr = Util.getSensorAddressFromBundle(args);
        }

        SensorManager sm = SensorManager.instance(getContext());

        if (addr != null) {
            mSensorInfo = sm.findSensorInfo(addr);
        } else {
            // With no address, the first sensor in the manager's list is shown, which assumes at
            // least one sensor exists.
            mSensorInfo = sm.getSensorInfoList().get(0);
        }

        mSensor = mSensorInfo.getSensor();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Resolved before the callbacks are registered, because the callbacks object is built
        // around mSensorInfo.
        resolveSensorInfo();
        setSensorManagerCallbacks(new SensorManager.Callbacks(mSensorInfo) {
            @Override
            void onSensorUpdate() {
                SingleSensorFragment.this.setFields();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_single_sensor, container, false);
        mUserDefinedName = (TextView)view.findViewById(R.id.nickname);
        mMaxMinHighLowView = (MaxMinHighLowView)view.findViewById(R.id.maxMinHighLow);
        mReadingView = (ReadingView)view.findViewById(R.id.readingView);
        mDeviceTypeIndicator = (DeviceTypeIndicator)view.findViewById(R.id.deviceTypeIndicator);
        mOverdueWarning = (WiFiOverdueWarningButton) view.findViewById(R.id.buttonOverdueWarning);

        setFields();
        return view;
    }

    private void setFields() {
        String userDefinedName = mSensorInfo.getNickname();
        // Still null until onCreateView has run.
        if (mUserDefinedName != null) {
            // A null or empty nickname hides the field completely, so it takes no space.
            if (userDefinedName != null && userDefinedName.length() > 0) {
                mUserDefinedName.setText(userDefinedName);
                mUserDefinedName.setVisibility(View.VISIBLE);
            } else {
                mUserDefinedName.setVisibility(View.GONE);
            }
        }


        updateDeviceTypeIndicator();
        updateReadingView();
        updateMaxMinHighLow();
        updateOverdueWarning();
    }

    private void updateDeviceTypeIndicator() {
        Device device = mSensorInfo.getDevice();

        if (device != null) {
            if (mDeviceTypeIndicator != null) {
                mDeviceTypeIndicator.setFromDevice(device);
            }
        }
    }

    private void setText(TextView textView, String text) {
        if (textView != null) {
            textView.setText(text);
        }
    }

    void update(SensorInfo si) {
        // Compares identity, so only this exact SensorInfo object triggers a refresh.
        if (si == mSensorInfo) {
            setFields();
        }
    }

    private void updateReadingView() {
        if (mReadingView != null && mSensorInfo != null) {
            mReadingView.update(mSensorInfo);
        }
    }

    private void updateMaxMinHighLow() {
        if (mMaxMinHighLowView != null && mSensorInfo != null) {
            mMaxMinHighLowView.update(mSensorInfo);
        }
    }

    private void updateOverdueWarning() {
        if (mOverdueWarning != null) {
            // With no device, the time string keeps its previous value.
            if(mSensorInfo.getDevice() != null) {
                mOverdueWarning.setTimeString(mSensorInfo.getDevice().getNextTransmission());
            }
            // The warning button is enabled only while the sensor is overdue.
            mOverdueWarning.setEnabled(mSensorInfo.isOverdue());
        }
        // mWasOverdue is only ever set to true, so the late-device event fires at most once per
        // fragment instance.
        if(mWasOverdue != mSensorInfo.isOverdue() && mSensorInfo.isOverdue() == true) {
            mWasOverdue = mSensorInfo.isOverdue();
            Analytics.getInstance().deviceLate();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on return so that changes made while paused are shown.
        setFields();
    }
}
