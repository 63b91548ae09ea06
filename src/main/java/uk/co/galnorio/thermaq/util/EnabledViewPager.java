/*
 * Adds a flag that, when false, makes the pager decline both touch interception and touch
 * handling, so drags neither turn pages nor are taken from child views.
 */
package uk.co.galnorio.thermaq.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be turned off. setCurrentItem still moves it.
 */
public class EnabledViewPager extends ViewPager {

    private boolean mPagingEnabled = true;

    public EnabledViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Short-circuits: while paging is disabled, super never sees the event, so no drag starts.
        return mPagingEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mPagingEnabled && super.onInterceptTouchEvent(ev);
    }
}
