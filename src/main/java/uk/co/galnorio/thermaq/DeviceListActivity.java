/*
 * Shows one pager tab per supported transport, each backed by a DeviceListFragment that scans for
 * and lists devices of that transport. Fragments are created lazily by the inner Adapter, or
 * picked up in onAttachFragment when the FragmentManager re-adds them, and are kept in mFragments
 * by tab position. The scan button, swipe-to-refresh and onResume all send scan requests to the
 * current tab's fragment. Fragments report back through scanStarted and scanCompleted, which
 * update the shared scan button, prompt and refresh spinner only for the visible tab. Fragments
 * also forward connect and disconnect requests here, and Done stops every scan before opening the
 * sensor list as a fresh task.
 */
package uk.co.galnorio.thermaq;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.ThermaLib;

/**
 * Activity for scanning and displaying available devices, with one tab per supported transport.
 */
public class DeviceListActivity extends ThermaQActivity
        implements
            DeviceListFragment.Delegate,
            SwipeRefreshLayout.OnRefreshListener,
            ViewPager.OnPageChangeListener
{
    private final static String TAG = "DeviceListActivity";

    /**
     * Set in onCreate and not changed afterwards. While it is true, every onResume calls
     * attemptScan, which does nothing if the current fragment is already scanning.
     */
    private boolean mAttemptScanOnStart = true;

    private Adapter mAdapter;

    private View mDeviceLimitMessage;

    private ThermaLib mThermaLib;
    private SensorManager mSensorManager;

    private View mDoneButton, mScanButton, mScanPrompt;

    /**
     * Holds one slot per supported transport, indexed by tab position. A slot stays null until
     * Adapter.getItem creates a fragment or onAttachFragment registers a re-added one.
     */
    private final DeviceListFragment[] mFragments = new DeviceListFragment[Defs.SUPPORTED_TRANSPORTS.length];

    private TabLayout mTabLayout;

    private ViewPager mViewPager;

    private SwipeRefreshLayout mSwipeRefresher;

    private Object mCallbackHandle;

    /**
     * Failures are only printed as a stack trace, so the user sees nothing. onConnectionRequested,
     * by contrast, shows an error dialog.
     */
    @Override public void onDisconnectionRequested(Device device)
    {
        try
        {
            device.requestDisconnection();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A linear search that returns -1 when the transport is not supported. For example, with
     * SUPPORTED_TRANSPORTS {BLUETOOTH_LE, WS_THERMACLOUD}, passing SIMULATED gives -1.
     */
    private int getIndexOfTransportType(int transportType)
    {
        int index = -1;

        for (int i = 0; i < Defs.SUPPORTED_TRANSPORTS.length; ++i)
        {
            if (Defs.SUPPORTED_TRANSPORTS[i] == transportType)
            {
                index = i;
                break;
            }
        }
        return index;
    }

    // Accessors

    @Override public boolean getAttemptScanOnStart()
    {
        return mAttemptScanOnStart;
    }

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A null bundle means a fresh launch, so the first resume scans automatically. After
        // recreation from saved state it does not.
        mAttemptScanOnStart = (savedInstanceState == null);
        setAnalyticsScreenName("Device List");

        // The adapter must exist before getViews runs, because getViews attaches it to the
        // ViewPager.
        mAdapter = new Adapter(getSupportFragmentManager());

        setContentView(R.layout.activity_device_list);

        getViews();

        mThermaLib = TL.get(this);

        initialiseSensorManager();

        // Open the tab for the transport of the most recently-connected sensor.
        mViewPager.setCurrentItem(getTabPositionForTransportType(SensorManager.instance(this).getMostRecentlyConnectedTransportType()));
    }


    /**
     * Works like getIndexOfTransportType but falls back to 0 instead of -1. An unsupported or
     * unknown transport therefore opens the first tab rather than an invalid position.
     */
    int getTabPositionForTransportType(int transportType)
    {
        int ret = 0;
        for (int i = 0; i < Defs.SUPPORTED_TRANSPORTS.length; i++)
        {
            if (Defs.SUPPORTED_TRANSPORTS[i] == transportType)
            {
                ret = i;
                break;
            }
        }
        return ret;
    }

    @Override public void onAttachFragment(final Fragment fragment)
    {
        super.onAttachFragment(fragment);

        // Fragments re-added by the FragmentManager arrive here before the Adapter creates new
        // ones. Recording them keeps mFragments pointing at the live instances.
        if (fragment instanceof DeviceListFragment)
        {
            DeviceListFragment deviceListFragment = (DeviceListFragment) fragment;
            int index = getIndexOfTransportType(deviceListFragment.getTransportType());

            if (index >= 0)
            {
                // Only an empty slot is filled, so the first fragment attached for a transport
                // wins. Unsupported transports (index -1) are ignored.
                if (mFragments[index] == null)
                {
                    mFragments[index] = deviceListFragment;
                    if (mAdapter != null)
                    {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private void getViews()
    {
        mDoneButton = findViewById(R.id.buttonDone);
        mScanButton = findViewById(R.id.buttonScan);
        mScanPrompt = findViewById(R.id.promptScanning);

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setAdapter(mAdapter);
        mTabLayout = (TabLayout) findViewById(R.id.tabs);

        // With a single transport the tab strip is hidden, but the pager still shows that one
        // page.
        if (Defs.SUPPORTED_TRANSPORTS.length > 1)
        {
            mTabLayout.setupWithViewPager(mViewPager);
        }
        else
        {
            // Hide tab
            mTabLayout.setVisibility(View.GONE);
        }

        if (mDoneButton != null)
        {
            mDoneButton.setOnClickListener(mButtonClickListener);
        }

        if (mScanButton != null)
        {
            mScanButton.setOnClickListener(mButtonClickListener);
        }

        setupSwipeRefresh();
    }

    @Override protected void onResume()
    {
        super.onResume();
        // The listener is registered only while resumed and removed in onPause, so tab changes
        // update the scan UI only while the activity is in the foreground.
        mViewPager.addOnPageChangeListener(this);

        if (mAttemptScanOnStart)
        {
            attemptScan();
        }
    }

    @Override protected void onPause()
    {
        mViewPager.removeOnPageChangeListener(this);

        super.onPause();
    }

    /**
     * While scanning, the scan button becomes INVISIBLE, so it keeps its layout space, and the
     * prompt and refresh spinner appear. When not scanning, the reverse applies.
     */
    private void setScanning(boolean scanning)
    {
        boolean enable = !scanning;

        mScanButton.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
        mScanPrompt.setVisibility(!enable ? View.VISIBLE : View.INVISIBLE);
        setSwipeRefreshing(enable ? false : true);
    }

    void setSwipeRefreshing(boolean isRefreshing)
    {
        if (mSwipeRefresher != null)
        {
            mSwipeRefresher.setRefreshing(isRefreshing);
        }
    }


    /**
     * Returns null if there is no pager, if the position is outside the array, or if that tab's
     * fragment has not been created or attached yet.
     */
    DeviceListFragment getCurrentFragment()
    {
        DeviceListFragment ret = null;

        // Might be no fragments at all
        if (mViewPager != null)
        {
            int pos = mViewPager.getCurrentItem();

            if (pos < mFragments.length)
            {
                ret = mFragments[pos];
            }
        }

        return ret;
    }

    @Override public void scanCompleted(DeviceListFragment fragment)
    {
        // Scan events from tabs that are not shown are ignored, so the shared button and prompt
        // only ever reflect the visible tab.
        if (fragment == getCurrentFragment())
        {
            setScanning(false);
        }
    }

    @Override public void scanStarted(DeviceListFragment fragment)
    {
        if (fragment == getCurrentFragment())
        {
            setScanning(true);
        }
    }

    @Override public boolean isCurrentFragment(DeviceListFragment fragment)
    {
        return (fragment == getCurrentFragment());
    }

    @Override public void onServiceConnectionCompleted(int transport, boolean success)
    {
    }

    /**
     * On failure, shows a dialog with the device name and the exception message, and also prints
     * the stack trace.
     */
    @Override public void onConnectionRequested(Device device)
    {
        try
        {
            device.requestConnection();
        }
        catch (Exception e)
        {
            new AlertDialog.Builder(this)
                .setTitle(R.string.connection_error)
                .setMessage(getString(R.string.error_connecting_to_device) + device.getDeviceName() + ": " + e.getMessage()
                )
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();

            e.printStackTrace();
        }
    }

    private void setCurrentItem(int position)
    {
        mViewPager.setCurrentItem(position);
        setScanning(isCurrentFragmentScanning());
    }

    private void doneButtonClicked()
    {
        // Stops the scans on every tab, not just the visible one, before leaving.
        stopAllScans();
        setScanning(false);
        startSensorActivity();

    }

    private void startSensorActivity()
    {
        Intent intent = new Intent(this, SensorListActivity.class);
        // NEW_TASK together with CLEAR_TASK discards the current task, including this activity, so
        // Back from the sensor list does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void stopAllScans()
    {
        for (DeviceListFragment deviceListFragment : mFragments)
        {
            if (deviceListFragment != null)
            {

                if (deviceListFragment.isScanning())
                {
                    deviceListFragment.stopScanning();
                }
            }
        }
    }

    private void stopScanning()
    {
        DeviceListFragment fragment = getCurrentFragment();
        if (fragment != null)
        {
            fragment.stopScanning();
        }
    }

    private void setupSwipeRefresh()
    {
        mSwipeRefresher = (SwipeRefreshLayout) findViewById(R.id.swipeRefresher);
        if (mSwipeRefresher != null)
        {
            mSwipeRefresher.setOnRefreshListener(this);
        }
    }

    @Override public void onRefresh()
    {
        // The swipe gesture goes through the same path as the scan button.
        attemptScan();
    }

    /**
     * Does nothing if there is no current fragment or if it is already scanning, so repeated
     * triggers never restart a scan in progress.
     */
    private void attemptScan()
    {
        DeviceListFragment dlfCurrent = getCurrentFragment();
        if (dlfCurrent != null)
        {
            if (!dlfCurrent.isScanning())
            {
                dlfCurrent.attemptScan();
            }
        }
    }

    private void initialiseSensorManager()
    {
        mSensorManager = SensorManager.instance(this);
    }

    private View.OnClickListener mButtonClickListener = new View.OnClickListener()
    {
        @Override public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.buttonDone:
                    doneButtonClicked();
                    break;
                case R.id.buttonScan:
                    attemptScan();
                    break;
            }
        }
    };

    private boolean isCurrentFragmentScanning()
    {
        DeviceListFragment dlfCurrent = getCurrentFragment();
        return dlfCurrent != null && dlfCurrent.isScanning();
    }

    @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {

    }

    @Override public void onPageSelected(int position)
    {
        // Brings the scan button, prompt and spinner in line with the newly selected tab's scan
        // state, then tells that fragment it is now showing.
        setScanning(isCurrentFragmentScanning());
        DeviceListFragment dlfCurrent = getCurrentFragment();
        dlfCurrent.wasSelected();
    }

    @Override public void onPageScrollStateChanged(int state)
    {

    }

    /**
     * A FragmentPagerAdapter with one page per supported transport. Its page count is fixed at
     * mFragments.length.
     */
    class Adapter extends FragmentPagerAdapter
    {
        public Adapter(FragmentManager fragmentManager)
        {
            super(fragmentManager);
        }

        @Override public Fragment getItem(int position)
        {
            // A fragment already registered by onAttachFragment or an earlier call is reused.
            // Otherwise one is built for the transport at this position and cached.
            DeviceListFragment fragment = mFragments[position];

            if (fragment == null)
            {
                int transportType = Defs.SUPPORTED_TRANSPORTS[position];

                switch (transportType)
                {
                    case ThermaLib.Transport.BLUETOOTH_LE:
                        fragment = DeviceListFragmentBLE.newInstance();
                        break;

                    case ThermaLib.Transport.WS_THERMACLOUD:
                        fragment = DeviceListFragmentWiFi.newInstance();
                        break;

                    case ThermaLib.Transport.SIMULATED:
                        fragment = DeviceListFragmentSimulated.newInstance();
                        break;

                    // For a transport type not listed here the fragment stays null, and that null
                    // is both cached and returned.
                    default:
                        break;
                }

                mFragments[position] = fragment;
            }

            return fragment;
        }

        @Override public int getCount()
        {
            return mFragments.length;
        }

        /**
         * Titles depend only on the transport at this position. Any type not listed gets the
         * placeholder title.
         */
        @Override public CharSequence getPageTitle(int position)
        {
            String title;

            int transportType = Defs.SUPPORTED_TRANSPORTS[position];

            switch (transportType)
            {
                case ThermaLib.Transport.BLUETOOTH_LE:
                    title = "Bluetooth";
                    break;

                case ThermaLib.Transport.WS_THERMACLOUD:
                    title = "Wi\u2011Fi"; // prevent line from breaking after hypen
                    break;

                case ThermaLib.Transport.SIMULATED:
                    title = "Simulated";
                    break;

                default:
                    title = "<TabName>";
                    break;
            }

            return title;
        }
    }
}
