/*
 * Draws the live chart for one sensor, together with its current reading, nickname, overdue
 * warning, device type and axis unit. Only the sensor address travels in the fragment arguments;
 * onAttach resolves it again and registers SensorManager callbacks. Those callbacks refresh the
 * view and report battery level on each sensor update. The host context serves as battery receiver
 * and Delegate when it implements them. onCreateView finds the views and restores the saved tab
 * choice. onResume, once the inner chart child has been attached, hands it to the
 * ChartFragmentHolder, sets the unit and draws. Tabs switch the holder's mShowTimeOfDay flag and
 * store the choice in the activity's private preferences.
 */
package uk.co.galnorio.thermaq;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rentavan.charts.SupportChartFragment;

import java.util.List;

import uk.co.galnorio.thermalib.Device;

public class LiveChartFragment extends ThermaQFragment implements View.OnClickListener, ThermaQChartView.Delegate, TabLayout.OnTabSelectedListener {

    private static final String TAG = "SensorChartFrag";

    /**
     * Implemented by the host activity; its methods are called for the sensor button and when the
     * chart runs out of memory.
     */
    interface Delegate {
        void sensorButtonPressed();
        void outOfMemory();
    }

    private View mView;
    private View mNoDataAvailableView;

    /**
     * The child fragment with id innerChartFragment, captured in onAttachFragment. onResume gives
     * it to the chart holder, and tab changes cast it to SupportChartFragment to redraw.
     */
    private Fragment mInnerChartFragment;
    private ChartFragmentHolder mChartHolder;
    private ProgressBar mProgressBar;
    private ReadingView mReadingView;
    private TextView mUserDefinedName;

    private SensorInfo mSensorInfo;
    private BatteryLevelReceiver mBatteryLevelReceiver;
    private WiFiOverdueWarningButton mOverdueWarning;
    /**
     * Last overdue state seen, so the analytics event fires once for each change into overdue.
     */
    private boolean mWasOverdue = false;
    private Delegate mDelegate;
    /**
     * Last unit pushed to the chart; it starts null, so the first device seen always counts as a
     * change.
     */
    private Device.Unit oldDeviceUnit = null;
    private TextView mAxisUnitLabel;

    /**
     * Last alert state passed on to the chart, so draw can be told whether it changed since then.
     */
    private SensorInfo.AlertState mCachedAlertState = null;
    private TabLayout mTabLayout;

    /**
     * Only the address is stored, so onAttach can look the SensorInfo up again whenever the
     * fragment is created from its arguments.
     */
    public static LiveChartFragment instance(SensorInfo sensorInfo) {
        LiveChartFragment fragment = new LiveChartFragment();

        Bundle args = new Bundle();
        Util.storeSensorAddressInBundle(args, SensorAddress.fromSensorInfo(sensorInfo));
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);

        // Any other child fragment is ignored.
        if (childFragment.getId() == R.id.innerChartFragment) {
            mInnerChartFragment = childFragment;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Bundle args = getArguments();
        if (args != null) {
            SensorAddress sensorAddress = Util.getSensorAddressFromBundle(args);
            // findSensorInfo can give null; most methods check mSensorInfo before using it.
            mSensorInfo = SensorManager.instance(context).findSensorInfo(sensorAddress);
        }

        setSensorManagerCallbacks(new SensorManager.Callbacks(mSensorInfo) {
            @Override
            void onSensorUpdate() {
                LiveChartFragment.this.updateView();
                LiveChartFragment.this.updateBatteryLevel(LiveChartFragment.this.mSensorInfo.getDevice());
            }
        });

        // Both host interfaces are optional casts: without them, battery levels are dropped and
        // outOfMemory does nothing.
        if (context instanceof BatteryLevelReceiver) {
            mBatteryLevelReceiver = (BatteryLevelReceiver) context;
        }
        if (context instanceof LiveChartFragment.Delegate) {
            mDelegate = (LiveChartFragment.Delegate) context;
        }

    }

    /**
     * Text views update at once. The unit check and chart drawing are posted to the view's queue,
     * so they run later on the UI thread.
     */
    private void updateView() {
        if (mSensorInfo != null) {
            setUserDefinedName();
            updateReadingView();
            showProgressBar();
            updateOverdueWarning();
            mView.postInvalidate();
            mView.post(new Runnable() {
                public void run() {
                    Device device = mSensorInfo.getDevice();
                    // The new unit is pushed before updateChart, so the data is plotted in that
                    // unit.
                    if (device != null && hasUnitChanged(device)) {
                        mChartHolder.setUnit(device.getUnit());
                    }
                    updateChart();
                }
            });
        }
    }

    private void setUserDefinedName() {
        String userDefinedName = mSensorInfo.getNickname();
        // Hidden when the nickname is null or empty, or when the layout has no nickname view.
        if (userDefinedName == null || userDefinedName.length() <= 0 || mUserDefinedName == null) {
            Util.setVisibility(mUserDefinedName, View.GONE);
        } else {
            mUserDefinedName.setText(userDefinedName);
            mUserDefinedName.setVisibility(View.VISIBLE);
        }
    }

    private void updateOverdueWarning() {
        // The next transmission time is set whenever a device exists, but the button is enabled
        // only while the sensor is overdue.
        boolean show = mSensorInfo.isOverdue();
        if (mOverdueWarning != null) {
            if (mSensorInfo.getDevice() != null) {
                mOverdueWarning.setTimeString(mSensorInfo.getDevice().getNextTransmission());
            }
            mOverdueWarning.setEnabled(show);
        }
        // Edge detection: a change from not overdue to overdue logs deviceLate once; a change back
        // only resets the flag.
        if (mWasOverdue != show) {
            mWasOverdue = show;
            //do analytics
            if (show) {
                Analytics.getInstance().deviceLate();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_live_chart, container, false);

        mChartHolder = (ChartFragmentHolder) mView.findViewById(R.id.chartHolder);
        mChartHolder.setDelegate(this);
        mNoDataAvailableView = mView.findViewById(R.id.noDataAvailable);
        Util.setVisibility(mNoDataAvailableView, View.GONE);
        mReadingView = (ReadingView) mView.findViewById(R.id.readingView);
        mUserDefinedName = (TextView) mView.findViewById(R.id.nickname);
        mOverdueWarning = (WiFiOverdueWarningButton) mView.findViewById(R.id.buttonOverdueWarning);
        mAxisUnitLabel = (TextView) mView.findViewById(R.id.axisUnitLabel);

        setDeviceTypeIndicator();
        setupButtons(mView);

        mTabLayout = (TabLayout) mView.findViewById(R.id.chartTabs);
        mTabLayout.addOnTabSelectedListener(this);

        SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        // Defaults to true on first use; tab 0 means time of day and tab 1 means the other mode.
        mChartHolder.mShowTimeOfDay = sharedPref.getBoolean("showTimeOfDay", true);
        if (mChartHolder.mShowTimeOfDay) {
            mTabLayout.getTabAt(0).select();
        } else {
            mTabLayout.getTabAt(1).select();
        }

        return mView;
    }

    void setDeviceTypeIndicator() {
        DeviceTypeIndicator deviceTypeIndicator = (DeviceTypeIndicator) mView.findViewById(R.id.deviceTypeIndicator);
        Device device = mSensorInfo != null ? mSensorInfo.getDevice() : null;
        if (device != null && deviceTypeIndicator != null) {
            deviceTypeIndicator.setFromDevice(device);
        }
    }

    /**
     * A null or empty history swaps the chart for the no-data view. alertStateChanged is consumed
     * only when drawing, so an alert change during a no-data spell is still reported at the next
     * draw.
     */
    void updateChart() {
        if (mSensorInfo != null && mChartHolder != null) {
            List<SensorEvent> history = mSensorInfo.getHistory();
            if (history != null && history.size() > 0) {
                setDataAvailable(true);
                mChartHolder.draw(history, alertStateChanged());
            } else {
                setDataAvailable(false);
            }
            setAxisUnitLabel();
        }
    }

    /**
     * Updates the cache as a side effect, so it returns true once per unit change. Enum values are
     * compared by reference.
     */
    private boolean hasUnitChanged(Device device) {
        boolean changed = false;
        if (oldDeviceUnit != device.getUnit()) {
            changed = true;
            oldDeviceUnit = device.getUnit();
        }
        return changed;
    }

    private void setAxisUnitLabel() {
        // Any unit other than CELSIUS or FAHRENHEIT leaves the label empty.
        String label = "";
        if (mChartHolder != null && mAxisUnitLabel != null) {
            switch (mChartHolder.getUnit()) {
                case CELSIUS: label = "\u00B0C"; break;
                case FAHRENHEIT: label = "\u00B0F"; break;
            }
            mAxisUnitLabel.setText(label);
        }
    }

    private void showProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern as hasUnitChanged: true once per alert change, and the cache is updated.
     */
    private boolean alertStateChanged() {
        boolean changed = false;
        SensorInfo.AlertState newAlertState = mSensorInfo.getAlertState();

        if (newAlertState != mCachedAlertState) {
            mCachedAlertState = newAlertState;
            changed = true;
        }
        return changed;
    }

    private void updateReadingView() {
        if (mReadingView != null) {
            mReadingView.update(mSensorInfo);
        }
    }

    /**
     * Exactly one of the chart and the no-data view is visible at a time.
     */
    private void setDataAvailable(boolean isAvailable) {
        mChartHolder.setVisibility(isAvailable ? View.VISIBLE : View.GONE);
        mNoDataAvailableView.setVisibility(!isAvailable ? View.VISIBLE : View.GONE);
    }

    private void setupButtons(final View view) {
        setupButton(view, R.id.sensorButton);
        setupButton(view, R.id.newButton);
        setupButton(view, R.id.saveButton);
    }

    private void setupButton(View parentView, int id) {
        if (parentView != null) {
            View view = parentView.findViewById(id);
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.newButton:
                newChart();
                break;
            case R.id.saveButton:
                saveChart();
                break;
            case R.id.sensorButton:
                // The sensor button needs the host to implement Delegate.
                mDelegate.sensorButtonPressed();
                break;
        }
    }

    private void newChart() {
        ChartDialogFragment_New
                .instance(mSensorInfo)
                .show(getFragmentManager(), "ChartDialogFragment_New");
    }

    private void saveChart() {
        // An empty history shows an information dialog instead of the save dialog; the history
        // must not be null here.
        if (mSensorInfo.getHistory().size() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.dialog_nothingToSave)
                    .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User acknowledged message.
                        }
                    });
            builder.show();
        } else {
            ChartDialogFragment_SaveChart
                    .instance(mSensorInfo, false)
                    .show(getFragmentManager(), "SaveChartDialog");
        }
    }

    /**
     * Called by the activity after clearing the history: the holder is reset, then redrawn from
     * the current history.
     */
    void refresh() {
        if (mChartHolder != null) {
            mChartHolder.reset();
            updateChart();
        }
    }

    private void updateBatteryLevel(Device device) {
        if (device != null && mBatteryLevelReceiver != null) {
            // Reports -1 when the device is not connected.
            mBatteryLevelReceiver.onBatteryLevelReceived(device.isConnected() ? device.getBatteryLevel() : -1);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setCustomTabAppearance();
    }

    private void setCustomTabAppearance() {
        // Each tab gets its custom view once: setting another would add it beside the first.
        // Selected tabs use white text and unselected ones a translucent white.
        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            if (tab.getCustomView() == null) tab.setCustomView(R.layout.tab_item_text);
            TextView tv = (TextView) tab.getCustomView().findViewById(android.R.id.text1);
            if (tv != null) {
                tv.setTextColor(new ColorStateList(
                        new int[][]{
                                new int[]{android.R.attr.state_selected},
                                new int[]{-android.R.attr.state_selected},
                        },
                        new int[]{
                                Color.parseColor("#ffffff"),
                                Color.parseColor("#88ffffff"),
                        }
                ));
            }
        }
        // Forces tab 0's custom view into the selected state, so its text uses the white colour.
        mTabLayout.getTabAt(0).getCustomView().setSelected(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Chart setup needs the inner chart fragment, so it is skipped until onAttachFragment has
        // supplied it, and needs the sensor, so it is skipped when the address resolved to none.
        if (mInnerChartFragment != null && mChartHolder != null && mSensorInfo != null) {
            // Order matters: the holder gets the inner fragment before setupChart, and the unit is
            // set before updateView draws.
            mChartHolder.setChartFragment(mInnerChartFragment);
            mChartHolder.setupChart();
            mChartHolder.setUnit(mSensorInfo.getUnit());
            updateView();
        }
    }

    @Override
    public boolean isChartDrawingEnabled() {
        // Chart drawing is always enabled on this screen.
        return true;
    }

    @Override
    public void outOfMemory() {
        if (mDelegate != null) {
            mDelegate.outOfMemory();
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Tab 0 turns time of day on and any other tab turns it off; the chart is redrawn after
        // the view update.
        if (tab.getPosition() == 0) {
            mChartHolder.mShowTimeOfDay = true;
            updateView();
            ((SupportChartFragment) mInnerChartFragment).getShinobiChart().redrawChart();
        } else {
            mChartHolder.mShowTimeOfDay = false;
            updateView();
            ((SupportChartFragment) mInnerChartFragment).getShinobiChart().redrawChart();
        }
        SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Saved under the same key that onCreateView reads; commit writes it synchronously.
        editor.putBoolean("showTimeOfDay", mChartHolder.mShowTimeOfDay);
        editor.commit();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }
}
