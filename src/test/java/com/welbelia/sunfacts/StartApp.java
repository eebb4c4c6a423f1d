/*
 * Resolves the launcher activity with an ACTION_MAIN/CATEGORY_LAUNCHER query limited to the app's
 * package, then builds and sets up that activity with Robolectric. It lets the main looper run two
 * seconds of posted work, then walks the decor view tree for its texts and draws the same tree
 * into a bitmap for the PNG.
 */
package com.welbelia.sunfacts;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import b.a.a.a.BillingStandInService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a launcher would, on Robolectric with the stand-ins of stubs/ (Play services present,
 * billing unpaid), prints the texts on screen and writes target/start.png. Asserts nothing; run it with
 * the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        BillingStandIn.bind(BillingStandInService.class);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first matching activity; a manifest with no launcher activity fails
        // here with IndexOutOfBoundsException.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        // The intent now names the resolved component, as a launcher's intent does, before the
        // activity is built with it.
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // The class is loaded by its resolved name, so the test needs no reference to the activity
        // class.
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch)
                .setup().get();
        // Advances the main looper's clock by two seconds, running the delayed tasks that setup
        // posted before the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        View root = activity.getWindow().getDecorView();
        print(root);
        // The decor view is sized by setup's layout pass; a width or height of 0 would make
        // createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so a missing target folder ends in
        // FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    /**
     * Depth-first in child order: a view that is not VISIBLE is skipped together with its whole
     * subtree, and empty texts are not printed.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
