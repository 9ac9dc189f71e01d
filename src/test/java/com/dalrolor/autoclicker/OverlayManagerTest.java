/*
 * Robolectric tests that drive OverlayManager through the floating bar's labelled buttons, with
 * the real service connected by connect. The bar is found as the LinearLayout window whose first
 * child is a DotView; canvases are found by class, and taps are counted as gestures the service
 * dispatched. Most timing tests first run idle(0) so the DotView animation frames pass before any
 * interval is measured.
 */
package com.dalrolor.autoclicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class OverlayManagerTest extends AppTest {

    private ClickAccessibilityService svc;

    private View bar() {
        // Returns null once the bar has been removed, which the tests use to check hide and
        // destroy.
        for (LinearLayout l : windows(LinearLayout.class)) if (l.getChildAt(0) instanceof DotView) return l;
        return null;
    }

    private void click(String label) {
        // Fails with a NullPointerException when the bar has no button with that label in the
        // current mode.
        find(bar(), label).performClick();
    }

    private int gestures() {
        // Each point tapped during a run adds one dispatched gesture.
        return shadowOf(svc).getGesturesDispatched().size();
    }

    /**
     * onDestroy must take away the bar and an open recording canvas.
     */
    @Test public void barShowsOnConnectHidesAndGoesOnDestroy() {
        svc = connect();
        OverlayManager ov = svc.overlay();
        assertTrue(ov.isShowing());
        assertNotNull(bar());
        ov.hide();
        assertFalse(ov.isShowing());
        assertEquals(null, bar());
        ov.show();
        ov.startRecord();
        svc.onDestroy();
        assertEquals(null, bar());
        assertTrue(windows(RecordView.class).isEmpty());
    }

    @Test public void draggedBarKeepsItsPlaceAcrossHideAndShow() throws Exception {
        svc = connect();
        View dot = ((LinearLayout) bar()).getChildAt(0);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) bar().getLayoutParams();
        int x = lp.x, y = lp.y;
        touch(dot, MotionEvent.ACTION_DOWN, 10, 10);
        touch(dot, MotionEvent.ACTION_MOVE, 210, 310);
        touch(dot, MotionEvent.ACTION_UP, 210, 310);
        // The drag moved (200, 300), and that delta is what the store keeps.
        assertEquals(x + 200, store.barX());
        assertEquals(y + 300, store.barY());

        svc.overlay().hide();
        // Reloads the store, so the position shown next must come from saved data.
        freshStore();
        svc.overlay().show();
        lp = (WindowManager.LayoutParams) bar().getLayoutParams();
        assertEquals(x + 200, lp.x);
        assertEquals(y + 300, lp.y);
    }

    @Test public void recordingSavesTapsAndTheRepeatGap() {
        svc = connect();
        click("录制");
        // Lets the DotView animation pass, so the 400 ms and 120 ms below are the only time
        // between taps.
        idle(0);
        RecordView rv = windows(RecordView.class).get(0);
        touch(rv, MotionEvent.ACTION_DOWN, 100, 100);
        idle(400);
        touch(rv, MotionEvent.ACTION_DOWN, 500, 800);
        idle(120);
        // A tap close to the one 120 ms before is recorded as a repeat, so the task has 2 points,
        // not 3.
        touch(rv, MotionEvent.ACTION_DOWN, 502, 801);   // repeat: the double gap
        click("完成");

        Task t = store.current();
        assertEquals(1, store.tasks().size());
        assertEquals(2, t.points.size());
        assertEquals(500, t.points.get(1).x);
        assertEquals(120, t.doubleGapMs);
        assertEquals(400, t.loopIntervalMs);
        assertTrue(windows(RecordView.class).isEmpty());
    }

    @Test public void finishingAnEmptyRecordingSavesNothing() {
        svc = connect();
        click("录制");
        // Finishing with no taps gives a toast and saves no task.
        click("完成");
        assertEquals(svc.getString(R.string.toast_no_point), ShadowToast.getTextOfLatestToast());
        assertTrue(store.tasks().isEmpty());
    }

    @Test public void editMovesAPointUndoBringsItBackSaveKeepsIt() throws Exception {
        store.add(task("t", 100, 100, 600, 600));
        svc = connect();
        click("编辑");
        TrajectoryView tv = windows(TrajectoryView.class).get(0);
        // Drags the first point from (100, 100) to (300, 400); undo puts it back, and the second
        // drag is saved and still there after a reload.
        drag(tv, 100, 100, 300, 400);
        assertEquals(300, tv.points().get(0).x);
        click("撤销");
        assertEquals(100, tv.points().get(0).x);

        drag(tv, 100, 100, 300, 400);
        click("保存");
        freshStore();
        assertEquals(400, store.current().points.get(0).y);
    }

    private static void drag(View v, int x0, int y0, int x1, int y1) {
        touch(v, MotionEvent.ACTION_DOWN, x0, y0);
        touch(v, MotionEvent.ACTION_MOVE, x1, y1);
        touch(v, MotionEvent.ACTION_UP, x1, y1);
    }

    @Test public void runTapsEveryPointEachRoundThenIdles() {
        store.add(task("t", 100, 100, 300, 300));
        store.setRounds(2);
        svc = connect();
        click("运行");
        assertEquals(1, windows(TrajectoryView.class).size());
        // 2 rounds of 2 points give 4 taps; then the run ends, the idle buttons return and the
        // trajectory window is gone.
        idle(10_000);
        assertEquals(4, gestures());
        assertNotNull(find(bar(), "运行"));
        assertTrue(windows(TrajectoryView.class).isEmpty());
    }

    @Test public void pauseHoldsTheRunAndResumeFinishesIt() {
        Task t = task("t", 100, 100, 300, 300);
        // A 5 s interval keeps the second tap back, so pausing right after the first tap holds the
        // count at 1.
        t.loopIntervalMs = 5000;
        store.add(t);
        svc = connect();
        click("运行");
        idle(0);
        assertEquals(1, gestures());
        click("暂停");
        // 20 s of idle time while paused leaves the count at 1; after resume the second tap comes
        // and the bar goes back to idle.
        idle(20_000);
        assertEquals(1, gestures());
        click("继续");
        idle(20_000);
        assertEquals(2, gestures());
        assertNotNull(find(bar(), "运行"));
    }

    @Test public void runNeedsATaskWithPoints() {
        svc = connect();
        // With no task, and then with a task that has no points, each attempt only shows its toast
        // and taps nothing.
        click("运行");
        assertEquals(svc.getString(R.string.toast_no_task), ShadowToast.getTextOfLatestToast());
        store.add(task("t"));
        click("运行");
        assertEquals(svc.getString(R.string.toast_no_point), ShadowToast.getTextOfLatestToast());
        assertEquals(0, gestures());
    }

    @Test public void roundsDialogStoresAValidNumberOnly() {
        svc = connect();
        setRounds("5");
        assertEquals(5, store.rounds());
        // "x" cannot be parsed, so the 5 stored before stays.
        setRounds("x");
        assertEquals(5, store.rounds());
    }

    private void setRounds(String text) {
        // Opens the dialog from the bar, types the text into its EditText, presses OK and lets the
        // click finish.
        click("轮数");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(svc.getString(R.string.rounds_title), shadowOf(d).getTitle().toString());
        ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }
}
