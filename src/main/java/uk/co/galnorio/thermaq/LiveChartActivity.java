package uk.co.galnorio.thermaq;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import uk.co.galnorio.thermalib.Device;
import uk.co.galnorio.thermalib.Sensor;

public class LiveChartActivity extends SettingsDrawerActivity implements ChartDialogFragment.ChartDialogListener, SettingsFragment.Delegate, LiveChartFragment.Delegate, BatteryLevelReceiver
{
    /**
     * Used both when adding the chart fragment and when finding it again after recreation.
     */
    private static final String FRAG_TAG = "chartFragment";

    private TextView mTitleField;
    /**
     * Null when no SensorInfo was resolved, because no chart fragment is added then.
     */
    private Fragment mFragment;
    private BatteryIndicator mBatteryIndicator;

    /**
     * Resolved in setSensorInfo; any of these three may be null when the lookup fails, so each use
     * checks first.
     */
    private SensorInfo mSensorInfo;
    private Sensor mSensor;
    private Device mDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setAnalyticsScreenName("Live Chart");

        setContentView(R.layout.activity_live_chart);

        // Holds the screen on while this window is visible, so the live chart stays readable.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mTitleField = (TextView) findViewById(R.id.title);
        mBatteryIndicator = (BatteryIndicator) findViewById(R.id.batteryIndicator);

        // Without extras no sensor is resolved and no chart is added; the toolbar and drawer are
        // still set up.
        Bundle args = getIntent().getExtras();
        if (args != null)
        {
            setSensorInfo(args);
            setBatteryIndicator();
            setChartInfo();

            // After recreation the fragment manager restores the fragment itself, so adding it
            // again would duplicate it; only the reference is looked up.
            if (savedInstanceState == null)
            {
                newChartFragment();
            }
            else
            {
                mFragment = getSupportFragmentManager().findFragmentByTag(FRAG_TAG);
            }
        }

        setUpActionBar();

        FragmentManager fm = getSupportFragmentManager();

        // Without a sensor there is no device to show settings for.
        if (savedInstanceState == null && mSensorInfo != null)
        {
            fm.beginTransaction()
                    .add(R.id.drawer_view, SettingsFragment.newInstance(mSensorInfo.getDevice()))
                    .commit();
        }

        setupDrawer();
    }

    /**
     * Stops at the first null in the chain. Example: an address that resolves to a SensorInfo with
     * no sensor leaves mSensor and mDevice null, so setBatteryIndicator later does nothing.
     */
    private void setSensorInfo(Bundle args)
    {
        SensorAddress sensorAddress = Util.getSensorAddressFromBundle(args);
        if (sensorAddress != null)
        {
            mSensorInfo = SensorManager.instance(this).findSensorInfo(sensorAddress);
            if (mSensorInfo != null)
            {
                mSensor = mSensorInfo.getSensor();
                if (mSensor != null)
                {
                    mDevice = mSensor.getDevice();
                }
            }
        }
    }

    private void setChartInfo()
    {
        if (mSensorInfo != null)
        {
            setTitleField(mSensorInfo.fullName());
        }
    }

    private void setTitleField(String title)
    {
        Util.setOptionalTextView(mTitleField, title);
    }

    private void setTitleField(int stringId)
    {
        Util.setOptionalTextView(mTitleField, getString(stringId));
    }

    private void newChartFragment()
    {
        // Cleared first so it stays null when there is no SensorInfo to chart.
        mFragment = null;
        if (mSensorInfo != null)
        {
            mFragment = LiveChartFragment.instance(mSensorInfo);
            getSupportFragmentManager().beginTransaction().add(R.id.chartFragment, mFragment, FRAG_TAG).commit();
        }
    }

    private void setUpActionBar()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The up arrow arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_sensor_pager, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // True for the home and settings items; everything else is left to the superclass.
        boolean handled = true;

        switch (item.getItemId())
        {
            case android.R.id.home:
                // The up arrow closes an open drawer first and otherwise finishes this activity.
                if (isDrawerOpen())
                {
                    closeDrawer();
                }
                else
                {
                    finish();
                }
                break;
            case R.id.action_settings:
                toggleSettings();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    private void openSettings()
    {
        openDrawer();
    }

    @Override
    public void onBackPressed()
    {
        // Back closes the drawer first, before leaving the activity.
        if (isDrawerOpen())
        {
            closeDrawer();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void clearChart(DialogFragment dialogFragment)
    {
        if (mSensorInfo != null)
        {
            // The history size is read for analytics before the history is cleared.
            Analytics.getInstance().graphWasCleared(getHistorySize());
            mSensorInfo.clearHistory();
        }
        // The chart fragment is told to refresh so it redraws with the cleared history.
        if (mFragment != null && mFragment instanceof LiveChartFragment)
        {
            ((LiveChartFragment) mFragment).refresh();
        }
    }

    /**
     * Callers must check mSensorInfo first; a null history counts as 0.
     */
    private long getHistorySize()
    {
        List<SensorEvent> history = mSensorInfo.getHistory();
        return history != null ? history.size() : 0;
    }

    @Override
    public void saveChart(DialogFragment dialogFragment, String chartName)
    {
        if (mSensorInfo != null)
        {
            mSensorInfo.persistHistory(this, chartName);
            Analytics.getInstance().graphWasSaved(getHistorySize());
            String savedConfirmationMessage;

            // Example: chartName "Roast" gives the chart_saved_as text followed by "Roast" in
            // quotes; a null or empty name uses chart_saved alone.
            if (chartName != null && chartName.length() != 0)
            {
                savedConfirmationMessage =
                        getString(R.string.chart_saved_as) +
                        " \"" + chartName + "\"";
            }
            else
            {
                savedConfirmationMessage = getString(R.string.chart_saved);
            }

            Toast.makeText(this, savedConfirmationMessage, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCloseRequested(SettingsFragment settingsFragment)
    {
        closeDrawer();
    }

    /**
     * Settings changes need no action on this screen.
     */
    @Override
    public void onSettingsWereUpdated(SensorInfo sensorInfo)
    {
    }

    @Override
    public SensorInfo getCurrentSensorInfo()
    {
        return mSensorInfo;
    }

    /**
     * The chart fragment passes -1 when the device is not connected, and the value reaches the
     * indicator unchanged.
     */
    @Override
    public void onBatteryLevelReceived(int percent)
    {
        setBatteryIndicator(percent);
    }

    /**
     * Reads the initial level straight from the device; later levels arrive through
     * onBatteryLevelReceived.
     */
    private void setBatteryIndicator()
    {
        if (mDevice != null)
        {
            setBatteryIndicator(mDevice.getBatteryLevel());
        }
    }

    private void setBatteryIndicator(int percent)
    {
        if (mBatteryIndicator != null)
        {
            mBatteryIndicator.setLevel(percent);
        }
    }

    /**
     * Called through LiveChartFragment when the chart cannot be drawn; the user is told, then the
     * screen closes.
     */
    @Override
    public void outOfMemory()
    {
        Toast.makeText(this, R.string.insufficient_memory_to_draw_graph, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Swaps to the pager screen for the same sensor with a fade, and finishes this activity so it
     * is not left on the back stack.
     */
    @Override
    public void sensorButtonPressed()
    {
        startDetailActivity(mSensorInfo, SensorPagerActivity.class);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    /**
     * Passes the sensor as an address in the same bundle format that onCreate reads back.
     */
    private void startDetailActivity(SensorInfo sensorInfo, Class activityClass)
    {
        Intent intent = new Intent(this, activityClass);
        Bundle args = new Bundle();

        Util.storeSensorAddressInBundle(args, SensorAddress.fromSensorInfo(sensorInfo));
        intent.putExtras(args);

        startActivity(intent);
    }

}
