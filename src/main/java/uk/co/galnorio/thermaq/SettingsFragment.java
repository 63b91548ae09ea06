/*
 * Shows and edits the settings of one sensor on a device, and of the device itself, as an abstract
 * fragment whose concrete subclass is picked by the device's transport type. The host activity
 * supplies the current SensorInfo and receives close and update events through Delegate.
 * onCreateView counts the device's sensors, inflates the subclass layout, builds one SensorSection
 * per sensor, looks up the views and installs handlers, in that order, because lookup iterates the
 * sections. Each onResume and each remote change runs updateUI, which fills or disables the fields
 * and then recolours changed settings from the flags returned by computeChangeFlags. User edits
 * are written straight to the Device or SensorInfo, followed by a UI refresh.
 */
package uk.co.galnorio.thermaq;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.Sensor;
import uk.co.galnorio.thermalib.ThermaLib;
import uk.co.galnorio.thermaq.util.DoneButton;

abstract class SettingsFragment extends ThermaQFragment
{
    /**
     * Used as the log tag and also passed with the ThermaLib callbacks registered in the
     * constructor.
     */
    private static final String TAG = "SensorSection";
    /**
     * A single static formatter shared by all instances; it renders the next transmission time as
     * a 24-hour clock with seconds, in the locale that was default when the class loaded.
     */
    private static final java.text.DateFormat transmissionTimeFormat =
        new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    /**
     * Set in onAttach from the host activity; code that can run after detach checks it for null
     * before use.
     */
    private Delegate mDelegate;

	/**
	 * The sensor being edited, taken from the delegate in onCreateView and replaceable through
	 * setSensorInfo; each SensorSection keeps its own separate SensorInfo.
	 */
	private SensorInfo mSensorInfo;
    private View mView;
    private int mLayoutResourceId;
    private Device mDevice;
    /**
     * Number of SensorInfo entries in SensorManager whose device address matches mDevice; exactly
     * 1 selects the single-sensor layout.
     */
    private int mSensorCountForDevice = 0;
	private RadioGroup mUnitsChooser;
    private IntervalChooser mMeasurementIntervalChooser;
    /**
     * Stays null when the layout has no transmission chooser view; MeasurementIntervalChooser
     * checks this to decide whether to write the transmission interval as well.
     */
    private IntervalChooser mTransmissionIntervalChooser;
	private TextView mActualIntervals;
	private SwitchCompat mSensor2Switch;
	private TextView mSensor2EnabledPrompt;
	private TextView mDeviceNameField;
	private TextView mChangedSettingsMessage;
    private TabLayout mSensorTabs;
    private View mAdvancedButton;
    private TextView mNextTransmissionText;
    private TextView mDisconnectedText;
    private View mSensor2EnableSection;
    /**
     * Sections are added in sensor order, but a sensor whose container view or SensorInfo is
     * missing is skipped, so a list position matches a sensor index only when every earlier
     * section was created.
     */
    private List<SensorSection> mSensorSections;

    /**
     * Obtained in onResume and closed and cleared in onPause, so persistSensorInfo does nothing
     * while the fragment is paused.
     */
    private DataPersistor mDataPersistor;

    /**
     * Subclasses pass the layout they inflate; the callbacks registered here refresh the fields
     * and show a toast whenever the device reports that its settings were changed remotely.
     */
    protected SettingsFragment(int layoutResourceId)
    {
    	mLayoutResourceId = layoutResourceId;
    	setThermaLibCallbacks(new ThermaLib.ClientCallbacksBase()
        {
            @Override
            public void onRemoteSettingsChange(Device device)
            {
                // The refresh runs before the toast, so the new remote values are already on
                // screen when the message appears.
                updateUI();
                Toast.makeText(getContext(), R.string.remote_settings_were_updated, Toast.LENGTH_LONG)
                     .show();
            }
        }, TAG);
    }

    /**
     * Picks the subclass for the device's transport; any transport other than the three handled
     * here leaves the result null.
     */
    public static SettingsFragment newInstance(Device device)
    {
    	SettingsFragment fragment = null;
    	switch (device.getTransportType())
    	{
    		case ThermaLib.Transport.BLUETOOTH_LE:
    			fragment = SettingsFragmentBLE.newInstance();
    			break;
    		case ThermaLib.Transport.WS_THERMACLOUD:
    			fragment = SettingsFragmentWiFi.newInstance();
    			break;
            case ThermaLib.Transport.SIMULATED:
                fragment = SettingsFragmentSimulator.newInstance();
                break;
    	}
        return fragment;
    }

	@Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Failing at attach time gives a clear error instead of a null delegate being dereferenced
        // later in onCreateView.
        if (context instanceof Delegate)
            mDelegate = (Delegate)context;
        else
            throw new ClassCastException("SettingsFragment: attached activity must implement Delegate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Relies on onAttach having run first, which the fragment lifecycle guarantees before
        // onCreateView.
        mSensorInfo = mDelegate.getCurrentSensorInfo();
        mDevice = mSensorInfo.getDevice();

        // Must run before setupSensorSettings, which creates the second section only when the
        // count is above 1.
        setSensorCountForDevice();
        Log.d(TAG, String.format("Device %s is %s",
                                 mDevice.getSerialNumber(),
                                 isSingleSensor() ? "single-sensor" : "multi-sensor"));

        mView = inflater.inflate(mLayoutResourceId, container, false);

        // Sections must exist before findFields, because findFields asks each section to look up
        // its own child views.
        setupSensorSettings();
        findFields();

        if (isSingleSensor())
            hideSensor2Settings();
        else
            revealSensor2Settings();

        setUIHandlers();
        // Selects the tab matching the current sensor; without a tab layout this changes nothing
        // and the visibility set in setupSensorSection stays.
        activateSensorSection(mSensorInfo.getIndex());
        return mView;
    }

    /**
     * When connected, enables and fills every field; when disconnected, disables the fields and
     * hides the device name and next-transmission line.
     */
    private void updateUI()
    {
        if (mSensorInfo.isConnected())
        {
            setFieldsEnabled(true);
            setFields();
            setSensor2Options();
            mDisconnectedText.setVisibility(View.GONE);
        }
        else
        {
            setFieldsEnabled(false);
            setDeviceName(null);
            mDisconnectedText.setVisibility(View.VISIBLE);
        }

        // Runs in both branches so the change highlighting and message always match the latest
        // flags, even while disconnected.
        updateVisualChangeAttributes();
    }

	private void updateVisualChangeAttributes()
	{
		// With the base computeChangeFlags returning 0 nothing is highlighted; for example, a
		// subclass returning 0x0014 highlights the units and measurement interval, shows the
		// message, and restores every other field to normal.
		mChangeFlags = computeChangeFlags();
		if (mChangeFlags != 0)
			showChangeMessage();
		else
			hideChangeMessage();

		setAttributeFromChangeFlag(mUnitsChooser, CHG_UNITS);
		setAttributeFromChangeFlag(mMeasurementIntervalChooser, CHG_MEASUREMENT_INTERVAL);
		setAttributeFromChangeFlag(mTransmissionIntervalChooser, CHG_TRANSMISSION_INTERVAL);
		setAttributeFromChangeFlag(mSensor2EnabledPrompt, CHG_SENSOR2_ENABLED);
        setAttributesForSensorFields();
	}

	/**
	 * Maps list position 0 to CHG_SENSOR1_NAME and 1 to CHG_SENSOR2_NAME; any later position gets
	 * flag 0, which always clears the highlight.
	 */
	private void setAttributesForSensorFields()
    {
        if (mSensorSections != null)
        {
            for (int i=0; i<mSensorSections.size(); i++)
            {
                SensorSection ss = mSensorSections.get(i);
                if (ss != null)
                {
                    EditText nameField = ss.mSensorNameField;
                    int chg_flag_sensorName = 0;
                    switch (i)
                    {
                        case 0:
                            chg_flag_sensorName = CHG_SENSOR1_NAME;   break;
                        case 1:
                            chg_flag_sensorName = CHG_SENSOR2_NAME;   break;
                        default:
                            break;
                    }
                    setAttributeFromChangeFlag(nameField, chg_flag_sensorName);
                }
            }
        }
    }

    private void findFields()
    {
        mUnitsChooser = (RadioGroup)mView.findViewById(R.id.unitsChooser);
        // Always created, even when the layout lacks the view; in that case its inner chooser is
        // null and each of its operations skips the chooser.
        mMeasurementIntervalChooser = new MeasurementIntervalChooser(R.id.measurementIntervalChooser);
        // Only a layout with its own transmission chooser gets one; otherwise transmission follows
        // measurement.
        if (mView.findViewById(R.id.transmissionIntervalChooser) != null)
            mTransmissionIntervalChooser = new TransmissionIntervalChooser(R.id.transmissionIntervalChooser);

        mActualIntervals = (TextView)mView.findViewById(R.id.actualIntervals);

        // The switch and prompt are looked up inside the enable section, so both stay null when
        // the section is absent.
        mSensor2EnableSection = mView.findViewById(R.id.sensor2EnableSettings);
        if (mSensor2EnableSection != null)
        {
            mSensor2Switch = (SwitchCompat)mSensor2EnableSection.findViewById(R.id.sensor2Switch);
            mSensor2EnabledPrompt = (TextView)mSensor2EnableSection.findViewById(R.id.sensor2EnabledPrompt);
        }

        mDeviceNameField = (TextView)mView.findViewById(R.id.deviceName);

        mAdvancedButton = mView.findViewById(R.id.showAdvanced);
        mNextTransmissionText = (TextView)mView.findViewById(R.id.nextTransmission);
        mChangedSettingsMessage = (TextView)mView.findViewById(R.id.changedSettingsMessage);
        mSensorTabs = (TabLayout)mView.findViewById(R.id.sensorTabs);
        mDisconnectedText = (TextView)mView.findViewById(R.id.disconnectedText);

        for (SensorSection ss : mSensorSections)
            ss.findFields();
    }

    /**
     * Rebuilds the list from scratch; the second section is attempted only for devices with more
     * than one sensor.
     */
    private void setupSensorSettings()
    {
        mSensorSections = new ArrayList<SensorSection>();
        setupSensorSection(mDevice, 0, R.id.sensor1settings);
        if (mSensorCountForDevice > 1)
            setupSensorSection(mDevice, 1, R.id.sensor2settings);
    }

    /**
     * Only the section whose index equals the current sensor's index starts visible; the rest
     * start GONE.
     */
    private void setupSensorSection(Device device, int sensorIndex, int parentViewResourceId)
    {
        if (device != null)
        {
            ViewGroup parentView = (ViewGroup)mView.findViewById(parentViewResourceId);
            SensorInfo si = SensorManager.instance().findSensorInfo(device, sensorIndex);
            if ((parentView != null) && (si != null))
            {
                SensorSection ss = new SensorSection(parentView, si);
                ss.setVisible(sensorIndex == mSensorInfo.getIndex());
                mSensorSections.add(ss);
            }
        }
    }

	/**
	 * Disabling also clears the units selection and the interval choosers' checks, so no value
	 * appears chosen while the device is disconnected.
	 */
	private void setFieldsEnabled(boolean shouldEnable)
	{
		Util.setOptionalViewEnabled(mUnitsChooser, shouldEnable);
        setIntervalChooserEnabled(mMeasurementIntervalChooser, shouldEnable);
        setIntervalChooserEnabled(mTransmissionIntervalChooser, shouldEnable);
		Util.setOptionalViewEnabled(mSensor2Switch, shouldEnable);

        for (SensorSection ss : mSensorSections)
            ss.setFieldsEnabled(shouldEnable);

		if (!shouldEnable)
		{
			if (mUnitsChooser != null)
				mUnitsChooser.clearCheck();
		}
	}

	/**
	 * Null-tolerant because the transmission chooser exists only for layouts that include it.
	 */
	private void setIntervalChooserEnabled(IntervalChooser chooser, boolean shouldEnable)
	{
		if (chooser != null)
			chooser.setEnabled(shouldEnable);
	}

	/**
	 * Applies enabled state to a view only when it is present in the layout.
	 */
	private void setOptionalItemEnabled(View view, boolean shouldEnable)
	{
		if (view != null)
			view.setEnabled(shouldEnable);
	}

    /**
     * Fragment-level buttons first, then each section's own controls.
     */
    private void setUIHandlers()
    {
        setCloseButtonHandler();
        setAdvancedButtonHandler();
        for (SensorSection ss : mSensorSections)
            ss.setUIHandlers();
    }

    private void setAdvancedButtonHandler()
    {
        if (mAdvancedButton != null)
        {
            mAdvancedButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    showAdvancedSettings();
                }
            });
        }
    }

    /**
     * Any fragment already tagged "dialog" is removed in the same transaction, so at most one
     * advanced-settings dialog exists; adding to the back stack lets Back dismiss it.
     */
    void showAdvancedSettings()
    {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null)
            ft.remove(prev);
        ft.addToBackStack(null);

        // The dialog class is chosen from the transport of the device being edited, and showing it
        // with the transaction commits that transaction.
        AdvancedSettings.forTransport(mSensorInfo.getDevice().getTransportType())
                        .show(ft, "dialog");
    }

    /**
     * False when the SensorInfo has no device or the device reports it is not ready.
     */
    private boolean isReady()
    {
        return (mSensorInfo.getDevice() != null) && (mSensorInfo.getDevice().isReady());
    }

	/**
	 * Does nothing when the layout has no sensor-2 section or the device is not ready; otherwise
	 * it re-applies sensor-2 visibility and replaces the switch listener on each refresh.
	 */
	private void setSensor2Options()
	{
		if ((mSensor2EnableSection != null) && isReady())
		{
            final Device device = mSensorInfo.getDevice();

            if (isSingleSensor())
                hideSensor2Settings();
            else
                revealSensor2Settings();

			mSensor2Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isNowChecked)
                {
                    if (!isSingleSensor())
                    {
                        // Uses the device captured when the listener was installed and writes the
                        // enabled state directly to sensor index 1.
                        Sensor sensor2 = device.getSensor(1);
                        if (sensor2 != null)
                            sensor2.setEnabled(isNowChecked);
                    }

                    // Re-evaluates highlighting so the sensor-2 prompt reflects the new pending
                    // state.
                    updateVisualChangeAttributes();
                }
            });
		}
	}

    /**
     * Shows the enable section and tabs and starts listening for tab changes, so selecting a tab
     * switches the visible sensor section.
     */
    private void revealSensor2Settings()
    {
        Util.setOptionalVisibility(mView.findViewById(R.id.sensor2EnableSettings), View.VISIBLE);
        Util.setOptionalVisibility(mSensorTabs, View.VISIBLE);
        if (mSensorTabs != null)
            mSensorTabs.addOnTabSelectedListener(mSensorTabSelectedListener);
    }

    /**
     * Besides the enable section and tabs, this also hides the second sensor's container and stops
     * tab handling.
     */
    private void hideSensor2Settings()
    {
        Util.setOptionalVisibility(mView.findViewById(R.id.sensor2EnableSettings), View.GONE);
        Util.setOptionalVisibility(mView.findViewById(R.id.sensor2settings), View.GONE);
        Util.setOptionalVisibility(mSensorTabs, View.GONE);
        if (mSensorTabs != null)
            mSensorTabs.removeOnTabSelectedListener(mSensorTabSelectedListener);

    }


    /**
     * Saves the current SensorInfo only while a persistor is held, which is between onResume and
     * onPause.
     */
    private void persistSensorInfo()
    {
        if (mDataPersistor != null)
            mDataPersistor.saveSensor(mSensorInfo);
    }

    /**
     * Tints the button when it is a DoneButton; a click asks the delegate to close this fragment,
     * ignored if already detached.
     */
    private void setCloseButtonHandler()
	{
		View closeWidget = mView.findViewById(R.id.closeButton);
        if (closeWidget != null)
		{
            if( closeWidget instanceof DoneButton )
                ((DoneButton)closeWidget).setTintColor(R.color.colorAccent);

            closeWidget.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (mDelegate != null)
                        mDelegate.onCloseRequested(SettingsFragment.this);
                }
            });
		}
	}

	@Override
	public void onPause()
	{
        // Closed before super.onPause and nulled so nothing writes through it while paused.
        if (mDataPersistor != null)
        {
            mDataPersistor.close();
            mDataPersistor = null;
        }
		super.onPause();
	}

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Drops the reference to the destroyed view hierarchy.
        mView = null;
    }

    @Override
	public void onResume()
	{
		super.onResume();
        // Re-acquired on every resume to pair with the close in onPause.
        mDataPersistor = DataPersistor.instance(getContext());

		// Every resume refreshes all fields from the current device state.
		updateUI();
	}

    /**
     * Refreshes immediately only when a view exists; otherwise the next onResume picks up the new
     * value. The device, sensor count and sections built in onCreateView are not rebuilt here.
     */
    void setSensorInfo(SensorInfo sensorInfo)
    {
        mSensorInfo = sensorInfo;
        if (getView() != null)
            updateUI();
    }

    /**
     * Each show step reads the device taken from the current SensorInfo.
     */
    private void setFields()
    {
        Device device = mSensorInfo.getDevice();

	    showUnits(device);
	    showActualIntervals(device);
		showIntervalChooser(mMeasurementIntervalChooser, device);
		showIntervalChooser(mTransmissionIntervalChooser, device);
	    showSensor2Enabled(device);
        showNextTransmissionTime();
        setSensorFields();
        setDeviceName(device);
	}

    /**
     * Checked only for a multi-sensor device whose sensor at index 1 is enabled; if the state
     * changes, setChecked fires any listener attached by an earlier setSensor2Options call.
     */
    private void showSensor2Enabled(Device device)
	{
		if (mSensor2Switch != null)
		{
            boolean enabledValue = !isSingleSensor()
                    && device.isSensorEnabled(1);

            mSensor2Switch.setChecked(enabledValue);
		}
	}

    /**
     * A null device hides both the name and the next-transmission line; updateUI passes null when
     * disconnected.
     */
    private void setDeviceName(Device device)
    {
        if (mDeviceNameField != null)
        {
            if (device != null)
            {
                mDeviceNameField.setVisibility(View.VISIBLE);
                Util.setOptionalVisibility(mNextTransmissionText, View.VISIBLE);

                String deviceName = device.getDeviceName();
                // Wi-Fi devices are shown by serial number and type
                if (device.getTransportType() == ThermaLib.Transport.WS_THERMACLOUD)
                {
                    // For example, serial "D01234" becomes "01234", so the label reads "01234"
                    // followed by a space and the device type's string form.
                    String deviceSerialNumber = withoutInitialLetter(device.getSerialNumber());
                    deviceName = deviceSerialNumber + " " + device.getDeviceType().toString();
                }

                mDeviceNameField.setText(deviceName);
            }
            else
            {
                mDeviceNameField.setVisibility(View.GONE);
                Util.setOptionalVisibility(mNextTransmissionText, View.GONE);
            }
        }
    }

    /**
     * Drops a leading D or d only; "d0042" gives "0042" and "A0042" is returned unchanged. The
     * serial number must be non-empty for substring(0, 1).
     */
    private String withoutInitialLetter(String serialNumber)
    {
        boolean isFirstLetterD = serialNumber.substring(0, 1).toUpperCase().equals("D");
        return isFirstLetterD ? serialNumber.substring(1) : serialNumber;
    }

    /**
     * For example, measurement 10 and transmission 60 show "(10s/60s)", while both equal to 30
     * show "(30s)".
     */
    private void showActualIntervals(Device device)
    {
        if ((device != null) && (mActualIntervals != null))
        {
            String intervalText;
            int transmissionInterval = device.getTransmissionInterval();
            int measurementInterval = device.getMeasurementInterval();
            if (transmissionInterval != measurementInterval)
            {
                intervalText = String.format("(%ds/%ds)", measurementInterval, transmissionInterval);
            }
            else
            {
                intervalText = String.format("(%ds)", measurementInterval);
            }
            mActualIntervals.setText(intervalText);
        }
    }

    private void showIntervalChooser(IntervalChooser chooser, Device device)
    {
        if (chooser != null)
            chooser.show(device);
    }

    /**
     * A next-transmission time of 0 leaves the field unchanged; any other value is treated as
     * epoch milliseconds and appended to the label in HH:mm:ss form.
     */
    private void showNextTransmissionTime()
    {
        String nextTransmissionLabelText = getString(R.string.next_transmission_not_known);
        if (mNextTransmissionText != null)
        {
            Device device = mSensorInfo.getDevice();
            if (device != null)
            {
                long timeNextTransmission = device.getNextTransmission();
                if (timeNextTransmission != 0)
                {
                    mNextTransmissionText.setText(
                            getString(R.string.next_transmission) +
                            transmissionTimeFormat.format(new Date(timeNextTransmission)));
                }
            }
        }
    }

    /**
     * Each section refreshes from its own SensorInfo, not from the fragment's.
     */
    private void setSensorFields()
    {
        for (SensorSection ss : mSensorSections)
            ss.updateUI();
    }

	private void activateSensorSection(int sensorIndex)
	{
	    if (mSensorTabs != null)
        {
            TabLayout.Tab tab = mSensorTabs.getTabAt(sensorIndex);
            if (tab != null)
                tab.select();
            showSensorInfo(sensorIndex);
        }
	}

    /**
     * Tab position is used directly as the sensor index.
     */
    private TabLayout.OnTabSelectedListener mSensorTabSelectedListener = new TabLayout.OnTabSelectedListener()
    {
        @Override
        public void onTabSelected(TabLayout.Tab tab)
        {
            showSensorInfo(tab.getPosition());
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab)
        {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab)
        {

        }
    };

    /**
     * The listener is detached while the radio button is set, so showing the device's unit does
     * not write it back to the SensorInfo; any unit other than Celsius or Fahrenheit throws.
     */
    private void showUnits(Device device)
    {
        if ((mUnitsChooser != null) && (device != null))
        {
            // Temporarily disable the change listener while we set the current value
            mUnitsChooser.setOnCheckedChangeListener(null);

            int idToCheck;
            switch (device.getUnit())
            {
                case CELSIUS:
                    idToCheck = R.id.unitsCelsius;
                    break;
                case FAHRENHEIT:
                    idToCheck = R.id.unitsFahrenheit;
                    break;
                default:
                    throw new IllegalArgumentException("Unexpected value for device units: " + device.getUnit().toString());
            }
            mUnitsChooser.check(idToCheck);

            mUnitsChooser.setOnCheckedChangeListener(mUnitsChangeListener);
        }
    }

    /**
     * Fahrenheit is matched by its button id and any other id maps to Celsius; the unit goes to
     * the SensorInfo and the highlighting is recomputed.
     */
    private RadioGroup.OnCheckedChangeListener mUnitsChangeListener = new RadioGroup.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int id)
        {
            Device.Unit newUnit;
            switch (id)
            {
                case R.id.unitsFahrenheit:
                    newUnit = Device.Unit.FAHRENHEIT;
                    break;
                default:
                    newUnit = Device.Unit.CELSIUS;
                    break;
            }
            if (mSensorInfo != null)
                mSensorInfo.setUnit(newUnit);

            updateVisualChangeAttributes();
        }
    };

    private void setTextField(TextView field, CharSequence text)
    {
        if (field != null)
            field.setText(text);
    }

    /**
     * Refreshes the fields first so the delegate is notified only after the screen shows the new
     * state.
     */
    private void settingsWereUpdated(SensorInfo sensorInfo)
	{
		updateUI();
        if (mDelegate != null)
            mDelegate.onSettingsWereUpdated(sensorInfo);
	}

    /**
     * Gives subclasses access to the sensor being edited.
     */
    protected SensorInfo getSensorInfo()
    {
        return mSensorInfo;
    }

    /**
     * Needs a section at the requested position; single-sensor devices change nothing here. With
     * two sensors the other index is (i + 1) % 2, so 0 pairs with 1 and 1 with 0.
     */
    private void showSensorInfo(int sensorIndex)
    {
        if (mSensorSections.size() > sensorIndex)
        {
            if (!isSingleSensor())
            {
                int otherSensorIndex = (sensorIndex + 1) % 2;
                final SensorSection thisSection = mSensorSections.get(sensorIndex);
                final SensorSection otherSection = mSensorSections.get(otherSensorIndex);

                // Animates only when the target is hidden and the other is showing; otherwise the
                // other is hidden and the target shown at once.
                if (!thisSection.isVisible() && otherSection.isVisible())
                {
                    // Cross-fade from the visible section to the requested one
                    ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
                    // A 500 ms cross-fade: the target's alpha rises from 0 to 1 while every other
                    // section's falls from 1 to 0.
                    valueAnimator.setDuration(500);
                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                    {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation)
                        {
                            float alpha = (float) animation.getAnimatedValue();
                            for (int i=0; i<mSensorSections.size(); i++)
                            {
                                View view = mSensorSections.get(i).mContainerView;
                                if (view != null)
                                {
                                    if (i == sensorIndex)
                                        view.setAlpha(alpha);
                                    else
                                        view.setAlpha(1.0f - alpha);
                                    // Both sections stay visible during the fade; only on the
                                    // final frame, where the animated value is 1.0, are the
                                    // non-target sections set to GONE.
                                    if ((alpha == 1.0f) && (i != sensorIndex))
                                        view.setVisibility(View.GONE);
                                    else
                                        view.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
                    valueAnimator.start();
                }
                else
                {
                    otherSection.setVisible(false);
                    if (!thisSection.isVisible())
                        thisSection.setVisible(true);
                }
            }
        }
        else
            Log.e(TAG, "SENSOR INFO: NOT YET INITIALISED");
    }

    /**
     * Makes the tabs visible and enabled and registers the tab listener so tab selection switches
     * sections.
     */
    private void revealSensorTabs()
    {
        if (mSensorTabs != null)
        {
            mSensorTabs.setVisibility(View.VISIBLE);
            mSensorTabs.setEnabled(true);
            mSensorTabs.addOnTabSelectedListener(mSensorTabSelectedListener);
        }
    }

    /**
     * Falls back to MAX_SENSORS_PER_DEVICE when the SensorInfo has no device.
     */
    private int getMaxSensorCount()
    {
        int ret = Defs.MAX_SENSORS_PER_DEVICE;
        Device device = mSensorInfo.getDevice();
        if (device != null)
            ret = device.getMaxSensorCount();
        return ret;
    }

	/**
	 * Returns an OR of CHG_ bits for settings that differ from the device; the base returns 0, so
	 * only subclasses that override it cause highlighting.
	 */
	protected int computeChangeFlags()
	{
		return 0;
	}

	/**
	 * Each constant is a single bit, so several changes combine with OR and are tested with AND in
	 * setAttributeFromChangeFlag.
	 */
	private static final int CHG_MEASUREMENT_INTERVAL = 0x0004;
	private static final int CHG_TRANSMISSION_INTERVAL = 0x0008;
	private static final int CHG_UNITS = 0x0010;
	private static final int CHG_SENSOR1_NAME = 0x0020;
	private static final int CHG_SENSOR2_NAME = 0x0040;
	private static final int CHG_SENSOR2_ENABLED = 0x0080;

	/**
	 * Recomputed on every updateVisualChangeAttributes call.
	 */
	private int mChangeFlags;

	/**
	 * Accepts either a View or an IntervalChooser, using the chooser's inner view; a null object
	 * or missing view is ignored. Types are tested in order SettingsTextItem, RadioGroup,
	 * MultipleChoiceInteger, TextView, and the first match wins.
	 */
	private void setAttributeFromChangeFlag(Object object, int flag)
	{
		boolean applyHighlight = (mChangeFlags & flag) != 0;
		View view = null;
		if (object instanceof View)
			view = (View)object;
		else if (object instanceof IntervalChooser)
			view = ((IntervalChooser)object).mChooser;

		if (view != null)
		{
			if (view instanceof SettingsTextItem)
			{
				((SettingsTextItem)view).setHighlighting(applyHighlight);
			}
			else if (view instanceof RadioGroup)
			{
				RadioGroup radioGroup = (RadioGroup)view;
				// Only the checked button is styled; with nothing checked the id is View.NO_ID,
				// the lookup returns null and no button is styled.
				int checkedId = radioGroup.getCheckedRadioButtonId();
				View checkedView = radioGroup.findViewById(checkedId);
				applyHighlightingToChosenItem(view, applyHighlight, checkedView);
			}
            else if (view instanceof MultipleChoiceInteger)
            {
                // Only the currently chosen item is styled, not the whole chooser.
                View checkedView = ((MultipleChoiceInteger)view).getCheckedItem();
                applyHighlightingToChosenItem(checkedView, applyHighlight, checkedView);
            }
			else if (view instanceof TextView)
			{
				TextView textView = (TextView)view;
				setTextViewAttributeFromChangeFlag(textView, applyHighlight);
			}
		}
	}

	/**
	 * MultipleChoiceItem applies its own highlight; a plain TextView gets the bold and colour
	 * treatment; a null item is skipped.
	 */
	private void applyHighlightingToChosenItem(View view, boolean applyHighlight, View checkedView)
	{
		if (checkedView != null)
		{
			if (checkedView instanceof MultipleChoiceItem)
			{
				MultipleChoiceItem item = (MultipleChoiceItem) checkedView;
				item.applyHighlight(applyHighlight);
			}
			else if (checkedView instanceof TextView)
			{
				setTextViewAttributeFromChangeFlag((TextView) checkedView, applyHighlight);
			}
		}
	}

	/**
	 * A highlighted setting is bold in the changed-setting colour; otherwise normal weight in the
	 * normal colour.
	 */
	private void setTextViewAttributeFromChangeFlag(TextView textView, boolean applyHighlight)
	{
		if (applyHighlight)
		{
			textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
			textView.setTextColor(ResourcesCompat.getColor(textView.getResources(), R.color.changed_local_setting, null));
		}
		else
		{
			textView.setTypeface(textView.getTypeface(), Typeface.NORMAL);
			textView.setTextColor(ResourcesCompat.getColor(textView.getResources(), R.color.normal_settings, null));
		}
	}

	private void showChangeMessage()
	{
		if (mChangedSettingsMessage != null)
			mChangedSettingsMessage.setVisibility(View.VISIBLE);
	}

	private void hideChangeMessage()
	{
		if (mChangedSettingsMessage != null)
			mChangedSettingsMessage.setVisibility(View.GONE);
	}

    /**
     * Only a count of exactly 1 counts as single-sensor; 0 or 2 and more take the multi-sensor
     * path.
     */
    private boolean isSingleSensor()
    {
        return (mSensorCountForDevice == 1);
    }

    /**
     * Requires mDevice to be set; sensors are matched by device address with equals, so a null
     * address on a listed SensorInfo would throw.
     */
    private void setSensorCountForDevice()
    {
        mSensorCountForDevice = 0;
        for (SensorInfo si : SensorManager.instance().getList())
        {
            if (si.getDeviceAddress().equals(mDevice.getDeviceAddress()))
                mSensorCountForDevice++;
        }
    }

    /**
     * Holds the controls of one sensor inside its container view and binds them to that sensor's
     * own SensorInfo.
     */
    private class SensorSection
	{
	    /**
	     * Shadows the fragment's field of the same name, so code in this class acts on this
	     * section's sensor.
	     */
	    SensorInfo mSensorInfo;
		EditableSettingsTextItem mNameSetting;
		EditText mSensorNameField;
		SwitchCompat mMaxMinEnabledSwitch;
		SettingsTextItem mHighAlarmSettingsItem;
		SettingsTextItem mLowAlarmSettingsItem;
        View mMaxMinResetButton;
        ViewGroup mContainerView;

		SensorSection(ViewGroup parent, SensorInfo sensorInfo)
		{
			mSensorInfo = sensorInfo;
			mContainerView = parent;
		}

		void setVisible(boolean reqVisible)
        {
            mContainerView.setVisibility(reqVisible ? View.VISIBLE : View.GONE);
        }

        boolean isVisible()
        {
            return (mContainerView.getVisibility() == View.VISIBLE);
        }

        /**
         * Lookups are scoped to this section's container, so both sections can reuse the same view
         * ids; the name field is limited to 12 via setMaxByteLength.
         */
        void findFields()
        {
            mMaxMinResetButton = mContainerView.findViewById(R.id.maxMinReset);
            mMaxMinEnabledSwitch = (SwitchCompat)mContainerView.findViewById(R.id.maxMinSwitch);
            mNameSetting = (EditableSettingsTextItem)mContainerView.findViewById(R.id.sensorNameEditField);
            if (mNameSetting != null)
            {
                mNameSetting.setMaxByteLength(12);
                mSensorNameField = mNameSetting.getEditField();
            }
            mHighAlarmSettingsItem = (SettingsTextItem)mContainerView.findViewById(R.id.highAlarm);
            mLowAlarmSettingsItem = (SettingsTextItem)mContainerView.findViewById(R.id.lowAlarm);
        }

        void setUIHandlers()
        {
            setMaxMinResetHandler();
            setNameEditHandler();
        }

        /**
         * A reset goes through the SensorInfo, then settingsWereUpdated refreshes the screen and
         * notifies the delegate.
         */
        void setMaxMinResetHandler()
        {
            if (mMaxMinResetButton != null)
            {
                mMaxMinResetButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view)
                    {
                        if (mSensorInfo != null)
                        {
                            Log.d(TAG, "Resetting Max/Min for sensor " + mSensorInfo.getIndex());
                            mSensorInfo.resetMaxMin();
                            settingsWereUpdated(mSensorInfo);
                        }
                    }
                });
            }
        }

        /**
         * The listener is detached while the stored state is shown, so display does not write back
         * to the SensorInfo.
         */
        void showMaxMinSwitch()
        {
            if (mMaxMinEnabledSwitch != null)
            {
                mMaxMinEnabledSwitch.setOnCheckedChangeListener(null);
                mMaxMinEnabledSwitch.setChecked(mSensorInfo.isMaxMinEnabled());
                mMaxMinEnabledSwitch.setOnCheckedChangeListener(mMaxMinEnabledChangeListener);
            }
        }

        /**
         * The name is saved only on the IME Done action; returning false leaves the editor's
         * default Done handling in place.
         */
        void setNameEditHandler()
        {
            if (mSensorNameField != null)
            {
                mSensorNameField.setOnEditorActionListener(new TextView.OnEditorActionListener()
                {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
                    {
                        if (actionId == EditorInfo.IME_ACTION_DONE)
                        {
                            String newName = textView.getText().toString();
                            setTextField(textView, newName);
                            mSensorInfo.setNickname(newName);
                            settingsWereUpdated(mSensorInfo);
                        }
                        return false;
                    }
                });
            }
        }

        /**
         * Writes the max/min setting for this section's sensor, then refreshes and notifies the
         * delegate.
         */
        private CompoundButton.OnCheckedChangeListener mMaxMinEnabledChangeListener = new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isNowChecked)
            {
                if (mSensorInfo != null)
                {
                    mSensorInfo.setMaxMinEnabled(isNowChecked);
                    settingsWereUpdated(mSensorInfo);
                }
            }
        };

        /**
         * Name and alarm fields are filled only when the SensorInfo has a sensor; the max/min
         * switch is always refreshed.
         */
        void updateUI()
        {
            Sensor sensor = mSensorInfo.getSensor();
            if (sensor != null)
            {
                if (mSensorNameField != null)
                {
                    String name = mSensorInfo.getNickname();
                    mSensorNameField.setText(name);
                }
                setSensorValueSettingField(mHighAlarmSettingsItem, sensor.getHighAlarm());
                setSensorValueSettingField(mLowAlarmSettingsItem, sensor.getLowAlarm());
            }
            showMaxMinSwitch();
        }

        void setSensorValueSettingField(SettingsTextItem item, float value)
        {
            // NO_VALUE is shown as an unset value
            if (item != null)
                item.setText((value == Sensor.NO_VALUE) ? "-.-" : String.format("%.1f", value));
        }

        /**
         * Only the name field and max/min controls follow the connection state; the alarm items
         * are left as they are.
         */
        void setFieldsEnabled(boolean shouldEnable)
        {
            Util.setOptionalViewEnabled(mSensorNameField, shouldEnable);
            Util.setOptionalViewEnabled(mMaxMinEnabledSwitch, shouldEnable);
            Util.setOptionalViewEnabled(mMaxMinResetButton, shouldEnable);
        }
	}

    /**
     * Wraps a MultipleChoiceInteger and registers itself as its listener; subclasses decide which
     * device interval is read and written.
     */
    private abstract class IntervalChooser implements MultipleChoiceInteger.MultipleChoiceListener
    {
        private MultipleChoiceInteger mChooser;
        private String mTag;

        private IntervalChooser(int chooserResId, String tag)
        {
            // Requires mView to be inflated already, which holds because findFields constructs the
            // choosers after inflation.
            mChooser = (MultipleChoiceInteger)mView.findViewById(chooserResId);
            if (mChooser != null)
                mChooser.setOnMultipleChoiceListener(this);
            mTag = tag;
        }

        /**
         * Disabling also clears the current choice.
         */
        private void setEnabled(boolean shouldEnable)
        {
            if (mChooser != null)
            {
                mChooser.setEnabled(shouldEnable);
                if (!shouldEnable)
                    mChooser.clearCheck();
            }
        }

        /**
         * When setChosenValue returns false for the device's current interval, the value goes to
         * handleUnrecognisedInterval.
         */
        private void show(Device device)
        {
            if ((device != null) && (mChooser != null))
            {
                int currentInterval = getInterval(device);
                if (!mChooser.setChosenValue(currentInterval))
                    handleUnrecognisedInterval(device, currentInterval);
            }
        }

        abstract void setInterval(@NonNull Device device, int interval);
        abstract int getInterval(@NonNull Device device);

        /**
         * Writes only when the choice differs from the device; for example, with 30 s on the
         * device, choosing 30 does nothing and choosing 60 writes 60 and recomputes highlighting.
         */
        @Override
        public void onIntegerSelected(int newInterval)
        {
            if (mSensorInfo != null)
            {
                Device device = mSensorInfo.getDevice();
                if (device != null)
                {
                    if (newInterval != getInterval(device))
                    {
                        setInterval(device, newInterval);
                        updateVisualChangeAttributes();
                    }
                }
            }
        }

        private void handleUnrecognisedInterval(@NonNull Device device, int currentInterval)
        {
            int defaultSelection = mChooser.getDefaultValue();
        }

        /**
         * Null when the layout has no chooser view.
         */
        private View getCheckedItem()
        {
            return (mChooser == null) ? null : mChooser.getCheckedItem();
        }
    }

    /**
     * Reads and writes the device's measurement interval.
     */
    private class MeasurementIntervalChooser extends IntervalChooser
    {
        private MeasurementIntervalChooser(int chooserResId)
        {
            super(chooserResId, "measurement interval");
        }

        @Override
        void setInterval(@NonNull Device device, int interval)
        {
            device.setMeasurementInterval(interval);
            // Without a separate transmission chooser, transmission follows measurement
            if (mTransmissionIntervalChooser == null)
            {
                device.setTransmissionInterval(interval);
            }
        }

        @Override
        int getInterval(@NonNull Device device)
        {
            return device.getMeasurementInterval();
        }
    }

    /**
     * Reads and writes the device's transmission interval only.
     */
    private class TransmissionIntervalChooser extends IntervalChooser
    {
        private TransmissionIntervalChooser(int chooserResId)
        {
            super(chooserResId, "transmission interval");
        }

        @Override
        void setInterval(@NonNull Device device, int interval)
        {
            device.setTransmissionInterval(interval);
        }

        @Override
        int getInterval(@NonNull Device device)
        {
            return device.getTransmissionInterval();
        }
    }

    /**
     * Implemented by the host activity, as enforced in onAttach.
     */
    interface Delegate
    {
        SensorInfo getCurrentSensorInfo();
        void onCloseRequested(SettingsFragment fragment);
        void onSettingsWereUpdated(SensorInfo sensorInfo);
    }
}
