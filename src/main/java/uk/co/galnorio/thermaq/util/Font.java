/*
 * Loads three typefaces from asset paths listed in the standard_font array on first request and
 * caches them in static fields. Later calls from any context return the same objects, and the
 * context is used only for that first load.
 */
package uk.co.galnorio.thermaq.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

import uk.co.galnorio.thermaq.R;

public class Font {
    private static Typeface defaultFont = null;
    private static Typeface boldFont = null;
    private static Typeface italicFont = null;

    private static boolean haveBeenSet = false;

    public static Typeface getDefaultFont(Context context) {
        setFonts(context);
        return defaultFont;
    }

    public static Typeface getBoldFont(Context context) {
        setFonts(context);
        return boldFont;
    }

    public static Typeface getItalicFont(Context context) {
        setFonts(context);
        return italicFont;
    }

    private static void setFonts(Context context) {
        // Loading runs only while the default font is unset and the flag is clear; the flag is set
        // last, after all three assignments.
        if ((null == defaultFont) && (!haveBeenSet)) {
            Resources resources = context.getResources();

            // The array must list at least three paths, in the order regular, italic, bold; index
            // 2 is always taken as the bold font.
            String fontSet[]              = resources.getStringArray(R.array.standard_font);
            defaultFont                   = Typeface.createFromAsset(context.getAssets(), fontSet[0]);
            italicFont                    = Typeface.createFromAsset(context.getAssets(), fontSet[1]);
            boldFont                      = Typeface.createFromAsset(context.getAssets(), fontSet[2]);

            haveBeenSet = true;
        }
    }

}
