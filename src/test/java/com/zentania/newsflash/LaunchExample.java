/*
 * Launches the app's launcher activity under Robolectric and saves a picture of its screen as a
 * PNG. The launcher class comes from the package manager's launch intent. The activity is then
 * built and set up, and the main looper is drained so that posted work runs before drawing. The
 * decor view is measured and laid out at a fixed 1080 by 1920 size and drawn into a bitmap of the
 * same size. That bitmap is written under target/, named after the activity's simple name.
 */
package com.zentania.newsflash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertNotNull;

/**
 * The start: launches the manifest's launcher activity through the Application (Robolectric is
 * the host here) and saves a picture of the screen under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchExample {

    @Test
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Null when the manifest declares no launcher activity, which the next assertion reports.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity", launch);
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs the tasks posted during setup, so the picture shows their effect.
        ShadowLooper.idleMainLooper();

        View decor = activity.getWindow().getDecorView();
        // EXACTLY specs force the view to the bitmap's size, so its drawing fills the 1080 by 1920
        // canvas.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory; FileOutputStream throws if target/ does
        // not exist.
        File png = new File("target/" + launcher.getSimpleName() + ".png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + launcher.getName() + " saved to " + png);
    }
}
