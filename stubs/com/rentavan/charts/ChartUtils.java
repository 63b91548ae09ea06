// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// text drawing and measuring for tick labels.
package com.rentavan.charts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

class ChartUtils {

    private final Paint measurePaint = new Paint();

    /** Draws text centred vertically on y; the paint's alignment places it along x. */
    static void drawText(Canvas canvas, String text, float x, float y, Paint paint) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        canvas.drawText(text, x, y - (metrics.ascent + metrics.descent) / 2, paint);
    }

    /** Bounds of the text drawn centred on (centreX, centreY). */
    Rect measureTextBounds(int centreX, int centreY, String text, float textSize, Typeface typeface,
                           TickMarkDrawer drawer) {
        Rect bounds = new Rect();
        if (text != null) {
            measurePaint.setTextSize(textSize);
            measurePaint.setTypeface(typeface);
            measurePaint.getTextBounds(text, 0, text.length(), bounds);
        }
        bounds.offsetTo(centreX - bounds.width() / 2, centreY - bounds.height() / 2);
        return bounds;
    }
}
