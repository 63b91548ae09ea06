/*
 * Dialog showing a BLE device's serial number, model, battery, revisions, address and protocol
 * version for the delegate's current sensor, and letting the user pick an auto-off interval.
 * onAttach requires the activity to be a SettingsFragment.Delegate. onCreateView fetches the
 * sensor info, inflates the layout, then finds and fills the views. Library callbacks for device
 * updates, battery readings and connection changes refresh the fields only when they concern this
 * sensor's device. The radio listener writes the chosen interval to the device.
 * showAutoOffInterval detaches that listener while it sets the check, so showing the device's
 * value never writes it back.
 */
package uk.co.galnorio.thermaq;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.ThermaLib;

public class AdvancedSettingsBLE extends AdvancedSettings {

    private static final String TAG = "AdvancedSettingsBLE";

    private static final int REQ_ALARM_PICK = 1;

    private SettingsFragment.Delegate mDelegate;
    private SensorInfo mSensorInfo;

    private SettingsTextItem mSerialNumber;
    private SettingsTextItem mModel;
    private RadioGroup mAutoOffChooser;
    private SettingsTextItem mFirmwareRevision;
    private SettingsTextItem mSoftwareRevision;
    private SettingsTextItem mHardwareRevision;
    private SettingsTextItem mBatteryLevel;
    private SettingsTextItem mDeviceAddress;
    private SettingsTextItem mProtocolVersion;

    /**
     * Maps the chosen radio button to 0, 120, 240 or 360; any other id keeps
     * Defs.DefaultAutoOffInterval.
     */
    private RadioGroup.OnCheckedChangeListener mAutoOffChooserListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int resId) {
            int newInterval = Defs.DefaultAutoOffInterval;
            switch (resId) {
                case R.id.autoOffNever:
                    newInterval = 0;
                    break;
                case R.id.autoOff2:
                    newInterval = 120;
                    break;
                case R.id.autoOff4:
                    newInterval = 240;
                    break;
                case R.id.autoOff6:
                    newInterval = 360;
                    break;
            }
            if (mSensorInfo != null) {
                Device device = mSensorInfo.getDevice();
                // Writes only when the value differs from the device's, so re-picking the current
                // option sends nothing.
                if ((device != null) && (newInterval != device.getAutoOffInterval())) {
                    device.setAutoOffInterval(newInterval);
                }
            }
        }
    };

    /**
     * Every handler funnels into updateIfOurDevice, so events for other devices are ignored.
     */
    private class ThermaLibCallbacks extends ThermaLib.ClientCallbacksBase {
        @Override
        public void onDeviceUpdated(Device device, long reportTimeMillis) {
            updateIfOurDevice(device);
        }

        @Override
        public void onBatteryLevelReceived(Device device, int levelPercent, long reportTimeMillis) {
            updateIfOurDevice(device);
        }

        @Override
        public void onDeviceConnectionStateChanged(Device device, Device.ConnectionState connectionState, long reportTimeMillis) {
            updateIfOurDevice(device);
        }
    }

    /**
     * Stores the callbacks so the base class registers them on each resume under the tag
     * "Adv.BLE".
     */
    public AdvancedSettingsBLE() {
        setCallbacks(new ThermaLibCallbacks(), "Adv.BLE");
    }

    private void updateIfOurDevice(Device device) {
        // Identity comparison: only the very Device object held by this sensor's info triggers a
        // refresh. mSensorInfo is set in onCreateView, which runs before onResume registers these
        // callbacks.
        if (device == mSensorInfo.getDevice()) {
            updateFields();
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Fails at attach time if the activity cannot supply the current sensor.
        if (!(activity instanceof SettingsFragment.Delegate)) {
            throw new ClassCastException("SettingsFragment: attached activity must implement Delegate");
        }
        mDelegate = (SettingsFragment.Delegate)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle("TITLE");
        // The sensor is read once per view creation and kept for later callbacks.
        mSensorInfo = mDelegate.getCurrentSensorInfo();
        mView = inflater.inflate(R.layout.advanced_settings_ble, container, false);
        // findFields must run first because updateFields writes into the views it finds.
        findFields();
        updateFields();
        return mView;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    protected void findFields() {
        mBatteryLevel = (SettingsTextItem) mView.findViewById(R.id.batteryLevel);
        mModel = (SettingsTextItem) mView.findViewById(R.id.model);
        mSerialNumber = (SettingsTextItem) mView.findViewById(R.id.serialNumber);
        mAutoOffChooser = (RadioGroup) mView.findViewById(R.id.autoOffChooser);
        mHardwareRevision = (SettingsTextItem) mView.findViewById(R.id.hardwareRevision);
        mFirmwareRevision = (SettingsTextItem) mView.findViewById(R.id.firmwareRevision);
        mSoftwareRevision = (SettingsTextItem) mView.findViewById(R.id.softwareRevision);
        mDeviceAddress = (SettingsTextItem) mView.findViewById(R.id.deviceAddress);
        mProtocolVersion = (SettingsTextItem) mView.findViewById(R.id.protocolVersion);
    }

    private void updateFields() {
        // Connected: enable the chooser and fill every field; otherwise disable it and blank all
        // text items.
        if (mSensorInfo.isConnected()) {
            setFieldsEnabled(true);
            setFields();
        } else {
            setFieldsEnabled(false);
            clearFields();
        }
    }

    private void setFieldsEnabled(boolean shouldEnable) {
        Util.setOptionalViewEnabled(mAutoOffChooser, shouldEnable);
        if (! shouldEnable) {
            // Leaves no option selected while the device is not connected. The listener is
            // detached first, as in showAutoOffInterval, so clearing writes nothing to the device.
            mAutoOffChooser.setOnCheckedChangeListener(null);
            mAutoOffChooser.clearCheck();
        }
    }

    private void setFields() {
        Device device = mSensorInfo.getDevice();
        showAutoOffInterval(device);
        Util.setSettingsItem(mSerialNumber, (device == null) ? "" : device.getSerialNumber());
        Util.setSettingsItem(mModel, (device == null) ? "" : device.getModelNumber());
        Util.setSettingsItem(mBatteryLevel, (device == null) ? "" : String.valueOf(device.getBatteryLevel()) + "%");
        Util.setSettingsItem(mHardwareRevision, device.getHardwareRevision());
        Util.setSettingsItem(mSoftwareRevision, device.getSoftwareRevision());
        Util.setSettingsItem(mFirmwareRevision, device.getFirmwareRevision());
        Util.setSettingsItem(mDeviceAddress, device.getDeviceAddress());
        Util.setSettingsItem(mProtocolVersion, device.getProtocolVersion());
    }

    private void clearFields() {
        Util.setSettingsItem(mSerialNumber, "");
        Util.setSettingsItem(mModel, "");
        Util.setSettingsItem(mBatteryLevel, "");
        Util.setSettingsItem(mHardwareRevision, "");
        Util.setSettingsItem(mSoftwareRevision, "");
        Util.setSettingsItem(mFirmwareRevision, "");
        Util.setSettingsItem(mDeviceAddress, "");
        Util.setSettingsItem(mProtocolVersion, "");
    }

    /**
     * Maps the device's current interval back to a radio button; skipped when there is no device
     * or the layout has no chooser.
     */
    private void showAutoOffInterval(Device device) {
        if ((device != null) && (mAutoOffChooser != null)) {
            mAutoOffChooser.setOnCheckedChangeListener(null); // so that check() below doesn't fire the listener
            int optId;
            int currentAutoOffInterval = device.getAutoOffInterval();
            switch (currentAutoOffInterval) {
                case 0:
                    optId = R.id.autoOffNever;
                    break;
                case 120:
                    optId = R.id.autoOff2;
                    break;
                case 240:
                    optId = R.id.autoOff4;
                    break;
                case 360:
                    optId = R.id.autoOff6;
                    break;
                default:
                    // For an interval outside the four options, e.g. 300, the device is set to
                    // Defs.DefaultAutoOffInterval and the autoOff4 option is checked.
                    optId = handleUnrecognisedAutoOffInterval(device, currentAutoOffInterval);
                    break;
            }
            mAutoOffChooser.check(optId);
            // Reattached only after check(), so later user choices reach the device. After
            // setFieldsEnabled(false) it stays detached until this method runs again.
            mAutoOffChooser.setOnCheckedChangeListener(mAutoOffChooserListener);
        }
    }

    private int handleUnrecognisedAutoOffInterval(Device device, int currentAutoOffInterval) {
        int defaultAutoOffResId = R.id.autoOff4;
        if (device != null) {
            device.setAutoOffInterval(Defs.DefaultAutoOffInterval);
        }
        return defaultAutoOffResId;
    }

    /**
     * Passes this sensor's address in the intent extras to the started activity; does nothing
     * without sensor info.
     */
    private void startSensorActivity(Class activityClass) {
        if (mSensorInfo != null) {
            Intent intent = new Intent(getContext(), activityClass);
            Bundle args = new Bundle();
            // The receiving activity reads this back with Util.getSensorAddressFromBundle, as
            // AlarmSetActivity does.
            Util.storeSensorAddressInBundle(args, SensorAddress.fromSensorInfo(mSensorInfo));
            intent.putExtras(args);
            startActivity(intent);
        }
    }
}
