/*
 * Launches every activity the manifest lists for the launcher and lets each run for two seconds of
 * wall time. It then draws the activity's decor view into a bitmap and saves it as a PNG. The
 * audio host is stopped in finally, so port 8765 is freed even when a launch throws.
 */
package com.mivorio.dev794332.app980307;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.AudioHost;

/**
 * The start: with the stubs/ audio host on localhost:8765, starts each launcher activity of the
 * manifest as Android would and writes its screenshot to target/screens/&lt;activity&gt;.png.
 * Run with: mvn test -Dtest=StartScreens
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreens {
    @Test
    public void startEachLauncherActivity() throws Exception {
        AudioHost audioHost = AudioHost.start(8765, new File("stubs/media"));
        try {
            Application app = RuntimeEnvironment.getApplication();
            Host host = new Host();
            // The package restriction limits the query to this app's own launcher activities.
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            File folder = new File("target/screens");
            folder.mkdirs();
            for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
                // setup() takes the activity through create, start and resume and makes it
                // visible, so its views are laid out before drawing.
                Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
                long settled = System.currentTimeMillis() + 2000;
                // runUntil gets a condition that turns true two seconds from now, giving work the
                // activity started time to finish before the screenshot.
                host.runUntil(() -> System.currentTimeMillis() > settled);
                View screen = activity.getWindow().getDecorView();
                // createBitmap rejects a zero width or height, so a decor view that has no size
                // fails the test here.
                Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
                screen.draw(new Canvas(bitmap));
                File png = new File(folder, activity.getClass().getSimpleName() + ".png");
                try (FileOutputStream out = new FileOutputStream(png)) {
                    // PNG is lossless, so the quality value of 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("started " + info.activityInfo.name + ", screenshot " + png);
            }
        } finally {
            audioHost.stop();
        }
    }
}
