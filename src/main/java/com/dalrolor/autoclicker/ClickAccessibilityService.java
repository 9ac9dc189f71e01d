/*
 * Runs as the accessibility service that owns the floating overlay and performs the app's taps.
 * When the system connects it, it publishes itself through a static instance, builds the
 * OverlayManager and, if the TaskStore setting asks for it, starts KeepAliveService. Unbinding or
 * destroying it clears the instance, tears the overlay down and stops that service. Callers reach
 * it through get() and send single or double taps, whose coordinates are first clamped inside the
 * full screen size reported by screenSize.
 */
package com.dalrolor.autoclicker;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Intent;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

/**
 * 无障碍服务 = 执行手势与生命周期枢纽。
 */
public class ClickAccessibilityService extends AccessibilityService {

    private static final String TAG = "ClickService";
    /**
     * Set only between onServiceConnected and release, so callers must check isReady or a null
     * get() because the service can be unbound at any time.
     */
    private static ClickAccessibilityService instance;

    private OverlayManager overlay;

    public static ClickAccessibilityService get() { return instance; }
    public static boolean isReady() { return instance != null; }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // Published before overlay setup, so get() already returns this service while
        // OverlayManager is constructed and onServiceReady runs.
        instance = this;
        // Each setup step has its own catch, so a failing overlay does not stop keep-alive from
        // starting, and neither failure escapes onServiceConnected.
        try {
            overlay = new OverlayManager(this);
            overlay.onServiceReady();
        } catch (Throwable t) { Log.e(TAG, "init overlay failed", t); }
        try {
            if (TaskStore.get(this).keepAlive()) KeepAliveService.start(this);   // 恢复后台保活
        } catch (Throwable t) { Log.w(TAG, "keep alive failed", t); }
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) { }
    @Override public void onInterrupt() { }

    /**
     * release runs on both unbind and destroy; overlay is nulled after destroy, so a second pass
     * skips it and only repeats the instance reset and the stop request.
     */
    @Override public boolean onUnbind(Intent intent) { release(); return super.onUnbind(intent); }
    @Override public void onDestroy() { release(); super.onDestroy(); }

    private void release() {
        instance = null;
        if (overlay != null) { overlay.destroy(); overlay = null; }
        KeepAliveService.stop(this);
    }

    public OverlayManager overlay() { return overlay; }

    /** 在指定坐标派发一次“点按”手势 */
    public boolean dispatchTap(int x, int y, int durationMs) {
        try {
            int[] p = clamp(x, y);
            Path path = new Path();
            path.moveTo(p[0], p[1]);
            // Floors the press time at 20 ms so zero or negative input still builds a valid
            // stroke; for example 5 becomes 20.
            int dur = Math.max(20, durationMs);
            GestureDescription.Builder b = new GestureDescription.Builder();
            b.addStroke(new GestureDescription.StrokeDescription(path, 0, dur));
            // No callback is passed, so true only means the system accepted the gesture, not that
            // it finished; any exception returns false.
            return dispatchGesture(b.build(), null, null);
        } catch (Throwable t) { Log.w(TAG, "tap failed", t); return false; }
    }

    /** 在同一坐标派发“双击” = 两次相邻的点按，合成为单条手势 */
    public boolean dispatchDoubleTap(int x, int y, int gapMs, int durationMs) {
        try {
            int[] p = clamp(x, y);
            int dur = Math.max(20, durationMs);
            // For example, gapMs 0 and durationMs 60 give a first stroke over 0–60 ms and a second
            // over 70–130 ms.
            int gap = Math.max(10, gapMs);
            Path path1 = new Path(); path1.moveTo(p[0], p[1]);
            Path path2 = new Path(); path2.moveTo(p[0], p[1]);
            GestureDescription.Builder b = new GestureDescription.Builder();
            b.addStroke(new GestureDescription.StrokeDescription(path1, 0, dur));
            // The second stroke starts after the first ends plus the gap, so the two touches never
            // overlap within the single dispatched gesture.
            b.addStroke(new GestureDescription.StrokeDescription(path2, dur + gap, dur));
            return dispatchGesture(b.build(), null, null);
        } catch (Throwable t) { Log.w(TAG, "double tap failed", t); return false; }
    }

    private int[] clamp(int x, int y) {
        int w = screenWidth(), h = screenHeight();
        // Keeps each coordinate in 1..size-2, one pixel in from every edge; with width 1080, x -5
        // becomes 1 and x 2000 becomes 1078.
        return new int[]{Math.max(1, Math.min(w - 2, x)),
                         Math.max(1, Math.min(h - 2, y))};
    }

    public int screenWidth() { return screenSize()[0]; }
    public int screenHeight() { return screenSize()[1]; }

    /** 真实屏幕（包含内容视图可能触达的边缘），不减去系统栏 */
    public int[] screenSize() {
        try {
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            if (wm == null) return fallbackSize();
            // API 30+ reads the current window bounds; older releases read the default display's
            // real metrics.
            if (Build.VERSION.SDK_INT >= 30) {
                Rect b = wm.getCurrentWindowMetrics().getBounds();
                return new int[]{b.width(), b.height()};
            } else {
                DisplayMetrics dm = new DisplayMetrics();
                wm.getDefaultDisplay().getRealMetrics(dm);
                return new int[]{dm.widthPixels, dm.heightPixels};
            }
        } catch (Throwable t) { return fallbackSize(); }
    }

    /**
     * Used when there is no window manager or the query throws; these metrics come from the app's
     * resources rather than the window manager.
     */
    private int[] fallbackSize() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }
}
