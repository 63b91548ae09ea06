/*
 * Shows the sensors in a pager, starting at the sensor named in the launching intent or else the
 * first listed one, with a settings drawer for the current sensor's device. It takes its data from
 * the SensorManager singleton, and SensorPagerFragment reports page changes through setSensorInfo,
 * which updates the title and rebuilds the settings fragment. Settings changes are saved through a
 * DataPersistor held only between onResume and onPause, then pushed to every SingleSensorFragment
 * that is still alive. Fragments are tracked as they attach in onAttachFragment.
 */
package uk.co.galnorio.thermaq;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SensorPagerActivity extends SettingsDrawerActivity implements SensorPagerFragment.Delegate, SettingsFragment.Delegate, BatteryLevelReceiver {
    private static final String TAG = "SensorPagerActivity";

    private SensorManager mSensorManager;

    private SensorInfo mSensorInfo;

    private TextView mSensorNameField;
    private BatteryIndicator mBatteryIndicator;
    private SettingsFragment mSettingsFragment;
    private FragmentManager mFragmentManager;
    private SensorAddress mStartingSensorAddress;
    private DataPersistor mDataPersistor;

    /**
     * Weak references let detached fragments be collected; cleared references are skipped but
     * never removed.
     */
    private List<WeakReference<SingleSensorFragment>> mSensorFragments = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAnalyticsScreenName("Sensor Pager");
        mSensorManager = SensorManager.instance(this);

        setContentView(R.layout.activity_sensor_pager);
        // The screen is kept on while this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mSensorNameField = (TextView) findViewById(R.id.title);
        mBatteryIndicator = (BatteryIndicator) findViewById(R.id.batteryIndicator);
        mFragmentManager = getSupportFragmentManager();

        setUpActionBar();

        // An address passed in the extras wins if it names a listed sensor; otherwise the first
        // listed sensor is used. With neither, the activity closes at once.
        Bundle args = getIntent().getExtras();
        if (args != null && mSensorManager.findSensorInfo(Util.getSensorAddressFromBundle(args)) != null) {
            mStartingSensorAddress = Util.getSensorAddressFromBundle(args);
        } else {
            List<SensorInfo> sensorList = mSensorManager.getSensorInfoList();
            if (sensorList.size() > 0) {
                mStartingSensorAddress = SensorAddress.fromSensorInfo(sensorList.get(0));
            }
        }

        if (mStartingSensorAddress == null) {
            // TODO: Find better UX for this
            Toast.makeText(this, "No Sensors Available", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // Must run before setupSettingsFragment, which reads the device from mSensorInfo.
            setupSensorInfo();

            // Fragments are added only on first creation; after recreation the fragment manager
            // restores them, so adding here would duplicate them.
            if (savedInstanceState == null) {
                SensorPagerFragment pagerFragment = SensorPagerFragment.newInstance(mStartingSensorAddress);
                mFragmentManager.beginTransaction()
                        .add(R.id.sensorPagerFragment, pagerFragment)
                        .commit();
                setupSettingsFragment();
            }

            setupDrawer();
        }
    }

    private void setupSettingsFragment() {
        // Uses replace, so the drawer holds one settings fragment, built for the current sensor's
        // device.
        SettingsFragment settingsFragment = SettingsFragment.newInstance(mSensorInfo.getDevice());
        mFragmentManager.beginTransaction()
                .replace(R.id.drawer_view, settingsFragment)
                .commit();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Catches restored fragments as well as newly added ones, so references survive
        // recreation.
        if (fragment instanceof SettingsFragment) {
            mSettingsFragment = (SettingsFragment) fragment;
        } else if (fragment instanceof SingleSensorFragment){
            mSensorFragments.add(new WeakReference<>((SingleSensorFragment)fragment));
        }
    }

    private void setUpActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void setupSensorInfo() {
        mSensorInfo = mSensorManager.findSensorInfo(mStartingSensorAddress);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sensor_pager, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        switch (item.getItemId()) {
            case R.id.action_settings:
                toggleSettings();
                ret = true;
                break;
            case android.R.id.home:
                // Up first closes an open drawer, and navigates to the parent only when the drawer
                // is already closed.
                if (isDrawerOpen()) {
                    closeDrawer();
                } else {
                    Intent upIntent = NavUtils.getParentActivityIntent(this);
                    upIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    NavUtils.navigateUpTo(this, upIntent);
                }
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    public void onBackPressed() {
        if (isDrawerOpen()) {
            closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        if (mDataPersistor != null) {
            // Closed and nulled so that persistSensorInfo skips saving while the activity is
            // paused.
            mDataPersistor.close();
            mDataPersistor = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reopened on each resume, pairing with the close in onPause.
        mDataPersistor = DataPersistor.instance(this);
    }

    @Override
    public void setSensorInfo(SensorInfo sensorInfo) {
        mSensorInfo = sensorInfo;
        if (mSensorNameField != null) {
            mSensorNameField.setText(sensorInfo.fullName());
        }

        // The settings fragment is rebuilt for each page change, and the currently referenced one
        // is also given the new sensor.
        setupSettingsFragment();
        if (mSettingsFragment != null ) {
            mSettingsFragment.setSensorInfo(sensorInfo);
        }
    }

    @Override
    public void onCloseRequested(SettingsFragment settingsFragment) {
        closeDrawer();
    }

    @Override
    public void onSettingsWereUpdated(SensorInfo sensorInfo) {
        // The settings are stored first, then every live sensor fragment is refreshed with them.
        persistSensorInfo(sensorInfo);

        for (WeakReference<SingleSensorFragment> ref : mSensorFragments) {
            SingleSensorFragment sensorFragment = ref.get();
            if (sensorFragment != null) {
                sensorFragment.update(sensorInfo);
            }
        }
    }

    @Override
    public SensorInfo getCurrentSensorInfo() {
        return mSensorInfo;
    }

    @Override
    public void onBatteryLevelReceived(int batteryPercent) {
        if (mBatteryIndicator != null) {
            mBatteryIndicator.setLevel(batteryPercent);
        }
    }

    private void persistSensorInfo(SensorInfo sensorInfo) {
        // Settings changes made while paused are not stored here.
        if (mDataPersistor != null) {
            mDataPersistor.saveSensor(sensorInfo);
        }
    }

}
