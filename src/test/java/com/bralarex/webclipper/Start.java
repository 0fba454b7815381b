package com.bralarex.webclipper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric (mvn -q test-compile exec:exec@start): the launcher's intent
 * from the manifest opens MainActivity; a picture of its window is saved under target/.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // Exit code 0 when the test passes and 1 otherwise, for the exec goal.
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    /** Opens MainActivity as the launcher does, with the intent that the manifest gives it. */
    static ActivityController<MainActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        // Uses the manifest's launcher entry, so tests start MainActivity with the same intent the
        // launcher sends.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch().get();

        View window = activity.getWindow().getDecorView();
        // The window has a size only after setup has laid it out; Bitmap.createBitmap throws on a
        // zero width or height.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // A relative path: target/ must exist in the working folder, or FileOutputStream throws
        // FileNotFoundException.
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window: " + file.getAbsolutePath());
        WebView webView = activity.findViewById(R.id.web_view);
        System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());
    }
}
