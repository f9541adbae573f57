/*
 * Runs the app once, with no device, under Robolectric's native graphics. It starts BackendStandIn
 * and launches LoginActivity from a launcher intent. It then lays the window out at a fixed
 * 480×800, draws it into a bitmap that is written as a PNG, and prints every visible text in the
 * view tree. The backend is stopped in the finally block whether or not the launch or the drawing
 * throws.
 */
package com.mb.sp.vkdigital;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import backend.BackendStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command's runner (not part of the test run): starts the backend stand-in, launches
 * LoginActivity as the launcher does, saves the screen to target/screen.png and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendStandIn backend = BackendStandIn.start();
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            // setup() takes the activity through create, start and resume and makes it visible
            // before get() returns it.
            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
            // Runs what the activity posted to the main looper during setup, so the drawn screen
            // includes it.
            ShadowLooper.idleMainLooper();

            View screen = activity.getWindow().getDecorView();
            // No real display sizes the window, so the decor view is measured at exactly 480×800
            // pixels. The bitmap below has the same size, so nothing is clipped.
            screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory, so the target directory must already
            // exist or the stream constructor throws.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved to target/screen.png; texts shown:");
            printTexts(screen);
        } finally {
            backend.stop();
        }
    }

    /**
     * Walks the tree depth first in child order. A view that is not VISIBLE (INVISIBLE or GONE) is
     * skipped along with its whole subtree.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Buttons and edit fields are TextViews too, so they are printed. An empty field
            // prints its hint in brackets, and a missing hint prints as "[null]".
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
            System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
