/*
 * Runs a canvas watch face on top of the host service. The inner Engine takes the host's callbacks
 * for surface, insets, visibility, ambient state, screen properties, time ticks and preference
 * changes. It stores them in the outer instance's fields and turns them into the abstract hooks a
 * concrete face implements. Every reading goes through readTime, which shifts the current reading
 * into lastTime and reports both to onDataChanged. A main-looper Runnable repeats that read while
 * the face is visible and interactive; otherwise only the host's onTimeTick does it. Layout waits
 * until both the size and the insets have arrived, in either order.
 */
package com.sollelin.chronostimemaster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import com.watchface.core.WatchMode;
import com.watchface.core.WatchShape;
import com.watchface.core.WatchTime;

import java.util.TimeZone;

// Joins the watch's system to the face: it keeps the screen size, the mode and the time, and calls
// the face's hooks when they change.
public abstract class BaseWatchFace extends CanvasWatchFaceService {

    /**
     * Zero until the host reports a surface; applySurface treats zero as not yet known.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Starts as INTERACTIVE, so onModeChanged fires only when the host reports a different mode,
     * never for the initial interactive state.
     */
    private WatchMode watchMode = WatchMode.INTERACTIVE;
    /**
     * The same two objects are reused for every reading, so the ones handed to onDataChanged are
     * overwritten by the next read and must not be kept as snapshots.
     */
    private final WatchTime time = new WatchTime();
    private final WatchTime lastTime = new WatchTime();

    protected abstract void onDraw(Canvas canvas);

    protected abstract void onDataChanged(WatchTime oldTime, WatchTime newTime);

    public abstract void onModeChanged(WatchMode watchMode);

    protected abstract void onSurfaceChanged(WatchShape shape, Rect screenBounds, WindowInsets windowInsets);

    protected abstract WatchFaceStyle getWatchFaceStyle();

    protected abstract long getUpdateInterval();

    protected abstract void onPreferenceChanged(SharedPreferences preferences, String key);

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public WatchMode getWatchMode() {
        return watchMode;
    }

    /**
     * Returns the live reading, not a copy; it changes on every read.
     */
    public WatchTime getTime() {
        return time;
    }

    // Keeps the last reading, reads the time in the given zone and tells the face.
    private void readTime(String timezone) {
        lastTime.set(time);
        // The zone is assigned before setToNow so the fields are computed in it; callers pass
        // time.timezone to keep the current zone.
        time.timezone = timezone;
        time.setToNow();
        onDataChanged(lastTime, time);
    }

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    public class Engine extends CanvasWatchFaceService.Engine
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Bound to the main looper, so the tick runs on the main thread.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Each run reads, redraws and reschedules itself through updateTimer, which makes the
         * repeating loop; it stops once updateTimer finds the face hidden or not interactive.
         */
        private final Runnable tick = new Runnable() {
            @Override
            public void run() {
                readTime(time.timezone);
                invalidate();
                updateTimer();
            }
        };
        private final BroadcastReceiver timeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Adopts the new system default zone; later ticks keep it because they pass
                // time.timezone back in.
                readTime(TimeZone.getDefault().getID());
                invalidate();
            }
        };
        private WindowInsets windowInsets;
        /**
         * The time-zone receiver is registered exactly while this is true.
         */
        private boolean visible;
        private boolean ambient;
        private boolean lowBitAmbient;
        private boolean burnInProtection;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            setWatchFaceStyle(getWatchFaceStyle());
            PreferenceManager.getDefaultSharedPreferences(BaseWatchFace.this).registerOnSharedPreferenceChangeListener(this);
            // An initial read, so time holds real values before the first draw or tick.
            readTime(time.timezone);
        }

        @Override
        public void onDestroy() {
            handler.removeCallbacks(tick);
            // The receiver is registered only while visible, and unregistering one that is not
            // registered throws IllegalArgumentException.
            if (visible) {
                unregisterReceiver(timeZoneReceiver);
            }
            PreferenceManager.getDefaultSharedPreferences(BaseWatchFace.this).unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroy();
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            screenWidth = width;
            screenHeight = height;
            applySurface();
        }

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);
            windowInsets = insets;
            applySurface();
        }

        // The face is laid out once both the size and the insets are known.
        private void applySurface() {
            // Example: the tests give insets first and a 320x320 size second, so the first call
            // returns here and the second lays the face out.
            if (windowInsets == null || screenWidth == 0 || screenHeight == 0) {
                return;
            }
            WatchShape shape = windowInsets.isRound() ? WatchShape.ROUND : WatchShape.SQUARE;
            BaseWatchFace.this.onSurfaceChanged(shape, new Rect(0, 0, screenWidth, screenHeight), windowInsets);
            invalidate();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            // Repeated reports of the same visibility are ignored, so the receiver is never
            // registered or unregistered twice.
            if (visible == this.visible) {
                return;
            }
            this.visible = visible;
            if (visible) {
                registerReceiver(timeZoneReceiver, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));
                // Re-reads in the default zone, because a zone change while hidden was not
                // received.
                readTime(TimeZone.getDefault().getID());
                invalidate();
            } else {
                unregisterReceiver(timeZoneReceiver);
            }
            // Starts the tick when shown in interactive mode and stops it when hidden.
            updateTimer();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            ambient = inAmbientMode;
            updateWatchMode();
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            // A missing key counts as false.
            lowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
            burnInProtection = properties.getBoolean(PROPERTY_BURN_IN_PROTECTION, false);
            updateWatchMode();
        }

        private void updateWatchMode() {
            WatchMode mode;
            // Ambient state decides first and the two screen properties only refine ambient modes:
            // ambient with both flags gives LOW_BIT_BURN_IN, while not ambient gives INTERACTIVE
            // whatever the flags say.
            if (!ambient) {
                mode = WatchMode.INTERACTIVE;
            } else if (lowBitAmbient && burnInProtection) {
                mode = WatchMode.LOW_BIT_BURN_IN;
            } else if (lowBitAmbient) {
                mode = WatchMode.LOW_BIT;
            } else if (burnInProtection) {
                mode = WatchMode.BURN_IN;
            } else {
                mode = WatchMode.AMBIENT;
            }
            if (mode != watchMode) {
                watchMode = mode;
                onModeChanged(mode);
                invalidate();
            }
            // Runs even when the mode is unchanged, so the timer always matches the current
            // visibility and mode.
            updateTimer();
        }

        // The time is read every update interval only while the face is visible and interactive.
        private void updateTimer() {
            // Removing first keeps at most one tick pending; getUpdateInterval is asked on every
            // post, so the face may change its interval between ticks.
            handler.removeCallbacks(tick);
            if (visible && watchMode == WatchMode.INTERACTIVE) {
                handler.postDelayed(tick, getUpdateInterval());
            }
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            // Outside interactive mode this is the only time source, since updateTimer posts
            // nothing then.
            readTime(time.timezone);
            invalidate();
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            // The bounds are ignored; the face draws from the stored width and height.
            BaseWatchFace.this.onDraw(canvas);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            // The face applies the change before the style is asked for again, so the new style
            // reflects the new setting.
            onPreferenceChanged(preferences, key);
            setWatchFaceStyle(getWatchFaceStyle());
            invalidate();
        }
    }
}
