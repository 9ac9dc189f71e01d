/*
 * Draws the floating button as a gradient disc with a pulsing outer ring and two white bars in the
 * centre. The gradient is rebuilt whenever the size changes. An endless animator, alive only while
 * the view is attached, feeds a 0–1 phase into onDraw, which widens the ring and fades it as the
 * phase rises.
 */
package com.dalrolor.autoclicker;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.LinearInterpolator;

/** 自绘悬浮点：渐变内核 + 呼吸外环 + 暂停图标 */
public class DotView extends View {

    private final Paint pGlow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pCore = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pHi = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF hiRect = new RectF();
    /**
     * Fixed at construction; dp() multiplies sizes by it to get pixels.
     */
    private final float density;
    /**
     * Animation progress in 0..1, driving the ring's extra radius and its alpha.
     */
    private float phase = 0f;
    private ValueAnimator anim;
    private Shader gradShader;

    public DotView(Context c) {
        super(c); density = U.density(c);
        pGlow.setStyle(Paint.Style.STROKE);
        pGlow.setColor(Color.argb(120, 0x3E, 0xD8, 0xFF));
        pGlow.setStrokeWidth(dp(2f));
        pHi.setColor(Color.WHITE); pHi.setStyle(Paint.Style.FILL);
        setClickable(true);
    }

    private float dp(float v) { return v * density; }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // The gradient runs corner to corner over the current bounds, so it is recreated on every
        // size change; pCore has no shader before the first size pass.
        gradShader = new LinearGradient(0, 0, w, h, U.CYAN, U.VIOLET, Shader.TileMode.CLAMP);
        pCore.setShader(gradShader);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new animator is made on each attach and cancelled on detach, so nothing keeps
        // invalidating a view that has left the window.
        anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(1800); anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        anim.addUpdateListener(a -> {
            phase = (float) a.getAnimatedValue();
            invalidate();
        });
        anim.start();
    }

    @Override protected void onDetachedFromWindow() {
        if (anim != null) { anim.cancel(); anim = null; }
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float r = dp(18f);
        float wave = dp(8f) * phase;
        // This alpha overrides the alpha in the constructor colour: phase 0 gives 140, 0.5 gives
        // 70, and 1 gives 0 while the radius reaches r + 14dp before jumping back.
        pGlow.setAlpha((int) (140 * (1f - phase)));
        canvas.drawCircle(cx, cy, r + dp(6f) + wave, pGlow);
        canvas.drawCircle(cx, cy, r, pCore);
        // Two bars, bw wide and bh tall, sit gap apart, mirrored about the centre; hiRect is
        // reused so drawing allocates nothing per frame.
        float bw = dp(4.5f), bh = dp(15f), gap = dp(4f);
        hiRect.set(cx - gap / 2f - bw, cy - bh / 2f, cx - gap / 2f, cy + bh / 2f);
        canvas.drawRoundRect(hiRect, dp(2f), dp(2f), pHi);
        hiRect.set(cx + gap / 2f, cy - bh / 2f, cx + gap / 2f + bw, cy + bh / 2f);
        canvas.drawRoundRect(hiRect, dp(2f), dp(2f), pHi);
    }
}
