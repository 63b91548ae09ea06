/*
 * An ImageView that shows a battery drawable tinted white, with a level set by the caller or an
 * unknown state. Each of the four constructors calls init, which gives the instance its own copy
 * of the drawable and keeps it as a StateListDrawable. setLevel clears that drawable's state and
 * puts the level on the child it then selects; setLevelUnknown selects the level_unknown state.
 */
package uk.co.galnorio.thermaq;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BatteryIndicator extends ImageView
{
    private StateListDrawable mStateListDrawable;
    /**
     * Shared by every instance. SRC_ATOP paints white only over the drawable's opaque pixels, so
     * its shape is kept.
     */
    private static PorterDuffColorFilter mColorFilter = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

    public BatteryIndicator(Context context)
    {
        super(context);
        init(context);
    }

    public BatteryIndicator(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public BatteryIndicator(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(21)
    public BatteryIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context)
    {
        // Make a separate copy of the drawable from its constant state, so that this view
        // can change its state and level without affecting other users of the resource.
        Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable.battery_drawable, null);
        Drawable mutableDrawable = d.getConstantState().newDrawable();
        if (mutableDrawable instanceof StateListDrawable) {
            mStateListDrawable = (StateListDrawable) mutableDrawable;
        }
        mutableDrawable.setColorFilter(mColorFilter);
        setImageDrawable(mutableDrawable);
    }

    void setLevel(int level)
    {
        // An empty state moves selection off the level_unknown child, so getCurrent returns the
        // child chosen for the empty state, and that child takes the level.
        if (mStateListDrawable != null) mStateListDrawable.setState(new int[]{});
        Drawable d = mStateListDrawable.getCurrent();
        if (d != null) {
            d.setLevel(level);
        }
    }

    void setLevelUnknown()
    {
        mStateListDrawable.setState(new int[]{R.attr.level_unknown});
    }
}
