/*
 * Base activity that reports screen views to the application's default analytics tracker. The
 * screen name starts as "Activity:" plus the class name and is sent on every resume. Subclasses
 * can replace the name and call updateAnalytics to send it.
 */
package uk.co.galnorio.thermaq;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ThermaQActivity extends AppCompatActivity {

    private static final String TAG = ThermaQActivity.class.getSimpleName();
    private String mAnalyticsScreenName;
    private Tracker mTracker;
    private String mLastScreenName;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAnalyticsScreenName = "Activity:" + this.getLocalClassName();
        // The cast requires the application class to be ThermaQApp.
        ThermaQApp application = (ThermaQApp) getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAnalyticsScreenName != null) {
            mTracker.setScreenName(mAnalyticsScreenName);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    void setAnalyticsScreenName(String analyticsScreenName) {
        mAnalyticsScreenName = analyticsScreenName;
    }


    void updateAnalytics() {
        // The comparison is by reference. Only this method records mLastScreenName, so sends from
        // onResume do not stop one here.
        if (mAnalyticsScreenName != null && mLastScreenName != mAnalyticsScreenName) {
            mTracker.setScreenName(mAnalyticsScreenName);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            mLastScreenName = mAnalyticsScreenName;
        }
    }

    public Tracker getTracker() {
        return mTracker;
    }
}
