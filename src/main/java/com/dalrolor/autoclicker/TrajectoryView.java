/*
 * Draws a task's click path as a polyline with numbered circles, and while editable turns touches
 * into edits of its own point list. ACTION_DOWN picks the nearest circle within 30 dp and arms a
 * 620 ms long-press delete. Moving past 9 dp turns the press into a drag, and releasing on empty
 * space appends a point. Each edit first reports a copy of the points from before the change
 * through onBeforeChange, then calls onChanged once the list is updated. The long-press runnable
 * is posted to the main looper, the same thread that delivers touch and draw calls.
 */
package com.dalrolor.autoclicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 轨迹编辑画布：点击空处新增节点、拖动节点改位置、长按节点删除。
 *
 * <ul>
 *   <li>{@link #setEditable(boolean)}(true) 进入编辑态，画布显示半透明遮罩与提示文字；</li>
 *   <li>编辑态下点击空白处 → 在该位置新增一个节点；</li>
 *   <li>拖动任一编号圆点 → 移动该节点位置（松手提交）；</li>
 *   <li>长按某编号圆点 → 删除该节点；</li>
 *   <li>非编辑态下不处理触摸，仅作展示。</li>
 * </ul>
 *
 * <p>修改通过 {@link #setOnChange} 回调通知；{@link #setPoints} 仅刷新渲染，不触发回调。</p>
 */
public class TrajectoryView extends View {

    public interface OnChange {
        /** 即将修改前触发，参数为修改前节点的副本 */
        void onBeforeChange(List<Task.Pt> currentSnapshot);
        /** 拖动/增减已提交 */
        void onChanged();
    }

    /**
     * Pixels per dp, used by dp() for every size so the drawing scales with screen density.
     */
    private final float density;
    private final List<Task.Pt> points = new ArrayList<>();
    private boolean editable = false;
    /** 高亮节点的下标（0-based），-1 = 无高亮 */
    private int highlight = -1;
    /**
     * Index of the last pressed or added point, drawn in violet. It is reset by setPoints and by a
     * long-press delete.
     */
    private int selected = -1;
    /**
     * Index of the point under the finger from ACTION_DOWN until release or cancel, and -1 when
     * the press began on empty space.
     */
    private int dragging = -1;
    /**
     * Set once the finger travels past 9 dp. It stops the pending long press and makes the gesture
     * a drag.
     */
    private boolean moved;
    private float downX, downY;
    /**
     * Tells ACTION_UP whether the press began on a point, so a release after a long-press delete
     * does not also add a point.
     */
    private boolean downHit;

    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint numPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint hintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint hiFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable longPressRunnable;
    private OnChange changeListener;

    public TrajectoryView(Context c) {
        super(c);
        density = U.density(c);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(dp(2.2f));
        line.setColor(0xFF4FD9FF);
        glow.setStyle(Paint.Style.STROKE);
        glow.setStrokeWidth(dp(9f));
        glow.setColor(0x334FD9FF);
        dotFill.setStyle(Paint.Style.FILL);
        dotStroke.setStyle(Paint.Style.STROKE);
        dotStroke.setStrokeWidth(dp(1.6f));
        dotStroke.setColor(0xFF4FD9FF);
        numPaint.setColor(U.TEXT);
        numPaint.setTextAlign(Paint.Align.CENTER);
        numPaint.setTextSize(dp(11f));
        numPaint.setFakeBoldText(true);
        hintPaint.setColor(0xFF9FB0D0);
        hintPaint.setTextAlign(Paint.Align.CENTER);
        hintPaint.setTextSize(dp(11.5f));
        hiFill.setStyle(Paint.Style.FILL);
        hiFill.setColor(Color.WHITE);
    }

    private float dp(float v) { return v * density; }

    /** 以外部数据刷新视图（不回调），并清除选中。 */
    public void setPoints(List<Task.Pt> list) {
        points.clear();
        if (list != null) for (Task.Pt p : list) points.add(p.copy());
        // Clears the selection because old indices may not match the new list.
        selected = -1;
        invalidate();
    }

    /**
     * Returns the live list. Changes made through it fire neither callback and only show after an
     * invalidate.
     */
    public List<Task.Pt> points() { return points; }

    /** 当前内部数据的副本。 */
    public List<Task.Pt> snapshot() {
        List<Task.Pt> copy = new ArrayList<>();
        for (Task.Pt p : points) copy.add(p.copy());
        return copy;
    }

    public void setEditable(boolean on) {
        editable = on;
        invalidate();
    }

    public boolean isEditable() { return editable; }

    /** 高亮第 idx 个节点（0-based），设 -1 取消高亮。 */
    public void setHighlight(int idx) {
        // Redraws only when the index actually changes.
        if (highlight != idx) {
            highlight = idx;
            invalidate();
        }
    }

    public void setOnChange(OnChange l) { changeListener = l; }

    private void notifyBefore() {
        if (changeListener != null) changeListener.onBeforeChange(snapshot());
    }

    private void notifyChanged() {
        if (changeListener != null) changeListener.onChanged();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (editable) {
            canvas.drawColor(0x7A070B14); // 半透明编辑遮罩
            Paint.FontMetrics fm = hintPaint.getFontMetrics();
            float ty = dp(48f) - (fm.ascent + fm.descent) / 2f;
            canvas.drawText("拖动圆点改位置 · 点空白处新增 · 长按圆点删除", getWidth() / 2f, ty, hintPaint);
        }
        if (points.isEmpty()) return;
        path.reset();
        path.moveTo(points.get(0).x, points.get(0).y);
        for (int i = 1; i < points.size(); i++) path.lineTo(points.get(i).x, points.get(i).y);
        // The wide translucent stroke is drawn first so the thin line paints over it.
        canvas.drawPath(path, glow);
        canvas.drawPath(path, line);
        for (int i = 0; i < points.size(); i++) {
            Task.Pt p = points.get(i);
            boolean hi = (i == highlight);
            // Highlighted points grow from 13 dp to 17 dp and get a 6 dp halo.
            float r = dp(hi ? 17f : 13f);
            if (hi) {
                // 高亮节点：外圈半透明光晕 + 白底
                hiFill.setAlpha(70);
                canvas.drawCircle(p.x, p.y, r + dp(6f), hiFill);
                dotFill.setColor(Color.WHITE);
            } else {
                dotFill.setColor(0xFF12203A);
            }
            // The selection colour overrides the highlight fill because it is set last.
            if (i == selected) dotFill.setColor(U.VIOLET);
            canvas.drawCircle(p.x, p.y, r, dotFill);
            canvas.drawCircle(p.x, p.y, r, dotStroke);
            Paint.FontMetrics fm = numPaint.getFontMetrics();
            float ty = p.y - (fm.ascent + fm.descent) / 2f;
            // Labels are 1-based, so index 0 shows as 1.
            canvas.drawText(String.valueOf(i + 1), p.x, ty, numPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Returning false when not editable lets touches pass through to whatever lies beneath.
        if (!editable) return false;
        float x = e.getX(), y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x; downY = y; moved = false;
                selected = hitTest(x, y);
                downHit = selected >= 0;
                if (downHit) {
                    dragging = selected;
                    scheduleLongPress(selected);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging >= 0) {
                    // A drag starts only after either axis exceeds 9 dp, so small jitter during a
                    // long press does not stop it. notifyBefore runs once per drag, at this
                    // threshold.
                    if (!moved && (Math.abs(x - downX) > dp(9f) || Math.abs(y - downY) > dp(9f))) {
                        moved = true;
                        cancelMyLongPress();
                        notifyBefore();
                    }
                    if (moved) {
                        Task.Pt p = points.get(dragging);
                        p.x = Math.round(x);
                        p.y = Math.round(y);
                        invalidate();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                cancelMyLongPress();
                // After a long-press delete, dragging is -1 and downHit is true, so neither branch
                // runs on release.
                if (dragging >= 0) {
                    if (moved) {
                        notifyChanged();
                    }
                    dragging = -1;
                    invalidate();
                } else if (!downHit) {
                    // 点空处新增：先回调修改前副本，再追加节点并回调
                    notifyBefore();
                    points.add(new Task.Pt(Math.round(x), Math.round(y)));
                    selected = points.size() - 1;
                    notifyChanged();
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                cancelMyLongPress();
                if (dragging >= 0 && moved) notifyChanged();
                dragging = -1; moved = false;
                invalidate();
                return true;
        }
        return true;
    }

    private int hitTest(float x, float y) {
        // Keeps the closest point that is strictly within 30 dp. On a tie the lower index wins,
        // since only a smaller distance replaces the current best.
        float best = dp(30f);
        int hit = -1;
        for (int i = 0; i < points.size(); i++) {
            Task.Pt p = points.get(i);
            float d = (float) Math.sqrt((p.x - x) * (p.x - x) + (p.y - y) * (p.y - y));
            if (d < best) {
                best = d;
                hit = i;
            }
        }
        return hit;
    }

    private void scheduleLongPress(final int idx) {
        cancelMyLongPress();
        longPressRunnable = new Runnable() {
            @Override
            public void run() {
                // The captured index is bounds-checked because the list may have shrunk since
                // posting. A drag that has already started also blocks the delete.
                if (idx >= points.size() || moved) return;
                notifyBefore();
                points.remove(idx);
                selected = -1;
                dragging = -1;
                notifyChanged();
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                invalidate();
            }
        };
        // Fires after 620 ms unless a move past the threshold, release or cancel removes it first.
        handler.postDelayed(longPressRunnable, 620);
    }

    private void cancelMyLongPress() {
        if (longPressRunnable != null) {
            handler.removeCallbacks(longPressRunnable);
            longPressRunnable = null;
        }
    }
}
