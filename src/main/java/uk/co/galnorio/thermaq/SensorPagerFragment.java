/*
 * Shows one SingleSensorFragment page per sensor in a swipeable ViewPager, with an indicator bar,
 * a chart button and an alarm button below it. SensorManager supplies the sensor list, which is
 * read once in onCreateView and kept current by a list-change subscription held between onResume
 * and onPause. As the user drags, the page listener picks the sensor nearest the centre, stores it
 * in mSensorInfo and reports it to the host activity, which must implement Delegate. ThermaLib
 * callbacks registered in onAttach refresh the alarm button and battery level for that sensor's
 * device, and the buttons start other activities for the current page's sensor.
 */
package uk.co.galnorio.thermaq;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.List;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.ThermaLib;

/**
 * A fragment that scrolls between sensor views using a swipe motion.
 */
public class SensorPagerFragment extends ThermaQFragment
{
    private static final String TAG = "SensorPager";
    private View mView;
    private ViewPager mViewPager;
    private SensorPagerAdapter mPagerAdapter;
    private IndicatorBar mIndicatorBar;
    /**
     * Static, so it is shared by every instance of this fragment; onCreateView uses it to choose
     * the first page.
     */
    private static SensorAddress mInitialSensorAddress;
    private Delegate mDelegate;
    /**
     * Sensor nearest the middle of the pager; null until a page is picked, and while null the
     * alarm-button update and the device checks do nothing.
     */
    private SensorInfo mSensorInfo;
    List<SensorInfo> mSensorInfoList;
    SensorManager mSensorManager;
    /**
     * Set only when the host activity implements BatteryLevelReceiver; otherwise battery updates
     * are dropped.
     */
    private BatteryLevelReceiver mBatteryLevelReceiver;
    private Button mAlarmSetButton;

    // Refresh the alarm button and battery level when the currently shown device changes.
    private ThermaLib.ClientCallbacks mThermalibCallbacks =
            new ThermaLib.ClientCallbacksBase()
            {
                @Override
                public void onDeviceConnectionStateChanged( Device device, Device.ConnectionState newState, long timestampMillis )
                {
                    updateIfThisDevice(device);
                }

                @Override
                public void onDeviceUpdated( Device device, long timestampMillis )
                {
                    updateIfThisDevice(device);
                }

                // Only the device behind the shown sensor updates the alarm button and battery
                // level; events for other devices do nothing.
                private void updateIfThisDevice( Device device )
                {
                    if( isThisDevice(device) )
                    {
                        setAlertButtonEnableState();
                        updateBatteryLevel( mSensorInfo.getDevice() );
                    }
                }

                // False when no sensor is shown yet or its device is null; otherwise Device.equals
                // decides.
                private boolean isThisDevice( Device otherDevice )
                {
                    boolean ret = false;
                    if( mSensorInfo != null )
                    {
                        Device thisDevice = mSensorInfo.getDevice();
                        if( thisDevice != null )
                            ret = thisDevice.equals(otherDevice);
                    }
                    return ret;
                }
            };

    /**
     * Sends -1 in place of the level while the device is not ready; a null device or a missing
     * receiver sends nothing.
     */
    private void updateBatteryLevel( Device device )
    {
        if ( device != null && mBatteryLevelReceiver != null) {
            mBatteryLevelReceiver.onBatteryLevelReceived(
                    ((device.isReady()) ? device.getBatteryLevel() : -1)
            );
        }
    }

    /**
     * Create a new instance of this fragment.
     *
     * @return A new instance of fragment SensorPagerFragment.
     */
    public static SensorPagerFragment newInstance(SensorAddress initialSensorAddress )
    {
        SensorPagerFragment fragment = new SensorPagerFragment();
        Bundle args = new Bundle();
        // The address goes into the arguments bundle, which the framework keeps when it re-creates
        // the fragment, and onCreate reads it back.
        Util.storeSensorAddressInBundle(args, initialSensorAddress);
        fragment.setArguments(args);
        return fragment;
    }

    public SensorPagerFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // With no arguments the static address keeps whatever value an earlier instance stored.
        if( args != null )
            mInitialSensorAddress = Util.getSensorAddressFromBundle(args);
    }

    @Override
    public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState )
    {
        // Inflate the layout for this fragment
        mView = inflater.inflate( R.layout.fragment_sensor_pager, container, false );
        mViewPager = mView.findViewById( R.id.viewpager );
        mAlarmSetButton = mView.findViewById( R.id.alarmSetButton);

        mSensorManager = SensorManager.instance(getContext());
        // getCount, getItemId, the page listener and startSensorActivity index this list by page
        // position.
        mSensorInfoList = mSensorManager.getSensorInfoList();
        mPagerAdapter = new SensorPagerAdapter( getChildFragmentManager() );
        mViewPager.setAdapter( mPagerAdapter );
        // Removed again in onDestroyView, since the pager and its listener are rebuilt on each
        // onCreateView.
        mViewPager.addOnPageChangeListener( mSensorPageChangeListener );
        mViewPager.setOverScrollMode( ViewPager.OVER_SCROLL_ALWAYS );

        mIndicatorBar = mView.findViewById( R.id.indicatorBar );
        mIndicatorBar.setCount( mSensorInfoList.size() );

        // Initial position
        int positionOfSensor = mSensorManager.findPosition( mInitialSensorAddress );
        // findPosition gives a negative value when the address is not in the list; the pager then
        // stays on its first page and mSensorInfo is not set here.
        if( positionOfSensor >= 0 )
        {
            mViewPager.setCurrentItem( positionOfSensor );
            updateBatteryLevel( mSensorInfoList.get( positionOfSensor ).getDevice() );
            updateSensorInfo( positionOfSensor );
        }

        // Must follow the inflation above, because setClickListener looks the buttons up in mView.
        setButtons();

        return mView;
    }

    @Override
    public void onDestroyView()
    {
        mViewPager.removeOnPageChangeListener( mSensorPageChangeListener );
        mView = null;
        super.onDestroyView();
    }

    @Override
    public void onAttach( Context context )
    {
        super.onAttach( context );
        // The ThermaQFragment base keeps these callbacks under TAG.
        setThermaLibCallbacks( mThermalibCallbacks, TAG );

        // A host without Delegate fails at attach time rather than when the first sensor is
        // picked.
        if( !(context instanceof Delegate) )
            throw new RuntimeException( context.toString() + " must implement Delegate" );

        mDelegate = (Delegate) context;

        if ( context instanceof BatteryLevelReceiver ) {
            mBatteryLevelReceiver = (BatteryLevelReceiver) context;
        }
    }

    @Override
    public void onAttachFragment( Fragment childFragment )
    {
        super.onAttachFragment( childFragment );
        // The pages live in this fragment's own manager: the host still hears of each one.
        getActivity().onAttachFragment( childFragment );
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // updateSensorInfo and the page listener skip the delegate while it is null, so callbacks
        // after detach reach no activity.
        mDelegate = null;
    }

    @Override
    public void onPause()
    {
        // Stop updating the screen when the sensor list changes.
        SensorManager.instance(getContext()).unsubscribeFromChanges( mSensorListCallbacks );
        super.onPause();
    }


    @Override
    public void onResume()
    {
        super.onResume();

        // Start listening to sensor list changes so the screen can be updated, and take in those
        // made while paused.
        SensorManager.instance(getContext()).subscribeToChanges( mSensorListCallbacks );
        mSensorListCallbacks.onSensorListChanged();

        // Re-reads the connection state of the shown sensor, which may have changed while the
        // fragment was paused.
        setAlertButtonEnableState();
    }

    SensorManager.Callbacks mSensorListCallbacks = new SensorManager.Callbacks()
    {
        @Override
        void onSensorListChanged()
        {
            // The adapter is null until onCreateView has run, so a list change before then is
            // ignored.
            if( mPagerAdapter != null )
                mPagerAdapter.notifyDataSetChanged();
        }
    };

    private class SensorPagerAdapter extends FragmentPagerAdapter
    {
        public SensorPagerAdapter( final FragmentManager fm )
        {
            super( fm );
        }

        @Override
        public Fragment getItem( int position )
        {
            SensorInfo sensorInfo = mSensorManager.getList().get( position );
            SensorAddress sensorAddress = SensorAddress.fromSensorInfo( sensorInfo );
            return SingleSensorFragment.newInstance( sensorAddress );
        }

        @Override
        public int getCount()
        {
            return mSensorInfoList.size();
        }

        // A page is kept under its sensor (address hash above, sensor index below), so it moves
        // with the sensor, or goes with it, when the list changes.
        @Override
        public long getItemId( int position )
        {
            // Example: an address hash of 3 and sensor index 1 give (3 << 32) + 1 = 12884901889.
            // FragmentPagerAdapter builds the tag it finds cached page fragments by from this id.
            SensorInfo sensorInfo = mSensorInfoList.get( position );
            return ( (long) sensorInfo.getDeviceAddress().hashCode() << 32 ) + sensorInfo.getIndex();
        }

        @Override
        public int getItemPosition( Object object )
        {
            // Reads the sensor address back from the page fragment's arguments and looks up its
            // current position; POSITION_NONE makes the ViewPager drop a page whose sensor has
            // left the list. Called for each page after notifyDataSetChanged.
            int position = mSensorManager.findPosition( Util.getSensorAddressFromBundle( ((Fragment) object).getArguments() ) );
            return position >= 0 ? position : POSITION_NONE;
        }

        @Override
        public void notifyDataSetChanged()
        {
            // Keep the indicator count in step with the sensor list.
            mIndicatorBar.setCount( mSensorInfoList.size() );
            super.notifyDataSetChanged();
        }
    }

    /**
     * Used for the initial page; the page listener does the same steps inline while scrolling.
     * Throws IndexOutOfBoundsException for a position outside the list.
     */
    private void updateSensorInfo( int newPosition )
    {
        mSensorInfo = mSensorInfoList.get( newPosition );
        if( mDelegate != null )
            mDelegate.setSensorInfo( mSensorInfo );

        // Set the alert button to active or inactive based on whether the sensor is connected or not.
        setAlertButtonEnableState();
    }

    private void setScrollIndicatorPosition( int position, float offsetInPosition )
    {
        mIndicatorBar.setPosition( position, offsetInPosition );
    }

    private void setButtons()
    {
        View.OnClickListener buttonListener = new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                switch( view.getId() )
                {
                    case R.id.chartButton:
                        startSensorActivity( LiveChartActivity.class );
                        // Fades to the chart activity and finishes the host, so back does not
                        // return to this pager.
                        getActivity().overridePendingTransition( R.anim.fade_in, R.anim.fade_out );
                        getActivity().finish();
                        break;

                    case R.id.alarmSetButton:
                        // Unlike the chart button, the host stays open beneath the alarm screen.
                        startSensorActivity( AlarmSetActivity.class );
                        break;
                }
            }
        };

        setClickListener( R.id.chartButton, buttonListener );
        setClickListener( R.id.alarmSetButton, buttonListener );
    }

    private void setAlertButtonEnableState()
    {
        // The button is null until onCreateView has run, and the sensor info until a sensor is
        // shown.
        if ( mAlarmSetButton != null && mSensorInfo != null ) {
            boolean bDeviceIsConnected = mSensorInfo.isConnected();
            mAlarmSetButton.setEnabled( bDeviceIsConnected );
        }
    }

    private void setClickListener( int resid, View.OnClickListener listener )
    {
        // mView is null after onDestroyView, so this works only while the view exists.
        View view = mView.findViewById( resid );
        if( view != null )
            view.setOnClickListener( listener );
    }

    /**
     * Takes the sensor from the pager's current item, which can differ from mSensorInfo while a
     * drag is in progress.
     */
    private void startSensorActivity( final Class activityClass )
    {
        // Use the sensor address to pass the sensor to the new activity.
        SensorInfo sensorInfo = mSensorInfoList.get( mViewPager.getCurrentItem() );
        if( sensorInfo != null )
        {
            Intent intent = new Intent( getContext(), activityClass );

            Bundle args = new Bundle();
            // The address is stored with the same helper newInstance uses, here in the intent
            // extras.
            Util.storeSensorAddressInBundle( args, SensorAddress.fromSensorInfo(sensorInfo) );
            intent.putExtras( args );
            startActivity( intent );
        }
    }

    // Page scroll callback
    private ViewPager.OnPageChangeListener mSensorPageChangeListener = new ViewPager.SimpleOnPageChangeListener()
    {
        @Override
        public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels )
        {
            setScrollIndicatorPosition( position, positionOffset );

            // Rounds to the nearer page: position 2 with offset 0.7 gives 3, while an offset of
            // exactly 0.5 stays at 2.
            int nearestPosition = position;
            if( positionOffset > 0.5f )
                nearestPosition++;

            SensorInfo newSensorInfo = mSensorInfoList.get( nearestPosition );
            // A reference comparison, so the delegate hears only when the nearest sensor object
            // changes, not on every scroll frame.
            if( newSensorInfo != null && newSensorInfo != mSensorInfo )
            {
                mSensorInfo = mSensorInfoList.get( nearestPosition );
                if( mDelegate != null )
                    mDelegate.setSensorInfo( mSensorInfo );
            }

            // Set the alert button to active or inactive based on whether the sensor is connected or not.
            setAlertButtonEnableState();
        }
    };

    /** Activities containing this fragment must implement this interface. */
    interface Delegate
    {
        /** Called when the scrolled-to sensor changes. */
        void setSensorInfo( SensorInfo sensorInfo );
    }

    /** Methods required for the SensorPagerFragment to drive the ViewPager indicator bar. */
    interface IndicatorBar
    {
        /**
         * position is the page at the left and positionOffset the fraction, 0 to 1, scrolled
         * towards the next, as ViewPager reports them.
         */
        void setPosition( int position, float positionOffset );

        /**
         * Called once in onCreateView and again on each adapter notifyDataSetChanged.
         */
        void setCount( int count );
    }
}
