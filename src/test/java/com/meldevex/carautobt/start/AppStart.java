/*
 * Runs the Launch class through JUnitCore and exits with 0 on success or 1 on failure, after
 * printing each failure's trace. Launch resolves the app's launcher activity from the manifest,
 * builds it, then idles the main looper until a dialog appears. It draws the activity and the
 * dialog into one 480×800 bitmap and writes it as a PNG.
 */
package com.meldevex.carautobt.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.meldevex.carautobt.unlock.ProUnlock;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, as Android does: the launcher intent picks the start
 * activity; the unlock app is not installed here, as on most phones, and the app's own code takes
 * that for a refusal; the run stops at the first screen that waits for the user and saves it as
 * target/start-screen.png.
 * This is the README's start command, not a test.
 */
public class AppStart {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w480dp-h800dp-port-mdpi")
    public static class Launch {
        @Test
        public void start() throws Exception {
            android.app.Application app = RuntimeEnvironment.getApplication();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            // The start activity is taken from the launcher intent filter in the manifest rather
            // than named here; its component is then set on the intent it is launched with.
            ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
            launcher.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
            Class<? extends Activity> start = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            // With activity checking on, starting an activity missing from the manifest fails, as
            // on a device.
            shadowOf(app).checkActivities(true);
            Activity activity = Robolectric.buildActivity(start, launcher).setup().get();
            System.out.println("Started: " + activity.getClass().getName());

            // Null from resolving a main activity in the unlock package means that app is not
            // installed.
            Intent check = new Intent(Intent.ACTION_MAIN).setPackage(ProUnlock.UNLOCK_PACKAGE);
            System.out.println("Unlock app installed: " + (app.getPackageManager().resolveActivity(check, 0) != null)
                    + "; the app takes its absence for a refusal");
            // Polls up to 100 times at 50 ms, about 5 s, idling the main looper each time so that
            // posted work can show the dialog.
            for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }

            Dialog dialog = ShadowDialog.getLatestDialog();
            // The run fails unless a dialog is open and showing.
            if (dialog == null || !dialog.isShowing()) throw new IllegalStateException("no screen waits for the user");
            System.out.println("Showing: " + dialog.getClass().getName() + " in " + activity.getClass().getName()
                    + " (the ads consent dialog)");

            View screen = activity.getWindow().getDecorView();
            View dialogView = dialog.getWindow().getDecorView();
            int width = 480, height = 800;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The activity is drawn first at full size, then the dialog on top of it, centred.
            draw(screen, canvas, width, height, false);
            draw(dialogView, canvas, width, height, true);
            File out = new File("target/start-screen.png");
            out.getParentFile().mkdirs();
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("Saved " + out.getPath());
        }

        private static void draw(View view, Canvas canvas, int width, int height, boolean centered) {
            // EXACTLY makes the activity fill 480 × 800; AT_MOST lets the dialog take its own
            // size, capped at the screen.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(width, centered ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(height, centered ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY);
            view.measure(widthSpec, heightSpec);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            // save and restore keep the centring translation from shifting later drawing on the
            // same canvas.
            canvas.save();
            if (centered) {
                // A dialog measuring 400 × 300 is shifted by ((480 − 400) / 2, (800 − 300) / 2) =
                // (40, 250).
                canvas.translate((width - view.getMeasuredWidth()) / 2f, (height - view.getMeasuredHeight()) / 2f);
            }
            view.draw(canvas);
            canvas.restore();
        }
    }
}
