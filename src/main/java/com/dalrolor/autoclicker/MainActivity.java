/*
 * The main screen: a status card for the accessibility service, the floating bar and keep-alive,
 * the record and stop buttons, and the task list from TaskStore. Every row and the list are
 * rebuilt in onResume. Bar, record and stop go through the connected service's OverlayManager;
 * with no service they only show a toast. A guide dialog shows on the first launch, and while the
 * service is off a dialog leads to the system's accessibility settings.
 */
package com.dalrolor.autoclicker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 主界面：状态卡片 + 录制/停止 + 任务列表。
 */
public class MainActivity extends Activity {

    /**
     * Preference flag written on the first onCreate; once true, the guide dialog never shows again
     * for this store.
     */
    private static final String KEY_GUIDE = "guide_shown";

    /**
     * The shared TaskStore: tasks, current task, keep-alive flag and the preferences that hold the
     * guide flag.
     */
    private TaskStore store;
    /**
     * The last dialog this activity showed, guide or service-off; onResume checks it so a second
     * dialog is not stacked on one still showing.
     */
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        store = TaskStore.get(this);
        // From Android 13 KeepAliveService's notification shows only with this permission.
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        findViewById(R.id.btn_acc).setOnClickListener(v -> openAccessibilitySettings());
        // overlay() has already shown a toast when there is no service, so returning is enough;
        // refresh then redraws the bar row with the new state.
        findViewById(R.id.btn_ov).setOnClickListener(v -> {
            OverlayManager ov = overlay();
            if (ov == null) return;
            if (ov.isShowing()) ov.hide(); else ov.show();
            refresh();
        });
        // The flag is flipped in the store first, so the service start or stop and refresh both
        // see the new value, e.g. false becomes true and starts KeepAliveService.
        findViewById(R.id.btn_keep).setOnClickListener(v -> {
            boolean on = !store.keepAlive();
            store.setKeepAlive(on);
            if (on) KeepAliveService.start(this); else KeepAliveService.stop(this);
            refresh();
        });
        // Recording starts on the overlay, then the activity goes to the back so the app to record
        // on is visible beneath the RecordView.
        findViewById(R.id.btn_record).setOnClickListener(v -> {
            OverlayManager ov = overlay();
            if (ov == null) return;
            ov.startRecord();
            moveTaskToBack(true);
        });
        // Only a run can be stopped; stopRun ignores the other modes, and with no service there is
        // just the toast.
        findViewById(R.id.btn_stop_run).setOnClickListener(v -> {
            OverlayManager ov = overlay();
            if (ov != null) ov.stopRun();
        });
        // The flag is saved before the dialog shows, so the guide appears once even if the
        // activity is recreated while it is open.
        if (!store.prefs().getBoolean(KEY_GUIDE, false)) {
            store.prefs().edit().putBoolean(KEY_GUIDE, true).apply();
            // Kept in dialog so the onResume that follows right away sees it showing and does not
            // open the service-off dialog over it.
            dialog = new AlertDialog.Builder(this, R.style.DialogTheme)
                    .setTitle(R.string.guide_title)
                    .setMessage(R.string.guide_body)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each return, so tasks recorded from the overlay and a service switched on in
        // settings appear here.
        refresh();
        // While the service is not ready the service-off dialog comes back on every resume, unless
        // a dialog is already on screen.
        if (!ClickAccessibilityService.isReady() && (dialog == null || !dialog.isShowing())) {
            dialog = new AlertDialog.Builder(this, R.style.DialogTheme)
                    .setTitle(R.string.svc_off_title)
                    .setMessage(R.string.svc_off_msg)
                    .setPositiveButton(R.string.svc_off_go, (d, w) -> openAccessibilitySettings())
                    .setNegativeButton(R.string.svc_off_later, null)
                    .show();
        }
    }

    private void openAccessibilitySettings() {
        startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
    }

    /** The connected service's overlay, or null after a toast_no_service. */
    private OverlayManager overlay() {
        // Either the service or its overlay may be missing; both cases end in the same toast and a
        // null result.
        ClickAccessibilityService svc = ClickAccessibilityService.get();
        OverlayManager ov = svc == null ? null : svc.overlay();
        if (ov == null) Toast.makeText(this, R.string.toast_no_service, Toast.LENGTH_SHORT).show();
        return ov;
    }

    private void refresh() {
        boolean acc = ClickAccessibilityService.isReady();
        ClickAccessibilityService svc = ClickAccessibilityService.get();
        // The bar counts as on only with a connected service whose overlay is currently showing.
        boolean ov = svc != null && svc.overlay() != null && svc.overlay().isShowing();
        boolean keep = store.keepAlive();
        row(R.id.dot_acc, R.id.txt_acc, R.id.btn_acc, acc, R.string.acc_on, R.string.acc_off,
                R.string.btn_acc_on, R.string.btn_acc_off);
        row(R.id.dot_ov, R.id.txt_ov, R.id.btn_ov, ov, R.string.ov_on, R.string.ov_off,
                R.string.btn_ov_on, R.string.btn_ov_off);
        // The keep row reuses auto_restore_ok as its on text and keep_title as its off text.
        row(R.id.dot_keep, R.id.txt_keep, R.id.btn_keep, keep, R.string.auto_restore_ok,
                R.string.keep_title, R.string.btn_keep_on, R.string.btn_keep_off);

        LinearLayout list = findViewById(R.id.tasks);
        // The list is rebuilt from scratch each time, so rows and their listeners always match the
        // store.
        list.removeAllViews();
        Task cur = store.current();
        // With no current task the id is null, t.id.equals(null) is false, and no row is
        // highlighted.
        String current = cur == null ? null : cur.id;
        for (Task t : store.tasks()) {
            LinearLayout item = new LinearLayout(this);
            item.setGravity(Gravity.CENTER_VERTICAL);
            int pad = U.dpi(this, 12);
            item.setPadding(pad, pad, pad, pad);
            item.setBackgroundResource(t.id.equals(current) ? R.drawable.bg_chip_on : R.drawable.bg_chip_off);
            // Choosing a row makes it current and rebuilds the list to move the highlight.
            item.setOnClickListener(v -> { store.setCurrent(t.id); refresh(); });
            // Two points give "任务2 · 2 点".
            TextView name = U.tv(this, t.name + " · " + t.points.size() + " 点", 15, U.TEXT);
            item.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            TextView del = U.tv(this, "删除", 13, U.RED);
            // After removal the list is rebuilt from the store, which also decides the new current
            // task.
            del.setOnClickListener(v -> { store.remove(t.id); refresh(); });
            item.addView(del);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = U.dpi(this, 10);
            list.addView(item, lp);
        }
        // The empty hint shows only when no rows were added.
        findViewById(R.id.empty).setVisibility(list.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * One flag picks the dot drawable, the status text and the button label of a status row.
     */
    private void row(int dot, int txt, int btn, boolean on, int onText, int offText,
                     int onBtn, int offBtn) {
        findViewById(dot).setBackgroundResource(on ? R.drawable.bg_dot_on : R.drawable.bg_dot_off);
        ((TextView) findViewById(txt)).setText(on ? onText : offText);
        ((TextView) findViewById(btn)).setText(on ? onBtn : offBtn);
    }
}
