/*
 * Each constructor applies Font.getDefaultFont after super, so it replaces any typeface the XML
 * attributes or style set; views made in code and by layout inflation get the same font.
 */
package uk.co.galnorio.thermaq.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView in the app's default font.
 */
public class FontTextView extends TextView {

    public FontTextView(Context context) {
        super(context);
        setTypeface(Font.getDefaultFont(context));
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Font.getDefaultFont(context));
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(Font.getDefaultFont(context));
    }
}
