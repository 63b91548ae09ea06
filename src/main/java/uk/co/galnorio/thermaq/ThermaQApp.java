/*
 * Application setup: on creation it starts KeepAliveService, initialises analytics and gets the
 * alert manager. On termination it closes the alert manager and the sensor manager, and it passes
 * memory-trim levels to the alert manager.
 */
package uk.co.galnorio.thermaq;

import android.app.Application;
import android.content.Intent;

import com.google.android.gms.analytics.Tracker;

public class ThermaQApp extends Application {

    private static final String TAG = "ThermaQAppX";
    private Analytics mAnalytics;
    private Tracker mTracker;
    private AlertManager mAlertManager;

    Tracker getDefaultTracker() {
        // Works only after onCreate has set mAnalytics.
        return mAnalytics.getDefaultTracker();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startKeepAliveService();
        mAnalytics = Analytics.initialise(this);
        mAlertManager = AlertManager.getInstance(getApplicationContext());
    }

    @Override
    public void onTerminate() {
        mAlertManager.close();
        SensorManager.instance(this).close();
        super.onTerminate();
    }

    @Override
    public void onTrimMemory(int level) {
        if (mAlertManager != null) {
            mAlertManager.memoryAlert(level);
        }
        super.onTrimMemory(level);
    }

    private void startKeepAliveService() {
        Intent intent = new Intent(this, KeepAliveService.class);
        startService(intent);
    }
}
