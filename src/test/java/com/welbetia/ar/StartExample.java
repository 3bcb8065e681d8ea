/*
 * Drives the app's first two screens in one Robolectric test and writes each screen as an image
 * file. The splash activity is built and drawn. The paused main looper's clock is then advanced so
 * the splash's delayed start fires. The recorded intent is turned into the landing activity, which
 * is drawn in the same way. The NATIVE graphics mode is what lets draw() paint real pixels into
 * the bitmap.
 */
package com.welbetia.ar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.welbetia.ar.control.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as Android does (the launcher activity, with WelbeTia as the application), lets the splash
 * screen's 2.5 s pass, follows its intent to the landing screen, and saves a PNG of each screen to
 * target/screens/. Run by the README's start command; not one of the tests.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        // setup() drives create, start, postCreate, resume and visible, so the decor view is
        // attached and laid out before it is drawn.
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        save(splash, "1-splash");
        // The main looper is paused in Robolectric, so only moving its clock 2500 ms forward runs
        // work the splash posted with that delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // Robolectric records the started intent without launching it. If nothing was started,
        // next is null and the following line throws a NullPointerException.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The class is resolved from the intent's component name, and the intent itself is passed
        // on, so the landing activity sees the same extras it would on a device.
        Activity landing = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        save(landing, "2-landing");
    }

    private static void save(Activity activity, String name) throws Exception {
        // Pending main-thread work such as layout passes runs first, so the view is drawn in its
        // settled state.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws IllegalArgumentException when the width or height is 0, which
        // happens if the decor view was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative, so it resolves against the JVM's working directory; mkdirs() does
        // nothing when the folder already exists.
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so Android ignores the quality value of 100 for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + new File(dir, name + ".png").getAbsolutePath());
    }
}
