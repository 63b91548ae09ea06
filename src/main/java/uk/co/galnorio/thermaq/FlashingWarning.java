/*
 * Flashes between a normal view and a warning view while a condition supplied by the caller holds.
 * test() starts the cycle only when it is not already running. Each step checks the condition
 * again, swaps the views and reposts itself on a Handler after the on or off time. When the
 * condition clears, it cancels the pending step, shows the normal view and becomes inactive.
 */
package uk.co.galnorio.thermaq;

import android.os.Handler;
import android.view.View;

class FlashingWarning {
    interface Test {
        boolean computeWarningCondition();
    }

    private View mViewNormal;
    private View mViewWarning;
    private Test mTest;
    private Handler mHandler;
    private boolean mWarningIsShowing = false;
    private boolean mIsActive = false;
    private int mTimeOn;
    private int mTimeOff;

    private FlashingWarning(int timeOn, int timeOff, View viewNormal, View viewWarning, Test test) {
        mTimeOn = timeOn;
        mTimeOff = timeOff;
        mViewNormal = viewNormal;
        mViewWarning = viewWarning;
        mTest = test;
        // A Handler built without a looper uses the creating thread's looper, so make must run on
        // a thread that has one.
        mHandler = new Handler();
    }

    static FlashingWarning make(int timeOn, int timeOff, View viewNormal, View viewWarning, Test test)
    {
        return new FlashingWarning(timeOn, timeOff, viewNormal, viewWarning, test);
    }

    private void innerTest() {
        if (mTest.computeWarningCondition()) {
            mIsActive = true;
            int timeUntilNextTest;
            if (!mWarningIsShowing) {
                timeUntilNextTest = mTimeOn;
                showWarning();
            } else {
                timeUntilNextTest = mTimeOff;
                showNormal();
            }

            // Times are in seconds: with timeOn 2 and timeOff 1 the warning shows for 2000 ms and
            // then the normal view for 1000 ms, repeating.
            mHandler.postDelayed(mTestRunnable, 1000L * timeUntilNextTest);
        } else {
            mHandler.removeCallbacks(mTestRunnable);
            showNormal();
            mIsActive = false;
        }
    }

    void test() {
        // Ignored while a cycle is running, so repeated calls don't queue extra callbacks.
        if (!mIsActive) {
            innerTest();
        }
    }

    private void showWarning() {
        show(mViewWarning);
        hide(mViewNormal);
        mWarningIsShowing = true;
    }

    private void showNormal() {
        hide(mViewWarning);
        show(mViewNormal);
        mWarningIsShowing = false;
    }

    private void show(View view) {
        setViewVisibility(view, View.VISIBLE);
    }

    private void hide(View view) {
        // INVISIBLE rather than GONE, so the hidden view keeps its space in the layout.
        setViewVisibility(view, View.INVISIBLE);
    }

    private void setViewVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    private Runnable mTestRunnable = new Runnable() {
        @Override
        public void run() {
            innerTest();
        }
    };
}
