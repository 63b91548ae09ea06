/*
 * Dialog showing read-only details of a cloud-connected device: serial number, instrument type,
 * battery and firmware, plus sample count, start date and trim for sensors 0 and 1 from the
 * device's remote settings. Its lifecycle matches the BLE dialog: the delegate check on attach,
 * then fetching the sensor and filling the views on view creation. Callbacks for device updates
 * and battery readings refresh the fields when they concern this sensor's device.
 */
package uk.co.galnorio.thermaq;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import uk.co.galnorio.thermalib.CloudDeviceSettings;
import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.ThermaLib;

public class AdvancedSettingsWiFi extends AdvancedSettings {

    private static final String TAG = "AdvancedSettingsBLE";

    /**
     * Start dates are shown as day/month/two-digit year plus 24-hour time.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yy HH:mm:ss");

    private SettingsFragment.Delegate mDelegate;
    private SensorInfo mSensorInfo;

    private SettingsTextItem mSerialNumber;
    private SettingsTextItem mFirmwareVersion;
    private SettingsTextItem mSampleCount;
    private SettingsTextItem mStartDate;
    private SettingsTextItem mSignalStrength;
    private TextView mSensor1TrimDetails;
    private TextView mSensor2TrimDetails;
    private SettingsTextItem mInstrumentType;
    private SettingsTextItem mBatteryLevel;

    /**
     * Only device updates and battery readings are handled, so a connection change alone does not
     * refresh the fields.
     */
    private class ThermaLibCallbacks extends ThermaLib.ClientCallbacksBase {
        @Override
        public void onDeviceUpdated(Device device, long reportTimeMillis) {
            if (device == mSensorInfo.getDevice()) {
                updateFields();
            }
        }

        @Override
        public void onBatteryLevelReceived(Device device, int levelPercent, long reportTimeMillis) {
            if (device == mSensorInfo.getDevice()) {
                updateFields();
            }
        }
    }

    public AdvancedSettingsWiFi() {
        // Stores the callbacks so the base class registers them on each resume under the tag
        // "Adv.WiFi".
        super.setCallbacks(new ThermaLibCallbacks(), "Adv.WiFi");
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (!(activity instanceof SettingsFragment.Delegate)) {
            throw new ClassCastException("SettingsFragment: attached activity must implement Delegate");
        }
        mDelegate = (SettingsFragment.Delegate)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle("TITLE");
        // The sensor is read once per view creation and kept for the callbacks, which compare
        // against its device.
        mSensorInfo = mDelegate.getCurrentSensorInfo();
        mView = inflater.inflate(R.layout.advanced_settings_wifi, container, false);
        findFields();
        updateFields();
        return mView;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    private void findFields() {
        mBatteryLevel = (SettingsTextItem)mView.findViewById(R.id.batteryLevel);
        mInstrumentType = (SettingsTextItem)mView.findViewById(R.id.instrumentType);
        mSerialNumber = (SettingsTextItem)mView.findViewById(R.id.serialNumber);
        mSampleCount = (SettingsTextItem)mView.findViewById(R.id.sampleCount);
        mStartDate = (SettingsTextItem)mView.findViewById(R.id.startDate);
        mSensor1TrimDetails = (TextView)mView.findViewById(R.id.sensor1TrimDetails);
        mSensor2TrimDetails = (TextView)mView.findViewById(R.id.sensor2TrimDetails);
        mFirmwareVersion = (SettingsTextItem)mView.findViewById(R.id.firmwareRevision);
    }

    private void updateFields() {
        // When disconnected, nothing is cleared, so the fields keep their last shown values.
        if (mSensorInfo.isConnected()) {
            setFieldsEnabled(true);
            setFields();
        } else {
            setFieldsEnabled(false);
        }
    }

    private void setFieldsEnabled(boolean shouldEnable) {
        // Nothing to do: all fields are read-only
    }

    private void setFields() {
        final Device device = mSensorInfo.getDevice();
        Util.setSettingsItem(mSerialNumber, (device == null) ? "" : device.getSerialNumber());
        Util.setSettingsItem(mInstrumentType, (device == null) ? "" : device.getDeviceType().toString());
        Util.setSettingsItem(mBatteryLevel, (device == null) ? "" : String.valueOf(device.getBatteryLevel()) + "%");
        Util.setSettingsItem(mInstrumentType, (device == null) ? "" : device.getDeviceType().toString());
        mFirmwareVersion.setText(device.getFirmwareRevision());
        if (device != null) {
            // Without remote settings, sample count, start date and trim lines keep whatever text
            // they had.
            final CloudDeviceSettings settings = device.getRemoteSettings();
            if (settings != null) {
                Util.setSettingsItem(mSampleCount, String.valueOf(settings.getSampleCount()));
                Util.setSettingsItem(mStartDate, DATE_FORMAT.format(settings.getStartDate()));
                // Sensor indices 0 and 1 are shown to the user as 1 and 2.
                Util.setOptionalTextView(mSensor1TrimDetails, formatTrimDetails(0, settings.getSensorTrimDate(0), settings.getSensorTrimValue(0)));
                Util.setOptionalTextView(mSensor2TrimDetails, formatTrimDetails(1, settings.getSensorTrimDate(1), settings.getSensorTrimValue(1)));
            }
        }
    }

    private String formatTrimDetails(int sensorIndex, Date datetime, float value) {
        // Local formatter with the same pattern as DATE_FORMAT.
        final DateFormat dateFormat = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
        String s;
        // A null date or a time of 0 means no trim was set, e.g. index 1 with a null date gives
        // "Sensor 2 Trim not set"; otherwise a value of 1.5 prints as "1.50".
        if ((datetime == null) || datetime.getTime() == 0) {
            s = String.format("Sensor %d Trim not set", sensorIndex + 1);
        } else {
            s = String.format("Sensor %d Trim %.2f as set at %s", sensorIndex + 1, value, dateFormat.format(datetime));
        }
        return s;
    }
}
