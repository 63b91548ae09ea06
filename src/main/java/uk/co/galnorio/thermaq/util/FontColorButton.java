/*
 * Button drawn in the app's default font whose text and compound drawables take one colour while
 * enabled and another while disabled. Every constructor feeds init, which reads both colours from
 * the FontColorButton attributes, falling back to the SensorPageButton style and then to the field
 * defaults. setEnabled applies whichever colour matches the new state.
 */
package uk.co.galnorio.thermaq.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;

import uk.co.galnorio.thermaq.R;

public class FontColorButton extends Button {

    /**
     * Fallback colours, kept when neither the XML nor the style supplies a value.
     */
    private int mEnabledColor = 0xFF00FF00;
    private int mDisabledColor = 0xFFFF0000;

    public FontColorButton(Context context) {
        super(context);
        // Constructors without a style argument use the SensorPageButtonStyle attribute and
        // SensorPageButton style only for reading the colours; the superclass still gets its own
        // defaults.
        init(context, null, R.attr.SensorPageButtonStyle, R.style.SensorPageButton);
    }

    public FontColorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, R.attr.SensorPageButtonStyle, R.style.SensorPageButton);
    }

    public FontColorButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, R.style.SensorPageButton);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FontColorButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.FontColorButton, defStyleAttr, defStyleRes);
        setTypeface(Font.getDefaultFont(context));

        mEnabledColor = a.getColor(R.styleable.FontColorButton_enabledColor, mEnabledColor);
        mDisabledColor = a.getColor(R.styleable.FontColorButton_disabledColor, mDisabledColor);

        // Returns the typed array to the framework; it must not be read after this.
        a.recycle();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        int color = enabled ? mEnabledColor : mDisabledColor;
        setTextColor(color);
        // The array has four slots, left, top, right and bottom, and any of them may be empty.
        // MULTIPLY scales each pixel by the colour, so the white parts of an icon take the colour
        // exactly.
        for (Drawable d : getCompoundDrawables()) {
            if (d != null) d.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
    }
}
