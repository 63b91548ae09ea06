package uk.co.galnorio.thermaq;

import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.Sensor;
import uk.co.galnorio.thermalib.ThermaLib;

/**
 * A simple sensorInfoList-based adapter that displays values for the ThermaQ App's SensorListFragment.
 * The details are taken care of by SensorListFragment, this class is "dumb".
 *
 */
public class SensorListAdapter extends RecyclerView.Adapter<SensorListAdapter.ViewHolder> {
    private static final String TAG = "SensListAdapt";

    /**
     * This is the caller's list, held without copying. Changes the owner makes appear on the next
     * bind or notify.
     */
    private final List<SensorInfo> mSensorInfoList;
    private final SensorListFragment mListFragment;
    private final SensorListFragment.OnListFragmentInteractionListener mListener;
    private final int mLayoutResId;
    /**
     * Holds the alert state each sensor was last drawn with. Entries are never removed here.
     */
    private final Map<SensorInfo, SensorInfo.AlertState> mAlertStateCache = new HashMap<>();

    // Statics used for setting the background color depending on source.
    private static boolean ColorsAreSet = false;
    private static int BackgroundColorBLE = 0;
    private static int BackgroundColorWiFi = 0;
    private static int BackgroundColorSimulated = 0;

    public SensorListAdapter(
            List<SensorInfo> sensorInfoList
            , SensorListFragment listFragment
            , int layoutResId
            , SensorListFragment.OnListFragmentInteractionListener listener) {

        this.mSensorInfoList = sensorInfoList;
        this.mListFragment = listFragment;
        this.mLayoutResId = layoutResId;
        this.mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(this.mLayoutResId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        SensorInfo sensorInfo = this.mSensorInfoList.get(position);

        Device dev = sensorInfo.getDevice();
        Log.v(Defs.TAG_PERF, String.format("SensorListAdapter.onBind(), sensor = %s:%d, position = "
                , dev==null ? sensorInfo.getDeviceAddress() : dev.getSerialNumber()
                , position));
        holder.setSensorInfo(sensorInfo);
    }

    @Override
    public int getItemCount() {
        int ret = this.mSensorInfoList.size();

        // RecyclerView calls this whenever it needs the size, so the empty-list warning tracks the
        // list size as a side effect.
        this.mListFragment.setEmptyListWarning(ret == 0);

        return ret;
    }

    /**
     * @return true if it's changed since we last looked at it, false if unchanged/same as cached.
     */
    private boolean alarmStateChanged(SensorInfo si){
        // Caches the last seen alert state for each sensor.
        boolean ret = false;
        // The first time a sensor is seen, oldState is null, so any non-null state counts as
        // changed and is cached.
        SensorInfo.AlertState oldState = this.mAlertStateCache.get(si);
        SensorInfo.AlertState newState = si.getAlertState();

        // States are compared by identity, not equals.
        if( oldState != newState ){
            this.mAlertStateCache.put(si, newState);
            ret = true;
        }
        return ret;
    }

    /**
     * Called when a new sensor event has come in, that probably relates to one of this list's items.
     * @param sensor A Sensor instance that may be equal to one of this list's SensorInfo instances
     *               .getSensor(). In that case, we will notify its binding that it has changed.
     */
    void sensorWasUpdated(Sensor sensor){
        for(int pos = 0; pos < this.mSensorInfoList.size(); ++pos){
            SensorInfo sensorInfo = mSensorInfoList.get(pos);
            Sensor s = sensorInfo.getSensor();
            // A null on either side never matches. Every matching position is refreshed, not just
            // the first. The state is recomputed before the notify so the rebind draws current
            // values.
            if( sensor != null && s != null && sensor.equals(s)) {
                sensorInfo.computeState();
                this.notifyItemChanged(pos);
            }
        }
    }

    /**
     * Called when a device has been updated.
     * @param device A Device instance that may be found in any of our SensorInfo instances.
     */
    void deviceWasUpdated(Device device){
        for(int pos = 0; pos < this.mSensorInfoList.size(); ++pos) {
            SensorInfo sensorInfo = mSensorInfoList.get(pos);
            Device d = sensorInfo.getDevice();
            // Devices are compared by identity, so a null device matches every entry that has no
            // device.
            if (d == device) {
                this.notifyItemChanged(pos);
            }
        }
    }

    //
    // Provides a reference for the views of each data item.
    // Complex data items may need more than one view per item, and
    // you provide access to all of the views for a data item in a view holder.
    //
    public class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView mNickname;
        final TextView mNicknameOverride;
        final TextView mSensorName;
        final MaxMinHighLowView mMaxMinHighLowView;
        final ReadingView mReadingView;
        final ThermaQChartView mChartView;
        final View mBackgroundableView;
        final DeviceTypeIndicator mDeviceTypeIndicator;
        final View mNoChartView;
        final ThermaLib mThermaLib;
        SensorInfo mSensorInfo;

        public ViewHolder(View view) {
            super(view);

            this.mView = view;
            this.mNickname = this.mView.findViewById(R.id.nickname);
            this.mNicknameOverride = this.mView.findViewById(R.id.nicknameOverride);
            this.mSensorName = this.mView.findViewById(R.id.deviceName);
            this.mMaxMinHighLowView = this.mView.findViewById(R.id.maxMinHighLow);
            this.mReadingView = this.mView.findViewById(R.id.readingView);
            this.mChartView = this.mView.findViewById(R.id.chart);
            this.mBackgroundableView = this.mView.findViewById(R.id.card_view_list_item);
            this.mDeviceTypeIndicator = this.mView.findViewById(R.id.deviceTypeIndicator);

            if( this.mChartView != null ) {
                // Only the chart layout has a chart view, and the fragment is set as its delegate.
                this.mChartView.setDelegate(mListFragment);
            }
            this.mNoChartView = this.mView.findViewById(R.id.noChart);

            this.mThermaLib = TL.get(this.mView.getContext());
        }

        private void setSensorInfo(SensorInfo sensorInfo) {
            SensorInfo oldSensorInfo = this.mSensorInfo;
            this.mSensorInfo = sensorInfo;

            this.setAdjustedName();
            this.updateReadingView();
            this.updateMaxMinHighLow();

            if( this.mChartView != null ){
                // The chart is reset only when this holder is rebound to a different SensorInfo
                // instance. Rebinding the same instance keeps the chart's state.
                this.updateChart(oldSensorInfo != this.mSensorInfo);
            }

            this.updateBackgroundColor();

            this.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if( null != mListener ) {
                        // The listener reads mSensorInfo when the click happens, so it reports the
                        // sensor bound at that moment. chartWasHit is true for any click on an
                        // item in the chart layout.
                        mListener.sensorItemWasClicked(mSensorInfo, mChartView != null);
                    }
                }
            });

            this.setTransportIndicator();
        }

        private void setTransportIndicator(){
            Device d = this.mSensorInfo.getDevice();
            if( this.mDeviceTypeIndicator != null ){
                this.mDeviceTypeIndicator.setFromDevice(d);
            }
        }

        /**
         * Set the background color according to the transport type of the Sensor's
         * currently associated Device: WiFi, Simulated, or BLE for anything else.
         */
        private void updateBackgroundColor(){
            this.computeColors();

            if( this.mBackgroundableView != null ){
                // With no device, the background colour is left as it was.
                if( this.mSensorInfo.getDevice() != null ){
                    switch( this.mSensorInfo.getDevice().getTransportType() ){
                        // Wi-Fi gets the WiFi colour, simulated the simulated colour, and any other
                        // transport the BLE colour.
                        case ThermaLib.Transport.WS_THERMACLOUD:
                            this.mBackgroundableView.setBackgroundColor(BackgroundColorWiFi);
                            break;

                        case ThermaLib.Transport.SIMULATED:
                            this.mBackgroundableView.setBackgroundColor(BackgroundColorSimulated);
                            break;

                        default:
                            this.mBackgroundableView.setBackgroundColor(BackgroundColorBLE);
                            break;
                    }
                }
            }
        }

        private synchronized void computeColors(){
            if( !ColorsAreSet ) {
                BackgroundColorBLE = this.getColor(R.color.sensorListItemBLE);
                BackgroundColorWiFi = this.getColor(R.color.sensorListItemWiFi);
                BackgroundColorSimulated = this.getColor(R.color.sensorListItemSimulated);

                ColorsAreSet = true;
            }
        }

        private int getColor(int id){
            return ResourcesCompat.getColor(this.mView.getResources(), id, null);
        }

        private void setAdjustedName(){
            // There are two layouts using this adapter: one with xml IDs "nickname" and "deviceName",
            // and one with ID "nicknameOverride". Also, in "nickname/deviceName" version, nickname
            // shall be GONE if not needed, whereas for override 'nickname', INVISIBLE is OK as it's
            // positioned over the top of the other TextView.
            String nickname = this.mSensorInfo.getNickname();
            if( this.mNicknameOverride != null ){
                if( Util.isSet(nickname) ){
                    this.mNicknameOverride.setText(nickname);
                    this.mNicknameOverride.setVisibility(View.VISIBLE);
                    Util.setVisibility(this.mSensorName, View.INVISIBLE);
                } else {
                    this.mNicknameOverride.setVisibility(View.INVISIBLE);
                    Util.setOptionalTextView(this.mSensorName, this.mSensorInfo.fullName());
                }

            } else {
                if( this.mNickname != null ) {
                    if( Util.isSet(nickname) ) {
                        this.mNickname.setText(nickname);
                        this.mNickname.setVisibility(View.VISIBLE);
                    } else {
                        this.mNickname.setVisibility(View.GONE);
                    }
                }

                if( this.mSensorName != null ){
                    this.mSensorName.setText(this.mSensorInfo.fullName());
                }
            }
        }

        private void updateReadingView(){
            if( this.mReadingView != null ) {
                this.mReadingView.update(this.mSensorInfo);
            }
        }

        private void updateMaxMinHighLow(){
            if( this.mMaxMinHighLowView != null && this.mSensorInfo != null ) {
                this.mMaxMinHighLowView.update(this.mSensorInfo);
            }
        }

        private void updateChart(boolean newSensor){
            if( this.mChartView != null && this.mSensorInfo != null ){
                if( newSensor ){
                    // A different sensor is now bound in place of the previous one.
                    this.mChartView.reset();
                }

                this.mChartView.setUnit(this.mSensorInfo.getUnit());
                List<SensorEvent> history = this.mSensorInfo.getHistory();
                // With a null or empty history the placeholder is shown instead. Nothing is drawn,
                // and the alert cache is not updated.
                if( history == null || history.size() == 0 ){
                    Util.setVisibility((View) this.mChartView, View.GONE);
                    Util.setVisibility(this.mNoChartView, View.VISIBLE);
                } else {
                    Util.setVisibility((View) this.mChartView, View.VISIBLE);
                    Util.setVisibility(this.mNoChartView, View.GONE);
                    // The second argument is true only when the alert state differs from the one
                    // last drawn for this sensor.
                    this.mChartView.draw(history, alarmStateChanged(this.mSensorInfo));
                }
            }
        }
    }
}
