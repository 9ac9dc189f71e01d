/*
 * Static helpers shared by the UI: dp-to-pixel conversion, GradientDrawable builders for rounded
 * fills, gradients, outlines and ovals, a TextView factory, and the app's ARGB colour constants.
 * The builders convert their dp sizes through dpi, so corner radii and stroke widths come out in
 * whole pixels.
 */
package com.dalrolor.autoclicker;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * UI 工具：dp 换算、纯色/渐变/描边/圆形 drawable 构造、文本视图构造，以及配色常量。
 */
public final class U {

    private U() {}

    public static int dpi(Context c, float dp) {
        // Adds 0.5 before the int cast to round positive sizes to the nearest pixel: 13 dp at
        // density 2.75 is 35.75, plus 0.5 gives 36.25, cast to 36.
        return (int) (dp * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static float density(Context c) {
        return c.getResources().getDisplayMetrics().density;
    }

    public static GradientDrawable solid(
            int color, float radiusDp, Context c) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dpi(c, radiusDp));
        return d;
    }

    public static GradientDrawable grad(
            int start, int end, float radiusDp, Context c) {
        // Passes end again as the middle stop, so the colour reaches end at the centre and stays
        // flat across the right half.
        return grad(start, end, end, radiusDp, c);
    }

    public static GradientDrawable grad(
            int start, int mid, int end, float radiusDp, Context c) {
        GradientDrawable d = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{start, mid, end});
        d.setCornerRadius(dpi(c, radiusDp));
        return d;
    }

    public static GradientDrawable outline(
            int fill, int stroke, float strokeDp, float radiusDp, Context c) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dpi(c, radiusDp));
        d.setStroke(dpi(c, strokeDp), stroke);
        return d;
    }

    public static GradientDrawable circle(
            int from, int to, Context c) {
        // No size or corner radius is set. The oval fills whatever bounds it is given, shaded from
        // top-left to bottom-right.
        GradientDrawable d = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{from, to});
        d.setShape(GradientDrawable.OVAL);
        return d;
    }

    public static final int BG = 0xFF0A0E1A;
    public static final int CARD = 0xFF141B2E;
    public static final int CARD2 = 0xFF1E2740;
    public static final int CYAN = 0xFF3ED8FF;
    public static final int VIOLET = 0xFF8B5CF6;
    public static final int TEXT = 0xFFECF1FF;
    public static final int SUB = 0xFF8B96B2;
    public static final int GREEN = 0xFF22D3A6;
    public static final int RED = 0xFFFF5C7A;

    public static TextView tv(Context c, String text, float sp, int color) {
        TextView t = new TextView(c);
        t.setText(text);
        // The size is in sp, so it follows the user's font scale.
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        return t;
    }
}
