/*
 * Drives a CTMWatchFace through its engine under Robolectric, standing in for the watch host.
 * start fixes the clock, zone, battery broadcast and screen and makes the face visible; draw
 * renders one frame into a recording canvas; set writes a preference so the engine's listener
 * reacts; idle advances the paused main looper so posted ticks run. Each test then checks a
 * frame's hand angles, bitmap positions, circles and texts, or the face's mode, paints and stored
 * preferences. The order inside start matters: the sticky battery broadcast goes out before the
 * service exists, and visibility comes last, so the tick and the zone receiver start with a
 * laid-out face.
 */
package com.sollelin.chronostimemaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.CursorWindow;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.WindowInsets;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.DataMap;
import com.sollelin.chronostimemaster.config.CompanionConfigListenerService;
import com.sollelin.chronostimemaster.util.prefs.PreferenceWriter;
import com.watchface.core.WatchMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Native graphics mode makes the canvas draw real pixels, which the background test reads back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CTMWatchFaceTest {

    // Heights of the placeholder art at scale 1, by which a frame tells its bitmaps apart.
    private static final int HOUR = 100, MINUTE = 140, SECOND = 150, NEEDLE = 40, GAUGE = 80;
    /**
     * The ambient hands have their own heights, so a frame shows which set was drawn.
     */
    private static final int HOUR_AMBIENT = 92, MINUTE_AMBIENT = 128;

    CTMWatchFace face;
    BaseWatchFace.Engine engine;

    // A canvas that keeps the rotation and top of each bitmap drawn, by its height, and each text.
    static class Frame extends Canvas {
        /**
         * Kept so a test can read a drawn pixel.
         */
        final Bitmap pixels;
        /**
         * Keyed by bitmap height, so a later draw of the same height overwrites an earlier one.
         */
        final Map<Integer, float[]> bitmaps = new HashMap<>();
        final List<String> texts = new ArrayList<>();
        int circles;

        Frame(Bitmap pixels) {
            super(pixels);
            this.pixels = pixels;
        }

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            float[] m = new float[9];
            getMatrix().getValues(m);
            // For a rotation by θ the matrix holds cos θ at MSCALE_X and sin θ at MSKEW_Y, so
            // atan2 recovers θ. Adding 360 and taking the remainder maps -90 to 270, so angles
            // fall in 0 to 360.
            float angle = (float) Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X]));
            // The second entry is the bitmap's top on screen: the matrix's vertical translation
            // plus the top passed in.
            bitmaps.put(bitmap.getHeight(), new float[] {(angle + 360) % 360, m[Matrix.MTRANS_Y] + top});
            super.drawBitmap(bitmap, left, top, paint);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            super.drawText(text, x, y, paint);
        }

        @Override
        public void drawCircle(float cx, float cy, float radius, Paint paint) {
            // Only counted, never drawn, so circles leave the recorded pixels alone.
            circles++;
        }

        float angle(int height) {
            // Throws NullPointerException if no bitmap of that height was drawn.
            return bitmaps.get(height)[0];
        }
    }

    // Does the watch's part: clock at Saturday 2026-03-14 10:08:30.250 UTC, battery 75/100, and a
    // visible 320x320 face with the given insets.
    void start(WindowInsets insets) {
        // The zone is fixed before the clock so hours and day names do not depend on the machine
        // running the test.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        SystemClock.setCurrentTimeMillis(new GregorianCalendar(2026, Calendar.MARCH, 14, 10, 8, 30).getTimeInMillis() + 250);
        // Sticky, so a receiver registered later still gets the 75 of 100 level at once.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 75).putExtra(BatteryManager.EXTRA_SCALE, 100));
        face = Robolectric.setupService(CTMWatchFace.class);
        engine = face.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        // Insets come before the size, so layout happens on the size call.
        engine.onApplyWindowInsets(insets);
        engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 320, 320);
        // Made visible last: this registers the zone receiver, re-reads the time and posts the
        // first tick.
        engine.onVisibilityChanged(true);
    }

    void start() {
        start(new WindowInsets.Builder().setRound(true).build());
    }

    Frame draw() {
        Frame frame = new Frame(Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888));
        // A fresh frame per call, so each holds only what one draw recorded.
        engine.onDraw(frame, new Rect(0, 0, 320, 320));
        return frame;
    }

    void set(String key, Object value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(face).edit();
        PreferenceWriter.put(editor, key, value);
        // The tests rely on the engine's listener having run, and the face having applied the
        // setting, by the time commit returns.
        editor.commit();
    }

    static void idle(long millis) {
        // Advances the paused main looper's clock by the given time, running every post that falls
        // due, such as the tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void drawsTheHandsAtTheTimeAndTheCentreDot() {
        start();
        Frame frame = draw();
        // 10:08 gives (10 + 8/60) × 30 = 304° and 8:30 gives 51°; the stepping second hand shows
        // 30 s as 180° and ignores the 250 ms.
        assertEquals((10 + 8 / 60f) * 30, frame.angle(HOUR), 0.01);
        assertEquals((8 + 30 / 60f) * 6, frame.angle(MINUTE), 0.01);
        assertEquals(180, frame.angle(SECOND), 0.01);
        // Exactly one circle, the centre dot.
        assertEquals(1, frame.circles);
        assertEquals(List.of("14", "SAT"), frame.texts);
    }

    @Test
    public void ticksMoveTheHandsStepOrSweep() {
        start();
        idle(1000);
        // One second later the stepping hand is at 31 s, 186°, and the minute hand has crept to (8
        // + 31/60) × 6 = 51.1°.
        assertEquals(186, draw().angle(SECOND), 0.01);
        assertEquals((8 + 31 / 60f) * 6, draw().angle(MINUTE), 0.01);

        set("KEY_SECONDS_CONTINUOUS", true);
        idle(33);
        // With the sweeping setting the angle carries milliseconds, here 31.273 s, so it lies
        // between the 31 s and 32 s steps.
        assertEquals(31.273f * 6, draw().angle(SECOND), 0.01);
    }

    @Test
    public void aNewDateRemakesTheDayTexts() {
        start();
        // Moves the clock to the next morning; the short idle lets the face read it.
        SystemClock.setCurrentTimeMillis(new GregorianCalendar(2026, Calendar.MARCH, 15, 9, 0, 0).getTimeInMillis());
        idle(33);
        // Both the day number and the day name are made again for the new date.
        assertEquals(List.of("15", "SUN"), draw().texts);
    }

    @Test
    public void aTimeZoneBroadcastRezonesTheDayTexts() {
        start();
        // Half an hour before midnight UTC it is still the same day.
        SystemClock.setCurrentTimeMillis(new GregorianCalendar(2026, Calendar.MARCH, 14, 23, 30, 0).getTimeInMillis());
        idle(33);
        assertTrue(draw().texts.contains("SAT"));

        // In a zone nine hours ahead the same instant is already the next morning; the broadcast
        // reaches the engine's receiver, which reads the time in the new default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        // Runs the broadcast delivery queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("15", "SUN"), draw().texts);
    }

    @Test
    public void ambientReadsTheTimeOnlyOnTheHostsTick() {
        start();
        // Entering ambient removes the pending tick, so a whole minute of idling reads nothing.
        engine.onAmbientModeChanged(true);
        idle(60000);
        // Still 8:30, 51°, on the ambient minute art.
        assertEquals((8 + 30 / 60f) * 6, draw().angle(MINUTE_AMBIENT), 0.01);
        // Only the host's tick reads the time: 9:30 gives 57°.
        engine.onTimeTick();
        assertEquals((9 + 30 / 60f) * 6, draw().angle(MINUTE_AMBIENT), 0.01);
    }

    @Test
    public void modesFollowTheHostAndSwitchArtAndFiltering() {
        start();
        engine.onAmbientModeChanged(true);
        assertEquals(WatchMode.AMBIENT, face.getWatchMode());
        Frame ambient = draw();
        // Ambient drops the second hand and the centre dot and swaps in the ambient hour art.
        assertFalse(ambient.bitmaps.containsKey(SECOND));
        assertEquals(0, ambient.circles);
        assertTrue(ambient.bitmaps.containsKey(HOUR_AMBIENT));

        // The same Bundle is reused, so each step adds or changes one flag on top of the earlier
        // ones.
        Bundle properties = new Bundle();
        properties.putBoolean(BaseWatchFace.Engine.PROPERTY_BURN_IN_PROTECTION, true);
        engine.onPropertiesChanged(properties);
        assertEquals(WatchMode.BURN_IN, face.getWatchMode());
        properties.putBoolean(BaseWatchFace.Engine.PROPERTY_LOW_BIT_AMBIENT, true);
        engine.onPropertiesChanged(properties);
        assertEquals(WatchMode.LOW_BIT_BURN_IN, face.getWatchMode());
        // In a low-bit mode the face turns bitmap filtering off, and it turns it back on once
        // interactive again.
        assertFalse(face.secondHandPaint.isFilterBitmap());
        properties.putBoolean(BaseWatchFace.Engine.PROPERTY_BURN_IN_PROTECTION, false);
        engine.onPropertiesChanged(properties);
        assertEquals(WatchMode.LOW_BIT, face.getWatchMode());

        // Leaving ambient yields INTERACTIVE whatever the flags are.
        engine.onAmbientModeChanged(false);
        assertEquals(WatchMode.INTERACTIVE, face.getWatchMode());
        assertTrue(face.secondHandPaint.isFilterBitmap());
    }

    @Test
    public void eachScreenShapeHasItsBackgroundAndAnInsetRaisesTheGauge() {
        // Two faces are started, one round with a 30 px bottom inset and one square with none; the
        // second start replaces face and engine.
        start(new WindowInsets.Builder().setRound(true).setSystemWindowInsets(Insets.of(0, 0, 0, 30)).build());
        Frame inset = draw();
        start(new WindowInsets.Builder().build());
        Frame square = draw();

        // One background pixel is compared with the same point of each decoded drawable.
        assertEquals(pixel(R.drawable.bg_round_360_i), inset.pixels.getPixel(20, 200));
        assertEquals(pixel(R.drawable.bg_square_i), square.pixels.getPixel(20, 200));
        // The gauge sits 4 px higher with the inset than on the square screen.
        assertEquals(4, square.bitmaps.get(GAUGE)[1] - inset.bitmaps.get(GAUGE)[1], 0.01);
    }

    int pixel(int drawable) {
        // Decodes the drawable with the latest face's resources and reads the same point the test
        // reads from the frame.
        return BitmapFactory.decodeResource(face.getResources(), drawable).getPixel(20, 200);
    }

    @Test
    public void batteryGaugeShowsTheLevel() {
        start();
        // At 75 of 100 the needle art is turned to 75°.
        assertEquals(75, draw().angle(NEEDLE), 0.01);

        set("KEY_DIGITAL_BATTERY", true);
        // The digital battery setting adds the level as text.
        assertTrue(draw().texts.contains("75%"));

        set("KEY_HIDE_INTERACTIVE_BATTERY", true);
        // Each hide flag covers only its own mode, so the interactive one is turned off again
        // before the ambient one is tried in ambient.
        assertFalse(draw().texts.contains("75%"));
        set("KEY_HIDE_INTERACTIVE_BATTERY", false);
        set("KEY_HIDE_AMBIENT_BATTERY", true);
        engine.onAmbientModeChanged(true);
        assertFalse(draw().texts.contains("75%"));
    }

    @Test
    public void settingsChangeTheRunningFace() {
        start();
        set("KEY_ACCENT_COLOR", 0xff00ff00);
        // PorterDuffColorFilter compares by colour and mode, so a fresh filter equals the one the
        // face set.
        assertEquals(new PorterDuffColorFilter(0xff00ff00, PorterDuff.Mode.MULTIPLY), face.secondHandPaint.getColorFilter());

        set("KEY_HIDE_AMBIENT_DATE", true);
        set("KEY_HIDE_AMBIENT_DAY", true);
        set("KEY_HAND_TYPE", 0);
        // Hiding the ambient date and day leaves the interactive texts, and setting hand type 0
        // changes no text.
        assertEquals(List.of("14", "SAT"), draw().texts);
        engine.onAmbientModeChanged(true);
        // In ambient both texts are gone.
        assertEquals(List.of(), draw().texts);
    }

    @Test
    public void theStyleIsHandedOverAgainAfterASetting() {
        start();
        // Compares two entries of the style bundle before and after the setting; the change shows
        // the engine handed over a new style.
        assertEquals(0, engine.getStyle().toBundle().getInt("c(int)"));
        set("KEY_HIDE_AMBIENT_PEEK_CARD", true);
        assertEquals(1, engine.getStyle().toBundle().getInt("c(int)"));
        assertTrue(engine.getStyle().toBundle().getBoolean("b(boolean)"));
    }

    @Test
    public void theEnginesEndStopsTheTicking() {
        start();
        // Milliseconds of the last reading before the end.
        long before = face.getTime().toMillis(false);
        // The engine removes its pending tick and, being visible, unregisters its receiver, so
        // five seconds of idling then read nothing.
        engine.onDestroy();
        face.onDestroy();
        idle(5000);
        assertEquals(before, face.getTime().toMillis(false));
    }

    static DataEvent changed(String path, DataMap prefs) {
        DataMap map = new DataMap();
        map.putDataMap("prefs", prefs);
        byte[] data = map.toByteArray();
        // Only the URI and the data matter; the other methods return fixed values.
        DataItem item = new DataItem() {
            public Uri getUri() { return Uri.parse("wear://node" + path); }
            public byte[] getData() { return data; }
            public DataItem setData(byte[] bytes) { return this; }
            public Map<String, DataItemAsset> getAssets() { return new HashMap<>(); }
            public DataItem freeze() { return this; }
            public boolean isDataValid() { return true; }
        };
        return new DataEvent() {
            public DataItem getDataItem() { return item; }
            public int getType() { return TYPE_CHANGED; }
            public DataEvent freeze() { return this; }
            public boolean isDataValid() { return true; }
        };
    }

    @Test
    public void companionSettingsReachTheRunningFace() {
        start();
        DataMap prefs = new DataMap();
        prefs.putBoolean("KEY_DIGITAL_BATTERY", true);
        prefs.putInt("KEY_ACCENT_COLOR", 0xff00ff00);
        DataMap other = new DataMap();
        other.putBoolean("KEY_HIDE_INTERACTIVE_BATTERY", true);
        // One event on the companion path and one on another path; only the first is expected to
        // be applied.
        List<DataEvent> events = List.of(changed("/config_update/companion", prefs), changed("/config_update/other", other));
        // A DataEventBuffer over an empty DataHolder, with iteration and count served from the
        // list instead.
        DataEventBuffer buffer = new DataEventBuffer(new DataHolder(new String[0], new CursorWindow[0], 0, null)) {
            @Override
            public Iterator<DataEvent> iterator() {
                return events.iterator();
            }

            @Override
            public int getCount() {
                return events.size();
            }
        };
        // Runs the listener service directly with the buffer, then releases the buffer.
        Robolectric.setupService(CompanionConfigListenerService.class).onDataChanged(buffer);
        buffer.release();

        SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(face);
        // The companion's colour is stored and the other path's key is not; the battery text shows
        // because of the companion's digital battery flag.
        assertEquals(0xff00ff00, stored.getInt("KEY_ACCENT_COLOR", 0));
        assertFalse(stored.contains("KEY_HIDE_INTERACTIVE_BATTERY"));
        assertTrue(draw().texts.contains("75%"));
    }
}
