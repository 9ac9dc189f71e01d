/*
 * Full-screen transparent recording surface that takes every touch and turns each ACTION_DOWN into
 * either a new numbered point or a repeat tap on the previous point. Points and the time since the
 * previous tap are kept in index-aligned lists. A repeat tap adds nothing but stores its interval
 * as the double-tap gap hint. After every change the listener receives the point count, the
 * clamped median interval and the clamped double gap. The canvas then redraws a dim backdrop, a
 * header, lines joining the points in order and numbered circles.
 */
package com.dalrolor.autoclicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 透明全屏录制画布：吞下触摸并记录轻点的位置与间隔。
 *
 * 【双击识别口径】：同一位置（<42dp）+ 极短间隔（<700ms）或几乎重合（<10dp）= 双击 → 仅记录一个点，
 * 并把间隔作为“双击间隙”。其余均为不同位置的独立单击。
 */
public class RecordView extends View {

    /**
     * Fired from setListener, undo, clear and each handled touch with the current point count,
     * medianInterval() and doubleGap().
     */
    public interface Listener {
        void onChange(int count, int medianMs, int doubleGapMs);
    }

    private final float density;
    private final List<Task.Pt> points = new ArrayList<>();
    /**
     * One entry per point, aligned with points; the entry is 0 when there was no earlier tap to
     * measure from, as for the first point or the first after undo or clear.
     */
    private final List<Integer> intervals = new ArrayList<>();
    /**
     * lastTime is meaningful only while hasLast is true.
     */
    private long lastTime; private boolean hasLast;
    /**
     * -1 means no repeat tap with a measurable gap has been seen, so doubleGap falls back to 90.
     */
    private int doubleGapHint = -1;
    private Listener listener;

    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint numPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint recDot = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RecordView(Context c) {
        super(c); density = U.density(c);
        line.setStyle(Paint.Style.STROKE); line.setStrokeWidth(dp(2.2f));
        line.setColor(0xFF4FD9FF);
        glow.setStyle(Paint.Style.STROKE); glow.setStrokeWidth(dp(9f));
        glow.setColor(0x334FD9FF);
        dotFill.setStyle(Paint.Style.FILL); dotFill.setColor(0xFF12203A);
        dotStroke.setStyle(Paint.Style.STROKE); dotStroke.setStrokeWidth(dp(1.6f));
        dotStroke.setColor(0xFF4FD9FF);
        numPaint.setColor(U.TEXT); numPaint.setTextAlign(Paint.Align.CENTER);
        numPaint.setTextSize(dp(11f)); numPaint.setFakeBoldText(true);
        titlePaint.setColor(0xFFB8C6E8); titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setTextSize(dp(12f));
        recDot.setStyle(Paint.Style.FILL); recDot.setColor(U.RED);
    }

    private float dp(float v) { return v * density; }

    public void setListener(Listener l) { this.listener = l; notifyChange(); }
    public List<Task.Pt> points() { return points; }
    public int medianInterval() {
        if (intervals.isEmpty()) return 600;
        // Sorts a copy and takes the upper median, clamped to 80..5000: [0,300,500,900] gives
        // index 2 and 500, [0,400] gives 400, and [0] gives 0, raised to 80.
        Integer[] a = intervals.toArray(new Integer[0]); Arrays.sort(a);
        return Math.max(80, Math.min(5000, a[a.length / 2]));
    }
    /**
     * Clamps the hint to 20..600: 45 stays 45, 700 becomes 600 and 10 becomes 20.
     */
    public int doubleGap() { return doubleGapHint > 0 ? Math.max(20, Math.min(600, doubleGapHint)) : 90; }

    public void undo() {
        if (points.isEmpty()) return;
        points.remove(points.size() - 1);
        // Points and intervals shrink together to stay aligned; clearing hasLast stops the next
        // tap from being timed from the removed one.
        if (!intervals.isEmpty()) intervals.remove(intervals.size() - 1);
        hasLast = false; notifyChange(); invalidate();
    }
    public void clear() {
        // doubleGapHint is not reset here, so a gap from before the clear is still reported.
        points.clear(); intervals.clear(); hasLast = false; notifyChange(); invalidate();
    }

    private void notifyChange() {
        if (listener != null) listener.onChange(points.size(), medianInterval(), doubleGap());
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // Only ACTION_DOWN is processed, but every action returns true, so this view keeps the
        // whole gesture and nothing beneath it receives the touch.
        if (e.getActionMasked() != MotionEvent.ACTION_DOWN) return true;
        float x = e.getX(), y = e.getY();
        long now = SystemClock.elapsedRealtime();
        int gap = -1;
        // Measured from the last accepted tap, whether it added a point or was a repeat; -1 when
        // there is none.
        if (hasLast) gap = (int) (now - lastTime);
        // —— 双击识别：不作新点 ——
        boolean isDouble = false;
        if (!points.isEmpty()) {
            Task.Pt last = points.get(points.size() - 1);
            float dist = (float) Math.sqrt((last.x - x) * (last.x - x) + (last.y - y) * (last.y - y));
            boolean sameSpot = dist < dp(42f);
            boolean fast = gap > 0 && gap < 700;
            // If 1dp were 3px, 42dp is 126px and 10dp is 30px: a tap 50px away after 300 ms is a
            // repeat, the same tap after 900 ms is a new point, and a tap 20px away after 900 ms
            // is still a repeat.
            if (sameSpot && (fast || dist < dp(10f))) isDouble = true;
        }
        if (isDouble) {
            // Only a positive gap updates the hint, so a near-coincident tap right after undo or
            // clear keeps the old hint.
            if (gap > 0) doubleGapHint = gap;   // 记录作为双击间隙参考
            // The next tap is timed from this repeat tap, not from the point's own tap.
            lastTime = now; hasLast = true;
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            notifyChange(); invalidate();
            return true;
        }
        points.add(new Task.Pt(Math.round(x), Math.round(y)));
        // Stores 0 when there was no previous tap, which later pulls the median down before the 80
        // ms floor.
        intervals.add(gap > 0 ? gap : 0);
        lastTime = now; hasLast = true;
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        notifyChange(); invalidate();
        return true;
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(0x59070B14);
        float w = getWidth();
        canvas.drawCircle(w / 2f - dp(58f), dp(46f), dp(5f), recDot);
        canvas.drawText("\u5f55\u5236\u4e2d \u00b7 \u8f7b\u70b9\u5c4f\u5e55\u8bb0\u5f55\u8981\u70b9\u7684\u4f4d\u7f6e",
                w / 2f + dp(6f), dp(50f), titlePaint);
        if (points.isEmpty()) return;
        // Each segment is drawn twice, the wide translucent glow first and the thin line over it.
        for (int i = 1; i < points.size(); i++) {
            canvas.drawLine(points.get(i - 1).x, points.get(i - 1).y,
                    points.get(i).x, points.get(i).y, glow);
            canvas.drawLine(points.get(i - 1).x, points.get(i - 1).y,
                    points.get(i).x, points.get(i).y, line);
        }
        for (int i = 0; i < points.size(); i++) {
            Task.Pt p = points.get(i);
            canvas.drawCircle(p.x, p.y, dp(13f), dotFill);
            canvas.drawCircle(p.x, p.y, dp(13f), dotStroke);
            Paint.FontMetrics fm = numPaint.getFontMetrics();
            // Shifts the baseline by half of ascent plus descent so the number is centred
            // vertically in the circle.
            canvas.drawText(String.valueOf(i + 1), p.x, p.y - (fm.ascent + fm.descent) / 2f, numPaint);
        }
    }
}
