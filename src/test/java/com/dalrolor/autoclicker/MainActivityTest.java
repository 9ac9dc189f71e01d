/*
 * Robolectric tests of MainActivity: they press its buttons and check the status rows, the
 * dialogs, the activities and services it starts, the overlay windows and the task list. Most
 * tests set the guide flag first, so the service-off dialog is the latest dialog, and they call
 * connect only when the bar and overlay must exist. Started activities and services are only
 * recorded, so the keep-alive test builds KeepAliveService itself from the recorded intent.
 */
package com.dalrolor.autoclicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends AppTest {

    /**
     * setup takes the activity through create, start and resume, so both onCreate and onResume
     * have run.
     */
    private MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private MainActivity openAfterGuide() {
        // Marks the guide as seen, so only the service-off dialog can appear.
        store.prefs().edit().putBoolean("guide_shown", true).apply();
        return open();
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * A fresh store has no tasks, so the empty hint is visible.
     */
    @Test public void opensWithHeaderStatusListAndFooter() {
        MainActivity a = openAfterGuide();
        assertNotNull(((ImageView) a.findViewById(R.id.logo)).getDrawable());
        View root = a.getWindow().getDecorView();
        assertNotNull(find(root, a.getString(R.string.app_name)));
        assertNotNull(find(root, a.getString(R.string.status_title)));
        assertEquals(a.getString(R.string.footer_credit), text(a, R.id.txt_footer));
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty).getVisibility());
    }

    /**
     * With no connected service the rows read off; the dialog's positive button and btn_acc each
     * start the accessibility settings, and record adds no RecordView.
     */
    @Test public void serviceOffSaysSoAndLeadsToTheSettings() {
        MainActivity a = openAfterGuide();
        assertEquals(a.getString(R.string.acc_off), text(a, R.id.txt_acc));
        assertEquals(a.getString(R.string.btn_acc_off), text(a, R.id.btn_acc));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.svc_off_title), shadowOf(d).getTitle().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog's click handling finish before the started activity is read.
        idle(0);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        a.findViewById(R.id.btn_acc).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        a.findViewById(R.id.btn_record).performClick();
        assertTrue(windows(RecordView.class).isEmpty());
    }

    /**
     * The service is connected before the activity opens, so the first refresh already sees the
     * bar showing.
     */
    @Test public void withTheServiceTheBarButtonHidesAndShowsTheBar() {
        ClickAccessibilityService svc = connect();
        MainActivity a = openAfterGuide();
        assertEquals(a.getString(R.string.acc_on), text(a, R.id.txt_acc));
        assertEquals(a.getString(R.string.ov_on), text(a, R.id.txt_ov));
        a.findViewById(R.id.btn_ov).performClick();
        assertFalse(svc.overlay().isShowing());
        assertEquals(a.getString(R.string.ov_off), text(a, R.id.txt_ov));
        a.findViewById(R.id.btn_ov).performClick();
        assertTrue(svc.overlay().isShowing());
    }

    /**
     * Record adds one RecordView; startRun replaces it with a TrajectoryView through toIdle; stop
     * removes that window.
     */
    @Test public void recordStartsOnTheOverlayAndStopEndsARun() {
        connect();
        store.add(task("t", 100, 100));
        MainActivity a = openAfterGuide();
        a.findViewById(R.id.btn_record).performClick();
        assertEquals(1, windows(RecordView.class).size());

        ClickAccessibilityService.get().overlay().startRun();
        assertEquals(1, windows(TrajectoryView.class).size());
        a.findViewById(R.id.btn_stop_run).performClick();
        assertTrue(windows(TrajectoryView.class).isEmpty());
    }

    @Test public void keepButtonPostsAndRemovesTheNotification() {
        // Starts from off, so the first click turns keep-alive on and the second turns it off.
        store.setKeepAlive(false);
        MainActivity a = openAfterGuide();
        a.findViewById(R.id.btn_keep).performClick();
        assertTrue(store.keepAlive());
        assertEquals(a.getString(R.string.auto_restore_ok), text(a, R.id.txt_keep));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The started service does not run by itself here, so it is built from the recorded intent
        // to post its notification; destroying it removes the notification.
        ServiceController<KeepAliveService> keep =
                Robolectric.buildService(KeepAliveService.class, started).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        a.findViewById(R.id.btn_keep).performClick();
        assertFalse(store.keepAlive());
        assertEquals(KeepAliveService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        keep.destroy();
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    /**
     * Tapping the second row selects it; deleting that selected row leaves one row with the first
     * task current and the empty hint hidden.
     */
    @Test public void taskListSelectsAndDeletes() {
        Task first = task("任务1", 1, 1), second = task("任务2", 1, 1, 2, 2);
        store.add(first); store.add(second);
        MainActivity a = openAfterGuide();
        LinearLayout list = a.findViewById(R.id.tasks);
        assertEquals(2, list.getChildCount());
        assertNotNull(find(list, "任务2 · 2 点"));
        list.getChildAt(1).performClick();
        assertEquals(second.id, store.currentId());

        find(list.getChildAt(1), "删除").performClick();
        assertEquals(1, list.getChildCount());
        assertEquals(first.id, store.currentId());
        assertEquals(View.GONE, a.findViewById(R.id.empty).getVisibility());
    }

    /**
     * The first open shows the guide, and since that dialog is still up, no service-off dialog;
     * after it is dismissed, a second open with the flag now set shows the service-off dialog.
     */
    @Test public void guideShowsOnTheFirstLaunchOnly() {
        MainActivity a = open();
        assertEquals(a.getString(R.string.guide_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        open();
        assertEquals(a.getString(R.string.svc_off_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
