/*
 * Starts the Backend and sets a boot count before MainActivity is built, so both are in place when
 * its setup runs. It then runs the main looper for a set time and draws the decor view into a
 * bitmap that is written out as a PNG.
 */
package com.valbelix.inventoryworkspace;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (see README): starts the backend stand-in, launches MainActivity under
 * Robolectric, the app's host here, lets the welcome intro settle and saves what the screen shows as target/screen.png.
 * Not a test: surefire's default includes leave it out; run it with -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w390dp-h844dp-xhdpi")
public class Launch {
    @Test
    public void start() throws Exception {
        standin.Backend.start();
        // A booted device has a boot count; CustomerAccess caches no entitlement without it.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "boot_count", 1);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The time comes from the launch.millis system property and defaults to 3000 ms. Setting
        // it to 6000 gives a slower intro six seconds before the capture.
        ShadowLooper.idleMainLooper(Long.getLong("launch.millis", 3000L), java.util.concurrent.TimeUnit.MILLISECONDS);
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. At xhdpi one dp is two pixels, so the
        // 390dp by 844dp qualifiers give about 780 by 1688 pixels.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + file.getPath());
    }
}
