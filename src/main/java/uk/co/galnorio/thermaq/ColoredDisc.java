/*
 * Builds oval drawables filled with a radial gradient, in four preset six-colour sets that share
 * one stop array. The shader factory makes a new gradient each time the drawable is resized,
 * centred in the area with a radius of half the shorter side. setBounds squares the bounds so the
 * oval draws as a circle.
 */
package uk.co.galnorio.thermaq;

import android.graphics.Color;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.annotation.NonNull;

/** A colored "disc" - filled with a radial color gradient */
class ColoredDisc extends ShapeDrawable {

    /**
     * One radial position per colour: the first colour blends into the second over the inner 75%
     * of the radius, and the outer quarter is split into four bands of 1/16 each.
     */
    private static float[] stops = new float[] {
            0f, 0.75f, 0.8125f, 0.875f, 0.9375f, 1f
    };

    ColoredDisc(final int[] colors, final float[] stops) {
        super(new OvalShape());
        setIntrinsicHeight(500);
        setIntrinsicWidth(500);
        setShaderFactory(new ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                // For a 300×200 area the radius is 100 and the centre is (150, 100); CLAMP repeats
                // the edge colour outside that radius.
                int radius = Math.min(width, height) / 2;
                return new RadialGradient(width / 2, height / 2, radius, colors, stops, Shader.TileMode.CLAMP);
            }
        });
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        // Uses half the shorter side: bounds (0, 0, 300, 200) give size 100 and a square of (50,
        // 0, 250, 200). A zero-sized area leaves the earlier bounds unchanged.
        int size = Math.min(right - left, bottom - top) / 2;
        if (size > 0) {
            super.setBounds(
                    (right - left) / 2 - size, (bottom - top) / 2 - size,
                    (right - left) / 2 + size, (bottom - top) / 2 + size);
        }
    }

    @Override
    public void setBounds(@NonNull Rect bounds) {
        setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }


    static ColoredDisc RED() {
        return makeDisc(new String[] {
                "#ed3729", "#ed3729", "#ea3628", "#df3228", "#c92c27", "#a82024"
        }, stops);
    }

    static ColoredDisc YELLOW() {
        return makeDisc(new String[] {
                "#facc21", "#f9c921", "#f7c322", "#f4bb23", "#f2b624", "#f0ae25"
        }, stops);
    }

    static ColoredDisc BLUE() {
        return makeDisc(new String[] {
                "#009edb", "#009edb", "#029bd7", "#0a92ce", "#187eb9", "#315b94"
        }, stops);
    }

    static ColoredDisc GRAY() {
        return makeDisc(new String[] {
                "#a9aaac", "#a9aaac", "#a7a8aa", "#a0a1a3", "#8d8e90", "#757678"
        }, stops);
    }


    /**
     * Color.parseColor throws on a malformed string, and RadialGradient needs as many stops as
     * colours, six here.
     */
    private static ColoredDisc makeDisc(String[] colorStrings, float[] stops) {
        int[] colors = new int[colorStrings.length];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = Color.parseColor(colorStrings[i]);
        }
        return new ColoredDisc(colors, stops);
    }

}
