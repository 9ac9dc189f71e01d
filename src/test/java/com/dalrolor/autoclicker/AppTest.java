package com.dalrolor.autoclicker;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Shared set-up: a fresh TaskStore per test, the real service connected on demand, and finders. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected TaskStore store;
    private ServiceController<ClickAccessibilityService> service;

    @Before public void freshStore() throws Exception {
        Field f = TaskStore.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        store = TaskStore.get(RuntimeEnvironment.getApplication());
    }

    @After public void disconnect() {
        if (service != null) service.destroy();
    }

    /** Creates the service and connects it as the system does. */
    protected ClickAccessibilityService connect() {
        service = Robolectric.buildService(ClickAccessibilityService.class).create();
        service.get().onServiceConnected();
        return service.get();
    }

    protected static Task task(String name, int... xy) {
        Task t = new Task(name);
        for (int i = 0; i < xy.length; i += 2) t.points.add(new Task.Pt(xy[i], xy[i + 1]));
        return t;
    }

    /** The overlay windows of the given class, in the order they were added. */
    protected static <T extends View> List<T> windows(Class<T> type) {
        List<T> out = new ArrayList<>();
        ShadowWindowManagerImpl wm = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) if (type.isInstance(v)) out.add(type.cast(v));
        return out;
    }

    protected static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    protected static void touch(View v, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Each time the bar's DotView is attached, its endless animation runs about 3.6 s of frames on
     * the next idle; callers let that pass with idle(0) before they time anything.
     */
    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
