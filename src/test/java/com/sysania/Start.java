/*
 * Runs as a single Robolectric test with native graphics, so that drawing the decor view into a
 * bitmap gives real pixels.
 */
package com.sysania;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import site.SiteServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: starts the stand-in site, launches MainActivity, waits for the captcha and draws the
 * window into target/screen.png (centre search) and target/appointment.png (appointment page).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        SiteServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first picture is taken only after loading ends, so the appointment page already has
        // its captcha.
        CentreFragmentTest.await(() -> !activity.dialog.isShowing());
        draw(activity, "target/screen.png");
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1, false);
        shadowOf(getMainLooper()).idle();
        draw(activity, "target/appointment.png");
    }

    static void draw(MainActivity activity, String file) throws Exception {
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; an unlaid view would give a width or
        // height of 0, which makes createBitmap throw.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // FileOutputStream throws if the target folder does not exist yet.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
