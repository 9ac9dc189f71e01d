/*
 * Owns every window the app puts over other apps, all of type TYPE_ACCESSIBILITY_OVERLAY and
 * added through the service's WindowManager. The floating bar carries a DotView that drags the bar
 * (its position is kept in TaskStore) and collapses its body when tapped; the body shows a status
 * line and the buttons of the current mode. Recording lays a full-screen RecordView under the bar,
 * editing an editable TrajectoryView, and running a TrajectoryView that lets touches through while
 * Runner taps the current task's points.
 */
package com.dalrolor.autoclicker;

import android.app.AlertDialog;
import android.graphics.PixelFormat;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * 悬浮层管理：悬浮条（拖动/折叠）+ 录制、编辑、运行三种全屏画布 + 轮数对话框。
 */
public class OverlayManager {

    /**
     * IDLE has no full-screen window; RECORD, EDIT and RUN each put exactly one in canvas, and
     * toIdle is the single way back that removes it.
     */
    private enum Mode { IDLE, RECORD, EDIT, RUN }

    private final ClickAccessibilityService svc;
    private final WindowManager wm;
    private final TaskStore store;
    private final Runner runner;

    /**
     * The bar window is the DotView followed by body; tapping the dot hides or shows body, so a
     * collapsed bar is just the dot.
     */
    private final LinearLayout bar;
    private final LinearLayout body;
    /**
     * render empties and refills this row on every state change, so it holds only the current
     * mode's buttons.
     */
    private final LinearLayout buttons;
    private final TextView status;
    /**
     * The bar's one set of window params, shared by show, the drag listener and enter; its x and y
     * are the bar's current top-left position.
     */
    private final WindowManager.LayoutParams barLp;
    /**
     * True only between addView and removeView of the bar; show and hide check it so the bar is
     * never added or removed twice.
     */
    private boolean showing;

    private Mode mode = Mode.IDLE;
    /** The full-screen view of the current mode, or null when idle. */
    private View canvas;
    /**
     * recordView, trajView and editing are set only in their own modes and nulled by toIdle, so
     * render may read them in those modes.
     */
    private RecordView recordView;
    private TrajectoryView trajView;
    private Task editing;
    /**
     * Snapshots of the point list, pushed before each change in edit mode; undoEdit pops the
     * newest, and toIdle clears them when edit mode ends.
     */
    private final Deque<List<Task.Pt>> undoStack = new ArrayDeque<>();
    /**
     * Kept so destroy can dismiss a rounds dialog still open when the service goes away.
     */
    private AlertDialog roundsDialog;

    public OverlayManager(ClickAccessibilityService svc) {
        this.svc = svc;
        // TYPE_ACCESSIBILITY_OVERLAY windows are added through the accessibility service's own
        // WindowManager, so it comes from the service context.
        this.wm = (WindowManager) svc.getSystemService(ClickAccessibilityService.WINDOW_SERVICE);
        this.store = TaskStore.get(svc);
        this.runner = new Runner(svc);

        int pad = U.dpi(svc, 8);
        bar = new LinearLayout(svc);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(pad, pad, pad, pad);
        bar.setBackground(U.outline(0xF0141B2E, U.CARD2, 1, 26, svc));
        DotView dot = new DotView(svc);
        bar.addView(dot, new LinearLayout.LayoutParams(U.dpi(svc, 52), U.dpi(svc, 52)));
        body = new LinearLayout(svc);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(pad, 0, 0, 0);
        status = U.tv(svc, "", 12, U.SUB);
        buttons = new LinearLayout(svc);
        body.addView(status);
        body.addView(buttons);
        bar.addView(body);

        // WRAP_CONTENT in both dimensions with no extra flags, so the bar is only as large as its
        // content and touches beside it reach the app below.
        barLp = params(WindowManager.LayoutParams.WRAP_CONTENT, 0);
        // With TOP|START, x and y are offsets from the screen's top-left, in the same frame as the
        // raw touch coordinates the drag adds to them.
        barLp.gravity = Gravity.TOP | Gravity.START;
        dot.setOnTouchListener(new View.OnTouchListener() {
            private float downX, downY;
            private int startX, startY;
            private boolean moved;

            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = e.getRawX(); downY = e.getRawY();
                        // Remember where the finger and the bar started; every move is measured
                        // from here, not from the previous event.
                        startX = barLp.x; startY = barLp.y; moved = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float dx = e.getRawX() - downX, dy = e.getRawY() - downY;
                        // Slop: until the finger leaves a 6 dp square on both axes the gesture
                        // stays a tap, e.g. at density 3 a move of (10, 15) px is ignored because
                        // both are under 18 px.
                        if (!moved && Math.abs(dx) < U.dpi(svc, 6) && Math.abs(dy) < U.dpi(svc, 6)) return true;
                        moved = true;
                        // Raw coordinates are used because the dot moves with the bar; a drag from
                        // (10, 10) to (210, 310) puts the bar at startX + 200, startY + 300.
                        barLp.x = startX + Math.round(dx);
                        barLp.y = startY + Math.round(dy);
                        // While hidden, only barLp changes; show adds the bar with these params
                        // later.
                        if (showing) wm.updateViewLayout(bar, barLp);
                        return true;
                    case MotionEvent.ACTION_UP:
                        // A drag saves the final position to TaskStore; a tap with no drag
                        // collapses or expands body.
                        if (moved) store.setBarPos(barLp.x, barLp.y);
                        else body.setVisibility(body.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                        return true;
                }
                // Every action is consumed, so the dot keeps receiving the rest of the gesture.
                return true;
            }
        });
    }

    /**
     * One set of params for the bar and every canvas: not focusable, so keys and the keyboard stay
     * with the app below; callers add flags such as FLAG_NOT_TOUCHABLE.
     */
    private static WindowManager.LayoutParams params(int size, int extraFlags) {
        return new WindowManager.LayoutParams(size, size,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | extraFlags,
                PixelFormat.TRANSLUCENT);
    }

    public void onServiceReady() {
        show();
    }

    public boolean isShowing() { return showing; }

    /**
     * A negative stored coordinate means no saved position: x falls back to 0 and y to a quarter
     * of the screen, e.g. 600 on a 2400 px tall screen.
     */
    public void show() {
        if (showing) return;
        int x = store.barX(), y = store.barY();
        barLp.x = x < 0 ? 0 : x;
        barLp.y = y < 0 ? svc.screenHeight() / 4 : y;
        // Content is built before the bar is attached, so it never appears with stale buttons.
        render();
        wm.addView(bar, barLp);
        showing = true;
    }

    public void hide() {
        if (!showing) return;
        wm.removeView(bar);
        showing = false;
    }

    /** Removes every window this manager added and stops a run. */
    public void destroy() {
        // toIdle runs first so a run is stopped and the canvas removed before the bar goes.
        toIdle();
        if (roundsDialog != null) roundsDialog.dismiss();
        hide();
    }

    // ——— modes ———

    /** Lays a full-screen view under the bar and switches the bar to the given mode. */
    private void enter(Mode m, View full, int extraFlags) {
        // show makes sure the bar is attached, because the lines below remove it and add it back.
        show();
        canvas = full;
        wm.addView(full, params(WindowManager.LayoutParams.MATCH_PARENT, extraFlags));
        // Re-adding the bar keeps it above the new full-screen window.
        wm.removeView(bar);
        wm.addView(bar, barLp);
        // The mode is switched only after both windows are in place, so render builds the buttons
        // of the new mode.
        mode = m;
        render();
    }

    private void toIdle() {
        if (mode == Mode.RUN) runner.stop();
        // Clearing every mode field here means a stale RecordView or TrajectoryView can never be
        // read once the mode has ended.
        if (canvas != null) wm.removeView(canvas);
        canvas = null; recordView = null; trajView = null; editing = null;
        undoStack.clear();
        mode = Mode.IDLE;
        render();
    }

    public void startRecord() {
        // Any earlier record, edit or run is ended first, so only one canvas exists at a time.
        toIdle();
        recordView = new RecordView(svc);
        enter(Mode.RECORD, recordView, 0);
        // While recording, status is written only by this listener; render leaves it untouched in
        // RECORD.
        recordView.setListener((count, medianMs, gapMs) ->
                status.setText("已录 " + count + " 点 · 间隔 " + medianMs + "ms · 双击 " + gapMs + "ms"));
    }

    private void finishRecord() {
        List<Task.Pt> pts = recordView.points();
        // With no points nothing is saved and recording goes on, so the user can still tap.
        if (pts.isEmpty()) { toast(R.string.toast_no_point); return; }
        Task t = new Task(store.nextTaskName());
        // The task gets its own Pt copies rather than the RecordView's objects.
        for (Task.Pt p : pts) t.points.add(p.copy());
        // Timings come from the recording: taps 400 ms apart give loopIntervalMs 400, and a repeat
        // tap 120 ms later gives doubleGapMs 120.
        t.loopIntervalMs = recordView.medianInterval();
        t.doubleGapMs = recordView.doubleGap();
        store.add(t);
        // The new task becomes current, so Run and Edit act on it next.
        store.setCurrent(t.id);
        toIdle();
    }

    public void startEdit() {
        Task t = store.current();
        // Checked before toIdle, so with no task the current mode is left as it was.
        if (t == null) { toast(R.string.toast_no_task); return; }
        toIdle();
        trajView = new TrajectoryView(svc);
        trajView.setPoints(t.points);
        trajView.setEditable(true);
        editing = t;
        enter(Mode.EDIT, trajView, 0);
        trajView.setOnChange(new TrajectoryView.OnChange() {
            // TrajectoryView hands over a snapshot before each change, which undo pushes; after
            // the change the bar's point count is redrawn.
            @Override public void onBeforeChange(List<Task.Pt> snapshot) { undoStack.push(snapshot); }
            @Override public void onChanged() { render(); }
        });
    }

    private void undoEdit() {
        if (undoStack.isEmpty()) return;
        trajView.setPoints(undoStack.pop());
        render();
    }

    private void saveEdit() {
        // Writes into the same Task object the store holds, then store.touch saves it.
        editing.points.clear();
        editing.points.addAll(trajView.snapshot());
        store.touch();
        toIdle();
    }

    public void startRun() {
        Task t = store.current();
        if (t == null) { toast(R.string.toast_no_task); return; }
        // Both checks come before toIdle, so a refused run leaves the current mode untouched.
        if (t.points.isEmpty()) { toast(R.string.toast_no_point); return; }
        toIdle();
        TrajectoryView tv = new TrajectoryView(svc);
        tv.setPoints(t.points);
        // Not touchable, so the dispatched taps reach the app beneath.
        enter(Mode.RUN, tv, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        runner.start(t, store.rounds(), new Runner.Listener() {
            @Override public void onTick(int round, int total, int index) {
                tv.setHighlight(index);
                // The point index is 0-based, so round 1 of 2 at index 0 reads "第 1/2 轮 · 第 1 点".
                status.setText("第 " + round + "/" + total + " 轮 · 第 " + (index + 1) + " 点");
            }

            // Whether or not the run completed, the bar goes back to idle and the trajectory
            // window is removed.
            @Override public void onFinish(boolean completed) { toIdle(); }
        });
    }

    public void stopRun() {
        // Outside a run this does nothing, so the activity's stop button cannot cancel a recording
        // or an edit.
        if (mode == Mode.RUN) toIdle();
    }

    private void togglePause() {
        // Re-rendering swaps the button label between pause and resume and sets the paused status.
        if (runner.isPaused()) runner.resume(); else runner.pause();
        render();
    }

    private void askRounds() {
        EditText input = new EditText(svc);
        // A number keyboard still leaves empty input, so the OK handler parses defensively.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setBackgroundResource(R.drawable.bg_input);
        input.setTextColor(U.TEXT);
        input.setHintTextColor(U.SUB);
        input.setHint(R.string.rounds_hint);
        input.setText(String.valueOf(store.rounds()));
        roundsDialog = new AlertDialog.Builder(svc, R.style.DialogTheme)
                .setTitle(R.string.rounds_title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    try {
                        // Only a positive integer is stored: "5" sets 5 rounds, while "0", "-2",
                        // "" or "x" leave the old value.
                        int n = Integer.parseInt(input.getText().toString().trim());
                        if (n > 0) store.setRounds(n);
                    } catch (NumberFormatException ignored) { }
                    render();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // The window type must be set before show, because the dialog is opened from a service
        // with no activity window to attach to.
        roundsDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY);
        roundsDialog.show();
    }

    // ——— bar content ———

    private void render() {
        buttons.removeAllViews();
        switch (mode) {
            case IDLE:
                Task t = store.current();
                // Idle status, e.g. "t · 2 点 · 3 轮", or the empty-list text when there is no
                // current task.
                status.setText(t == null ? svc.getString(R.string.tasks_empty)
                        : t.name + " · " + t.points.size() + " 点 · " + store.rounds() + " 轮");
                button("录制", U.RED, this::startRecord);
                button("编辑", U.CARD2, this::startEdit);
                button("运行", U.CYAN, this::startRun);
                button("轮数", U.CARD2, this::askRounds);
                break;
            case RECORD:
                button("撤销", U.CARD2, () -> recordView.undo());
                button("清空", U.CARD2, () -> recordView.clear());
                button("完成", U.CYAN, this::finishRecord);
                button("取消", U.RED, this::toIdle);
                break;
            case EDIT:
                // The count is read from trajView, so it follows each move and undo through
                // onChanged.
                status.setText("编辑 " + editing.name + " · " + trajView.points().size() + " 点");
                button("撤销", U.CARD2, this::undoEdit);
                button("保存", U.CYAN, this::saveEdit);
                button("取消", U.RED, this::toIdle);
                break;
            case RUN:
                // Only the paused state writes status; while running, onTick keeps it current.
                if (runner.isPaused()) status.setText("已暂停");
                button(runner.isPaused() ? "继续" : "暂停", U.CYAN, this::togglePause);
                button("停止", U.RED, this::stopRun);
                break;
        }
    }

    private void button(String text, int color, Runnable action) {
        // Cyan buttons get the background colour as text for contrast; every other colour gets the
        // normal text colour.
        TextView b = U.tv(svc, text, 13, color == U.CYAN ? U.BG : U.TEXT);
        b.setGravity(Gravity.CENTER);
        int h = U.dpi(svc, 12), v = U.dpi(svc, 6);
        b.setPadding(h, v, h, v);
        b.setBackground(U.solid(color, 12, svc));
        // The label is what the tests search for when they press a button.
        b.setOnClickListener(x -> action.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, U.dpi(svc, 6), U.dpi(svc, 6), 0);
        buttons.addView(b, lp);
    }

    private void toast(int res) {
        Toast.makeText(svc, res, Toast.LENGTH_SHORT).show();
    }
}
