/*
 * Adds setTintColor to a FontTextView, tinting both its text and any background drawable with one
 * colour resource.
 */
package uk.co.galnorio.thermaq.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;

/**
 * "Done" button whose text and background can be tinted with a colour resource.
 */
public class DoneButton extends FontTextView {

    public DoneButton(Context context) {
        super(context);
    }

    public DoneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DoneButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTintColor(@ColorRes int resourceId) {
        // A null theme resolves the colour resource without theme attributes.
        int tintColor = ResourcesCompat.getColor(getContext().getResources(), resourceId, null);
        setTextColor(tintColor);

        Drawable background = getBackground();
        // With no background, only the text changes; otherwise SRC_ATOP recolours the background's
        // opaque pixels.
        if (background != null) {
            background.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
        }
    }
}
