/*
 * Starts CTMWatchFace the way the tests do and renders two frames to PNG files for a person to
 * look at, with no assertions. It keeps the tests' startup order: the sticky battery broadcast
 * first, then create, insets, size and visibility.
 */
package com.sollelin.chronostimemaster;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

// The start: does the watch's part for CTMWatchFace and writes one interactive and one ambient frame.
// Run with: mvn -q test -Dtest=WatchFaceExample
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchFaceExample {

    @Test
    public void drawFrames() throws Exception {
        // Sets the clock the face reads from System.currentTimeMillis, before the face first reads
        // it.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));

        CTMWatchFace face = Robolectric.setupService(CTMWatchFace.class);
        BaseWatchFace.Engine engine = face.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(true).build());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 320, 320);
        engine.onVisibilityChanged(true);
        // getTime is the face's first reading, formatted in its zone.
        System.out.println("Watch face started at " + face.getTime().format("%Y-%m-%d %H:%M:%S")
                + ", battery 80%, round 320x320 screen");

        draw(engine, "target/watchface-interactive.png");
        // The second frame uses the ambient art, since the mode switches before drawing.
        engine.onAmbientModeChanged(true);
        draw(engine, "target/watchface-ambient.png");
        // Ends the engine, which removes its pending tick and unregisters its zone receiver.
        engine.onDestroy();
    }

    private static void draw(BaseWatchFace.Engine engine, String path) throws Exception {
        Bitmap frame = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        engine.onDraw(new Canvas(frame), new Rect(0, 0, 320, 320));
        // Writes into Maven's target directory, which exists by the time tests run;
        // try-with-resources closes the stream.
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value 100 is ignored.
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Drew a frame to " + path);
    }
}
