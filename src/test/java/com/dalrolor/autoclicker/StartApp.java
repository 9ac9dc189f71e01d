/*
 * The app's start under Robolectric, its host here in place of a phone (see README): launches
 * MainActivity, connects the real ClickAccessibilityService so that its OverlayManager shows the
 * floating bar, and writes PNG pictures of both under target/. Not a test: the README's start
 * command runs it by name.
 */
package com.dalrolor.autoclicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test public void start() throws Exception {
        ClickAccessibilityService svc = Robolectric.buildService(ClickAccessibilityService.class).create().get();
        svc.onServiceConnected();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        png(main.getWindow().getDecorView(), "target/main-screen.png");
        ShadowWindowManagerImpl wm = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        png(wm.getViews().get(0), "target/floating-bar.png");
    }

    private static void png(View v, String file) throws Exception {
        if (v.getWidth() == 0) {
            v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        }
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file);
    }
}
