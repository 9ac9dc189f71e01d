/*
 * Plays a task's points on the main thread by reposting one Runnable through a main-looper
 * Handler. start copies the points and timing from the Task and posts the first step. Each step
 * sends a double tap at the current point through the service, reports a tick, advances the index
 * and round, and either finishes or reposts itself after the double-tap time plus the loop pause.
 * pause, resume and stop only change flags and remove or repost that same Runnable.
 */
package com.dalrolor.autoclicker;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 执行引擎：单 Handler 链 + 常量间隔 + 直调派发。
 * 核心节奏：每点"两次串行点按"，间隔 = 2×tapDur + gap + loopIntervalMs。
 */
public class Runner {

    private static final String TAG = "Runner";

    public interface Listener {
        void onTick(int round, int totalRounds, int indexInRound);
        void onFinish(boolean completed);
    }

    private final ClickAccessibilityService svc;
    /**
     * The main looper means dispatches and listener callbacks run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private List<Task.Pt> points = new ArrayList<>();
    private int loopMs = 600;          // 每个点之后的停顿
    private int gapMs = 90;
    private int tapMs = 60;
    private int totalRounds = 1;

    private int round = 1;
    private int index = 0;
    private boolean running = false;
    private boolean paused = false;
    private Listener listener;

    public Runner(ClickAccessibilityService svc) { this.svc = svc; }

    public void start(Task task, int rounds, Listener l) {
        this.points = task.copyPoints();
        this.loopMs = task.loopIntervalMs;
        this.gapMs = task.doubleGapMs;
        this.tapMs = task.tapDurationMs;
        // Zero or fewer rounds never finishes on its own, because the finish check requires
        // totalRounds > 0.
        this.totalRounds = rounds;
        this.listener = l;
        this.round = 1; this.index = 0;
        running = true; paused = false;
        // An empty task finishes at once with completed false and posts nothing.
        if (points.isEmpty()) { running = false; if (listener != null) listener.onFinish(false); return; }
        // Removing first keeps a step from a previous run from staying queued alongside the new
        // one.
        handler.removeCallbacks(step); handler.post(step);
    }

    private final Runnable step = () -> stepInternal();

    private void stepInternal() {
        if (!running || paused) return;
        if (points.isEmpty()) return;
        Task.Pt p = points.get(index);
        // A rejected dispatch is only logged; the run keeps going.
        boolean ok = svc.dispatchDoubleTap(p.x, p.y, gapMs, tapMs);
        if (!ok) Log.w(TAG, "dispatch failed at " + p.x + "," + p.y);

        // Reports the round and index of the point just tapped, before they advance.
        if (listener != null) listener.onTick(round, totalRounds, index);

        index++;
        if (index >= points.size()) {
            index = 0; round++;
            // With 3 points and 2 rounds, the 6th tap pushes round to 3, above 2, so the run
            // finishes without reposting.
            if (totalRounds > 0 && round > totalRounds) {
                running = false;
                if (listener != null) listener.onFinish(true);
                return;
            }
        }
        // 每个点的时长：两次点按(2×tap+gap) + 点后的停顿(loopIntervalMs)
        int delay = (tapMs * 2 + gapMs) + Math.max(0, loopMs);
        handler.postDelayed(step, delay);
    }

    public void pause()  { if (!running) return; paused = true; handler.removeCallbacks(step); }
    /**
     * Resumes after 150 ms at the saved round and index.
     */
    public void resume() { if (!running || !paused) return; paused = false; handler.postDelayed(step, 150); }
    /**
     * Stopping does not call onFinish, so the listener hears nothing.
     */
    public void stop()   { running = false; paused = false; handler.removeCallbacks(step); }

    public boolean isRunning() { return running; }
    public boolean isPaused()  { return paused; }
    public int round()   { return round; }
    public int total()   { return totalRounds; }
    public int index()   { return index; }
}
