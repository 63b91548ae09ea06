/*
 * Activity hosting an AlarmSetFragment for one sensor. It reads the sensor address from the intent
 * extras, looks the sensor up through SensorManager and shows its full name in the header. It adds
 * the fragment only on first creation and locks portrait when a resource flag asks for it. The
 * home/up button simply finishes the activity.
 */
package uk.co.galnorio.thermaq;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

public class AlarmSetActivity extends ThermaQActivity {

    private SensorInfo mSensorInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAnalyticsScreenName("Alarm Setter");
        setContentView(R.layout.activity_alarm_set);
        final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final Bundle args = getIntent().getExtras();
        SensorAddress sensorAddress = Util.getSensorAddressFromBundle(args);
        // The name is set only when a sensor is found; the fragment is created either way with the
        // lookup result.
        mSensorInfo = SensorManager.instance(this).findSensorInfo(sensorAddress);
        if (mSensorInfo != null) {
            TextView tv = (TextView)findViewById(R.id.deviceName);
            if (tv != null) {
                tv.setText(mSensorInfo.fullName());
            }
        }
        // After recreation the fragment manager restores the existing fragment, so adding it again
        // would duplicate it.
        if (savedInstanceState == null) {
            AlarmSetFragment fragment = AlarmSetFragment.instance(mSensorInfo);
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(R.id.fragmentFrame, fragment);
            transaction.commit();
        }

        // Portrait is locked only where the resource flag is true.
        if (getResources().getBoolean(R.bool.alarmSetPortraitOnly)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Up finishes this activity, returning to whatever started it.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
