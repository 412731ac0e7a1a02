/*
 * Runs the app end to end without assertions. After the sticky battery broadcast it resolves the
 * package's launcher activity and shows it. Then five rounds each advance the main clock by two
 * seconds, create and start every service the app asked for, and show every activity it started.
 * show builds each activity fully, lists its visible texts and renders its window into a numbered
 * PNG.
 */
package com.miratra.batterysaver;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way a launcher does, with Robolectric as the host, and does only the host's
 * part: the sticky battery broadcast a device always has, starting what the app asks to start, and
 * time passing. Each activity that comes to the front is printed and saved as target/NN-Name.png.
 * It asserts nothing; run it with: mvn test -Dtest=StartApp -Dlevel=40 -Dscale=100 -Dstatus=3
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Counts the screens shown, so file names run 01, 02 and so on in the order the screens
     * appear.
     */
    private int screens;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Integer.getInteger falls back to the default when the property is unset or not a number,
        // so a plain run uses 80 of 100, discharging. The broadcast is sticky, so receivers
        // registered later still get it.
        app.sendStickyBroadcast(Fixtures.battery(Integer.getInteger("level", 80),
                Integer.getInteger("scale", 100),
                Integer.getInteger("status", BatteryManager.BATTERY_STATUS_DISCHARGING)));

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Takes the first launcher activity of this package; get(0) throws if there is none.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(app, launcher.activityInfo.name);
        show(launch);

        for (int round = 0; round < 5; round++) {
            // Two seconds per round lets delayed posts, such as a splash timer, fire. Anything
            // started after the fifth round is never shown.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                System.out.println("== service started: " + service.getComponent().getClassName());
                // Only onCreate and onStartCommand run, with flags 0 and start id 1; the service
                // is never bound or destroyed.
                Robolectric.buildService(Class.forName(service.getComponent().getClassName())
                        .asSubclass(Service.class), service).create().startCommand(0, 1);
            }
            Intent next;
            // Activities started while another is being shown join the same queue, so this loop
            // drains whole chains of them within one round.
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                show(next);
            }
        }
    }

    private void show(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs the work posted during setup before the texts are read.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("== " + type.getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        for (String text : texts) {
            System.out.println("   " + text);
        }
        // createBitmap rejects a zero width or height, so a root that was never measured still
        // gets a 1 by 1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The pre-increment makes the first file 01-Name.png.
        File png = new File("target", String.format("%02d-%s.png", ++screens, type.getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + png.getPath());
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is not VISIBLE hides its whole subtree, so its texts are skipped. Buttons
        // are TextViews, so their labels are listed too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
