/*
 * Draws an analog watch face from scaled bitmaps: a dial background, a top marker, hour, minute
 * and second hands, a battery gauge shown either as a needle dial or as digital text, and
 * day-of-month and weekday labels. onSurfaceChanged loads the bitmaps scaled to the screen's
 * shorter side over 320 and computes their offsets. onDataChanged recomputes hand angles on each
 * call and refreshes the date text and battery level only when the date or minute changes. onDraw
 * then paints from those cached fields. Mode and preference changes go through updateRenderMode,
 * which points the current background, marker and digital-battery fields at the ambient or
 * interactive bitmaps and toggles filtering and antialiasing.
 */
package com.sollelin.chronostimemaster;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.support.wearable.watchface.WatchFaceStyle;
import android.view.WindowInsets;

import com.sollelin.chronostimemaster.config.Defaults;
import com.sollelin.chronostimemaster.config.HandType;
import com.watchface.core.WatchMode;
import com.watchface.core.WatchShape;
import com.watchface.core.WatchTime;
import com.watchface.core.util.HandAngles;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The BaseWatchFace callbacks (onCreate, onSurfaceChanged, onDataChanged, onModeChanged,
 * onPreferenceChanged) fill the fields below, and onDraw only reads them.
 */
public class CTMWatchFace extends BaseWatchFace {

    // Background bitmaps
    private Bitmap currentBackground;
    /**
     * Both variants are loaded together, and the mode methods copy one of them into
     * currentBackground, which is what onDraw draws.
     */
    private Bitmap backgroundAmbient;
    private Bitmap backgroundInteractive;

    // Battery bitmaps
    private Bitmap batteryBgAmbient;
    private Bitmap batteryBgInteractive;
    private Bitmap batteryNeedleAmbient;
    private Bitmap batteryNeedleInteractiveBitmap;

    /**
     * batteryDigital only aliases one of the two bitmaps that follow, set by the mode methods,
     * which is why onDestroy nulls it instead of recycling it.
     */
    private Bitmap batteryDigital;
    private Bitmap batteryDigitalAmbient;
    private Bitmap batteryDigitalInteractive;

    private Bitmap hourHandAmbient;
    private Bitmap hourHandInteractive;

    private Bitmap minuteHandAmbient;
    private Bitmap minuteHandInteractive;

    private Bitmap secondHand;

    // Twelve marker bitmaps
    private Bitmap twelveMarker;
    private Bitmap twelveMarkerAmbient;
    private Bitmap twelveMarkerInteractive;

    /**
     * Angles are in degrees and go straight to Canvas.rotate. The hand angles are recomputed on
     * every data update, batteryAngle only when the battery level is read.
     */
    private float hourAngle;
    private float minuteAngle;
    private float secondAngle;
    private float batteryAngle;
    /**
     * Hand offsets are applied after rotating about the centre: X is minus half the bitmap width
     * so the hand is centred horizontally, and Y is minus a scaled distance so the pivot lies that
     * far below the bitmap's top edge.
     */
    private float hourHandX;
    private float hourHandY;
    private float hourHandInteractiveX;
    private float hourHandInteractiveY;
    private float minuteHandX;
    private float minuteHandY;
    private float minuteHandInteractiveX;
    private float minuteHandInteractiveY;
    private float secondHandX;
    private float secondHandY;
    private float batteryNeedleX;
    private float batteryNeedleY;
    private float batteryNeedleInteractiveX;
    private float batteryNeedleInteractiveY;

    /**
     * batteryY is the screen y of the analog gauge centre. The half sizes come from the ambient
     * background but also centre the interactive one, so the two bitmaps must have the same size.
     */
    private float batteryY;
    private float batteryBgHalfWidth;
    private float batteryBgHalfHeight;

    private float batteryDigitalY;
    private float batteryDigitalHalfWidth;
    private float batteryDigitalHalfHeight;

    /**
     * Cached results of updateDateText, so onDraw formats no text per frame.
     */
    private String dayOfMonthText;
    private String dayNameText;

    /**
     * Created in onCreate and given a new time zone in onDataChanged, so updateDateText must not
     * run before onCreate.
     */
    private SimpleDateFormat dayOfMonthFormat;
    private SimpleDateFormat dayNameFormat;

    private final Paint backgroundPaint = new Paint();
    private final Paint hourHandPaint = new Paint();
    private final Paint minuteHandPaint = new Paint();
    final Paint secondHandPaint = new Paint();
    final Paint batteryNeedlePaint = new Paint();
    private final Paint batteryPaint = new Paint();
    private final Paint batteryTextPaint = new Paint();
    final Paint twelveMarkerPaint = new Paint();

    private final Paint dayOfMonthPaint = new Paint();
    private final Paint dayNamePaint = new Paint();

    private float dayOfMonthX;
    private float dayOfMonthY;
    private float dayNameX;
    private float dayNameY;
    /**
     * batteryTextX and batteryTextY centre the text on the digital gauge origin, and
     * batteryTextOffsetY moves it one scaled pixel down.
     */
    private String batteryText;
    private float batteryTextX;
    private float batteryTextY;
    private float batteryTextOffsetY;

    private final Paint centerPaint = new Paint();

    /**
     * A single Date reused by updateDateText instead of allocating a new one on each date change.
     */
    private final Date now = new Date();

    /**
     * Holds the preference values: applyPreferences fills all of them in onCreate, and
     * onPreferenceChanged updates one key at a time.
     */
    private final WatchFaceSettings settings = new WatchFaceSettings(this);

    /**
     * center is the screen midpoint set in onSurfaceChanged, and datePosition is the day-number
     * anchor in scaled 320-unit coordinates.
     */
    private PointF center = new PointF(0f, 0f);
    private PointF datePosition = new PointF(0f, 0f);

    /**
     * Multiplies each side by scale and truncates to int, so a 40x200 bitmap at scale 1.25 becomes
     * 50x250, with filtering on. The resource must be a BitmapDrawable or the cast throws.
     */
    private Bitmap loadScaledBitmap(Resources resources, int resId, float scale) {
        Bitmap src = ((BitmapDrawable) resources.getDrawable(resId)).getBitmap();
        int w = (int)(src.getWidth() * scale);
        int h = (int)(src.getHeight() * scale);
        return Bitmap.createScaledBitmap(src, w, h, true);
    }

    /**
     * Picks one ambient/interactive pair by shape: square screens get one pair, and round screens
     * get one pair when there is a bottom system inset and another when there is none.
     */
    private void loadBackgroundBitmaps(boolean bIsRound, boolean bHasSysUiBar, float scale) {

        final Resources r = getResources();

        if (bIsRound) {

            if (bHasSysUiBar) {
                backgroundAmbient = loadScaledBitmap(r, R.drawable.bg_round_360_a, scale);
                backgroundInteractive = loadScaledBitmap(r, R.drawable.bg_round_360_i, scale);
            } else {
                backgroundAmbient = loadScaledBitmap(r, R.drawable.bg_round_a, scale);
                backgroundInteractive = loadScaledBitmap(r, R.drawable.bg_round_i, scale);
            }

        } else {
            backgroundAmbient = loadScaledBitmap(r, R.drawable.bg_square_a, scale);
            backgroundInteractive = loadScaledBitmap(r, R.drawable.bg_square_i, scale);
        }
    }

    private void loadTwelveMarkerBitmaps(float fScale) {
        final Resources res = getResources();

        twelveMarkerAmbient = loadScaledBitmap(res, R.drawable.n12_a, fScale);

        twelveMarkerInteractive = loadScaledBitmap(res, R.drawable.n12_i, fScale);
    }

    /**
     * At scale 1.25 (a 400-pixel screen) the ambient hour pivot lies 96.25 pixels below the bitmap
     * top and the interactive one 107.5, from base distances of 77 and 86.
     */
    private void loadHourHandBitmaps(float fScale) {
        final Resources res = getResources();

        hourHandAmbient = loadScaledBitmap(res, R.drawable.hand_free1_a_hour, fScale);
        hourHandInteractive= loadScaledBitmap(res, R.drawable.hand_free1_i_hour, fScale);

        // getWidth() / 2 is integer division done before the negation, so an odd width drops half
        // a pixel.
        hourHandX = -hourHandAmbient.getWidth() / 2;
        hourHandY = -fScale * 77;

        hourHandInteractiveX = -hourHandInteractive.getWidth() / 2;
        hourHandInteractiveY = -fScale * 86;
    }

    /**
     * Same layout as the hour hand, with pivots 113 and 126 base units below the top of the
     * ambient and interactive minute bitmaps.
     */
    private void loadMinuteHandBitmaps(float fScale) {
        final Resources res = getResources();

        minuteHandAmbient = loadScaledBitmap(res, R.drawable.hand_free1_a_minute, fScale);
        minuteHandInteractive= loadScaledBitmap(res, R.drawable.hand_free1_i_minute, fScale);

        minuteHandX = -minuteHandAmbient.getWidth() / 2;
        minuteHandY = -fScale * 113;

        minuteHandInteractiveX = -minuteHandInteractive.getWidth() / 2;
        minuteHandInteractiveY = -fScale * 126;
    }

    /**
     * A single bitmap serves the second hand, since onDraw draws it only in interactive mode. Its
     * pivot lies 122 base units below its top.
     */
    private void loadSecondHandBitmap(float fScale) {
        final Resources res = getResources();

        secondHand= loadScaledBitmap(res, R.drawable.hand_free1_i_second, fScale);

        secondHandX =  -secondHand.getWidth() / 2;
        secondHandY =  -122 * fScale;
    }

    // Reloads the hand bitmaps from the given drawables at the current screen scale
    final void loadHandBitmaps(int hourInteractiveResId, int minuteInteractiveResId, int secondResId,
                               int hourAmbientResId, int minuteAmbientResId) {
        // Uses the same scale formula as onSurfaceChanged so swapped hands match the rest of the
        // face. Only the bitmaps are replaced here, and the offsets set by the per-hand load
        // methods are kept.
        final float scale = Math.min(getScreenWidth(), getScreenHeight()) / 320.f;
        final Resources res = getResources();

        hourHandInteractive = loadScaledBitmap(res, hourInteractiveResId, scale);
        minuteHandInteractive = loadScaledBitmap(res, minuteInteractiveResId, scale);
        secondHand = loadScaledBitmap(res, secondResId, scale);
        hourHandAmbient = loadScaledBitmap(res, hourAmbientResId, scale);
        minuteHandAmbient = loadScaledBitmap(res, minuteAmbientResId, scale);
    }

    /**
     * Loads the analog gauge (background and needle) and the digital gauge background, then places
     * both. The needle pivot is 31 base units below its top in either variant.
     */
    private void loadBatteryBitmaps(int nSystemBarHeight, float scale) {
        final Resources res = getResources();

        batteryBgAmbient = loadScaledBitmap(res, R.drawable.batt_bg_a, scale);
        batteryBgInteractive = loadScaledBitmap(res, R.drawable.batt_bg_i, scale);

        batteryNeedleAmbient = loadScaledBitmap(res, R.drawable.batt_needle_a, scale);
        batteryNeedleInteractiveBitmap = loadScaledBitmap(res, R.drawable.batt_needle_i, scale);

        batteryNeedleX = -batteryNeedleAmbient.getWidth() / 2;
        batteryNeedleY = -scale * 31;

        batteryNeedleInteractiveX = -batteryNeedleInteractiveBitmap.getWidth() / 2;
        batteryNeedleInteractiveY = -scale * 31;

        // A nonzero bottom inset raises the gauge centre by 4 base units: on a 320-pixel-high
        // screen at scale 1 it sits at y 234 without an inset and at 230 with one.
        if (nSystemBarHeight == 0) {
            batteryY = getScreenHeight() - scale * 86;
        } else {
            batteryY = getScreenHeight() - scale * 90;
        }

        batteryBgHalfWidth = batteryBgAmbient.getWidth() / 2;
        batteryBgHalfHeight = batteryBgAmbient.getHeight() / 2;

        batteryDigitalAmbient = loadScaledBitmap(res, R.drawable.batt_digital_bg_a, scale);

        batteryDigitalInteractive = loadScaledBitmap(res, R.drawable.batt_digital_bg_i, scale);

        // The digital gauge sits a fixed 240 base units from the top whatever the insets, and its
        // half sizes again come from the ambient bitmap.
        batteryDigitalY = 240 * scale;
        batteryDigitalHalfWidth = batteryDigitalAmbient.getWidth() / 2;
        batteryDigitalHalfHeight = batteryDigitalAmbient.getHeight() / 2;

        batteryTextOffsetY = 1 * scale;
    }

    /**
     * Hour and minute angles come from HandAngles, and the settings flag picks either a continuous
     * second angle or one that steps each whole second.
     */
    private void updateHandAngles(WatchTime time) {
        hourAngle = HandAngles.hourAngle(time);
        minuteAngle = HandAngles.minuteAngle(time);

        if (settings.isSecondsContinuous()) {
            secondAngle = HandAngles.continuousSecondAngle(time);
        } else {
            secondAngle = HandAngles.secondAngle(time.second);
        }
    }

    /**
     * registerReceiver with a null receiver returns the last sticky battery intent without
     * registering anything. The angle and the text are both derived from level divided by scale.
     */
    private void updateBatteryLevel() {
        Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        float fBatteryLevel = (float) level / scale;

        // Maps the 0..1 fraction onto a 300-degree sweep centred on upright: 0 gives -150, 0.5
        // gives 0 and 1 gives 150.
        batteryAngle = 300.f * fBatteryLevel - 150.0f;

        // The percentage is truncated to an int: level 3 with scale 4 gives 0.75, then 75.0, and
        // the text 75%.
        batteryText = String.format("%d%%", (int)(fBatteryLevel * 100));

        // These offsets centre the text on the origin (x is minus half the bounds width, y is half
        // the bounds height) and are used relative to the canvas that drawBatteryDigital has
        // translated.
        Rect rect = new Rect();
        batteryTextPaint.getTextBounds(batteryText, 0, batteryText.length(), rect);
        batteryTextX = -(rect.right - rect.left) / 2;
        batteryTextY = (rect.bottom - rect.top) / 2;
    }

    /**
     * Centres the day number on datePosition. The weekday is centred vertically on the screen
     * middle, while its x stays at the fixed dayNameX.
     */
    private void updateDateText(WatchTime time) {
        now.setTime(time.toMillis(false));

        dayOfMonthText = dayOfMonthFormat.format(now);

        // The weekday is upper-cased before it is measured, so the bounds match the text that gets
        // drawn.
        dayNameText = dayNameFormat.format(now).toUpperCase();

        Rect rect = new Rect();
        dayOfMonthPaint.getTextBounds(dayOfMonthText, 0, dayOfMonthText.length(), rect);
        // Halves are integer-divided: bounds 28 wide and 17 high at datePosition (257,160) give x
        // 243 and y 168.
        dayOfMonthX = datePosition.x - (rect.right - rect.left) / 2;
        dayOfMonthY = datePosition.y + (rect.bottom - rect.top) / 2;

        dayNamePaint.getTextBounds(dayNameText, 0, dayNameText.length(), rect);
        dayNameY = center.y + (rect.bottom - rect.top) / 2;
    }

    /**
     * Paints back to front so later layers cover earlier ones: background, marker, date, weekday,
     * one battery style, hour hand, minute hand, and in interactive mode the second hand and a
     * centre dot.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // The background is centred on the screen midpoint, so a bitmap larger than the screen is
        // cropped evenly on each side.
        float fHalfWidth = currentBackground.getWidth() / 2;
        float fHalfHeight = currentBackground.getHeight() / 2;

        canvas.save();
        canvas.translate(center.x, center.y);
        canvas.drawBitmap(currentBackground, -fHalfWidth, -fHalfHeight, backgroundPaint);
        canvas.restore();

        drawTwelveMarker(canvas);

        drawDayOfMonth(canvas);

        drawDayName(canvas);

        if (settings.isDigitalBattery()) {
            drawBatteryDigital(canvas);
        } else {
            drawBatteryAnalog(canvas);
        }

        drawHourHand(canvas);

        drawMinuteHand(canvas);

        if (getWatchMode() == WatchMode.INTERACTIVE) {
            drawSecondHand(canvas);
        }

        // A centre dot of radius 3 unscaled pixels, drawn last so it lies over the hand pivots.
        if (getWatchMode() == WatchMode.INTERACTIVE)
        {
            canvas.save();
            canvas.translate(center.x, center.y);
            canvas.drawCircle(0, 0, 3, centerPaint);
            canvas.restore();
        }
    }

    /**
     * In ambient modes the weekday is skipped only when its hide setting is on, and interactive
     * mode always draws it.
     */
    private void drawDayName(Canvas canvas) {
        if ((getWatchMode() != WatchMode.INTERACTIVE) && settings.isHideAmbientDay()) {
            return;
        }

        canvas.drawText(dayNameText, dayNameX, dayNameY, dayNamePaint);
    }

    /**
     * Same rule as drawDayName, with the hide-ambient-date setting.
     */
    private void drawDayOfMonth(Canvas canvas) {
        if ((getWatchMode() != WatchMode.INTERACTIVE) && settings.isHideAmbientDate()) {
            return;
        }

        canvas.drawText(dayOfMonthText, dayOfMonthX, dayOfMonthY, dayOfMonthPaint);
    }

    /**
     * Translates to the centre, rotates by hourAngle, then shifts by the current mode's offsets so
     * the bitmap's pivot lands on the centre. save and restore keep this transform out of later
     * draws.
     */
    private void drawHourHand(Canvas canvas) {
        canvas.save();
        canvas.translate(center.x, center.y);
        canvas.rotate(hourAngle);

        if (getWatchMode() == WatchMode.INTERACTIVE) {
            canvas.translate(hourHandInteractiveX, hourHandInteractiveY);
            canvas.drawBitmap(hourHandInteractive, 0, 0, hourHandPaint);
        } else {
            canvas.translate(hourHandX, hourHandY);
            canvas.drawBitmap(hourHandAmbient, 0, 0, hourHandPaint);
        }
        canvas.restore();
    }

    /**
     * Same transform sequence as drawHourHand, with the minute angle, offsets and bitmaps.
     */
    private void drawMinuteHand(Canvas canvas) {
        canvas.save();
        canvas.translate(center.x, center.y);
        canvas.rotate(minuteAngle);

        if (getWatchMode() == WatchMode.INTERACTIVE) {
            canvas.translate(minuteHandInteractiveX, minuteHandInteractiveY);
            canvas.drawBitmap(minuteHandInteractive, 0, 0, minuteHandPaint);
        } else {
            canvas.translate(minuteHandX, minuteHandY);
            canvas.drawBitmap(minuteHandAmbient, 0, 0, minuteHandPaint);
        }
        canvas.restore();
    }

    /**
     * onDraw calls this only in interactive mode, so it needs no ambient branch.
     */
    private void drawSecondHand(Canvas canvas) {
        canvas.save();
        canvas.translate(center.x, center.y);
        canvas.rotate(secondAngle);
        canvas.translate(secondHandX, secondHandY);
        canvas.drawBitmap(secondHand, 0, 0, secondHandPaint);
        canvas.restore();
    }

    /**
     * Returns early when the current mode's hide setting is on. Otherwise the two branches differ
     * only in which bitmaps and needle offsets they use.
     */
    private void drawBatteryAnalog(Canvas canvas) {
        if ((getWatchMode() != WatchMode.INTERACTIVE) && settings.isHideAmbientBattery()) {
            return;
        }

        if ((getWatchMode() == WatchMode.INTERACTIVE) && settings.isHideInteractiveBattery()) {
            return;
        }

        // Battery
        canvas.save();
        // Puts the origin at the gauge centre, on the screen's vertical midline.
        canvas.translate(center.x, batteryY);

        if (getWatchMode() == WatchMode.INTERACTIVE) {
            // draw the battery background centred on the battery position
            canvas.translate(-batteryBgHalfWidth, -batteryBgHalfHeight);

            canvas.drawBitmap(batteryBgInteractive, 0, 0, batteryPaint);

            // move back to the centre and rotate the needle around it
            canvas.translate(batteryBgHalfWidth, batteryBgHalfHeight);

            canvas.rotate(batteryAngle);
            canvas.translate(batteryNeedleInteractiveX, batteryNeedleInteractiveY);
            canvas.drawBitmap(batteryNeedleInteractiveBitmap, 0, 0, batteryNeedlePaint);
        } else {
            // draw the battery background centred on the battery position
            canvas.translate(-batteryBgHalfWidth, -batteryBgHalfHeight);

            canvas.drawBitmap(batteryBgAmbient, 0, 0, batteryPaint);

            // move back to the centre and rotate the needle around it
            canvas.translate(batteryBgHalfWidth, batteryBgHalfHeight);

            canvas.rotate(batteryAngle);
            canvas.translate(batteryNeedleX, batteryNeedleY);
            canvas.drawBitmap(batteryNeedleAmbient, 0, 0, batteryNeedlePaint);
        }
        canvas.restore();

    }

    /**
     * Follows the same hide rules as the analog gauge. The bitmap and the text are both centred on
     * (center.x, batteryDigitalY), and batteryText is whatever updateBatteryLevel last produced.
     */
    private void drawBatteryDigital(Canvas canvas) {
        if ((getWatchMode() != WatchMode.INTERACTIVE) && settings.isHideAmbientBattery()) {
            return;
        }

        if ((getWatchMode() == WatchMode.INTERACTIVE) && settings.isHideInteractiveBattery()) {
            return;
        }

        canvas.save();
        canvas.translate(center.x, batteryDigitalY);
        canvas.drawBitmap(batteryDigital, -batteryDigitalHalfWidth, -batteryDigitalHalfHeight, batteryPaint);

        canvas.drawText(batteryText, batteryTextX, batteryTextY + batteryTextOffsetY, batteryTextPaint);

        canvas.restore();
    }

    /**
     * The time-zone step comes first so that a date refresh in the same call formats with the new
     * zone.
     */
    @Override
    protected void onDataChanged(WatchTime oldTime, WatchTime newTime) {

        // When the time zone changes, both date formatters are given the new zone.
        if (newTime.hasTimeZoneChanged(oldTime)) {
            TimeZone timezone = TimeZone.getTimeZone(newTime.timezone);
            dayOfMonthFormat.setTimeZone(timezone);
            dayNameFormat.setTimeZone(timezone);
        }

        if (newTime.hasDateChanged(oldTime)) {
            updateDateText(newTime);
        }

        // The battery level is re-read only when the minute changes, not on every frame.
        if (newTime.hasMinuteChanged(oldTime)) {
            updateBatteryLevel();
        }

        // The hands are recomputed on every call, which is what lets a continuous second hand move
        // between whole seconds.
        updateHandAngles(newTime);
    }

    /**
     * Swaps the bitmaps and paint flags for the new mode, then refreshes the battery reading so
     * the gauge is current after the switch.
     */
    @Override
    public void onModeChanged(WatchMode watchFaceMode) {
        updateRenderMode();
        updateBatteryLevel();
    }

    /**
     * Maps modes onto three styles: interactive, ambient (AMBIENT and BURN_IN) and low-bit
     * (LOW_BIT and LOW_BIT_BURN_IN). It is called from onSurfaceChanged, mode changes and
     * preference changes.
     */
    private void updateRenderMode() {
        switch (getWatchMode()) {
            case INTERACTIVE:
                applyInteractiveMode();
                break;

            case AMBIENT:
            case BURN_IN:
                applyAmbientMode();
                break;

            case LOW_BIT:
            case LOW_BIT_BURN_IN:
                applyLowBitMode();
                break;
        }
    }

    /**
     * Points the aliases at the interactive bitmaps and turns on bitmap filtering and text
     * antialiasing.
     */
    private void applyInteractiveMode() {
        currentBackground = backgroundInteractive;
        twelveMarker = twelveMarkerInteractive;
        batteryDigital = batteryDigitalInteractive;

        backgroundPaint.setFilterBitmap(true);
        hourHandPaint.setFilterBitmap(true);
        minuteHandPaint.setFilterBitmap(true);
        secondHandPaint.setFilterBitmap(true);
        batteryPaint.setFilterBitmap(true);
        batteryNeedlePaint.setFilterBitmap(true);
        dayOfMonthPaint.setAntiAlias(true);
        dayNamePaint.setAntiAlias(true);
        batteryTextPaint.setAntiAlias(true);
    }

    /**
     * Uses the ambient bitmaps like applyAmbientMode but turns filtering and antialiasing off, so
     * pixels are drawn without smoothing blends.
     */
    private void applyLowBitMode() {
        currentBackground = backgroundAmbient;
        twelveMarker = twelveMarkerAmbient;
        batteryDigital = batteryDigitalAmbient;

        backgroundPaint.setFilterBitmap(false);
        hourHandPaint.setFilterBitmap(false);
        minuteHandPaint.setFilterBitmap(false);
        secondHandPaint.setFilterBitmap(false);
        batteryPaint.setFilterBitmap(false);
        batteryNeedlePaint.setFilterBitmap(false);

        dayOfMonthPaint.setAntiAlias(false);
        dayNamePaint.setAntiAlias(false);
        batteryTextPaint.setAntiAlias(false);
    }

    /**
     * Differs from applyLowBitMode only in keeping filtering and antialiasing on.
     */
    private void applyAmbientMode() {
        currentBackground = backgroundAmbient;
        twelveMarker = twelveMarkerAmbient;
        batteryDigital = batteryDigitalAmbient;

        backgroundPaint.setFilterBitmap(true);
        hourHandPaint.setFilterBitmap(true);
        minuteHandPaint.setFilterBitmap(true);
        secondHandPaint.setFilterBitmap(true);
        batteryPaint.setFilterBitmap(true);
        batteryNeedlePaint.setFilterBitmap(true);

        dayOfMonthPaint.setAntiAlias(true);
        dayNamePaint.setAntiAlias(true);
        batteryTextPaint.setAntiAlias(true);
    }

    /**
     * Rebuilds every size-dependent value for the new surface. The scale is the shorter screen
     * side over 320, for example 1.0 on a 320x320 screen and 1.25 on 400x400.
     */
    @Override
    protected void onSurfaceChanged(WatchShape holder, Rect screenBounds, WindowInsets windowInsets) {
        final float scale = Math.min(getScreenWidth(), getScreenHeight()) / 320.f;

        center.set(getScreenWidth() * 0.5f, getScreenHeight() * 0.5f);

        // A nonzero bottom system inset selects the other round background and also raises the
        // battery gauge.
        loadBackgroundBitmaps(windowInsets.isRound(), windowInsets.getSystemWindowInsetBottom() != 0, scale);
        loadHourHandBitmaps(scale);
        loadMinuteHandBitmaps(scale);
        loadSecondHandBitmap(scale);
        loadTwelveMarkerBitmaps(scale);
        loadBatteryBitmaps(windowInsets.getSystemWindowInsetBottom(), scale);

        // Positions and sizes are in 320-unit coordinates multiplied by scale: dayNameX is 50, the
        // weekday text size 15, the day-number anchor (257,160) and the day-number text size 23.6.
        dayNameX = 50 * scale;
        dayNamePaint.setTextSize(15 * scale);

        datePosition.set(257 * scale, 160 * scale);

        dayOfMonthPaint.setTextSize(23.6f * scale);

        // These calls must come after the loads and text sizes: updateRenderMode aliases the
        // freshly loaded bitmaps, and updateDateText measures text at the sizes just set and reads
        // datePosition and center.
        updateRenderMode();
        updateBatteryLevel();

        WatchTime time = getTime();
        updateDateText(time);
        updateHandAngles(time);
    }

    /**
     * Builds the system style from a fixed chain of builder calls. When the hide-ambient-peek-card
     * setting is on, two of those builder methods are called again, with 1 and true.
     */
    @Override
    protected WatchFaceStyle getWatchFaceStyle() {
        WatchFaceStyle.Builder builder = new WatchFaceStyle.Builder(this)
                .c(0)
                .b(0)
                .a(1)
                .f(17)
                .a(false)
                .b(false)
                .e(17)
                .d(3);

        if (settings.isHideAmbientPeekCard()) {
            builder = builder
                    .c(1)
                    .b(true);
        }
        return builder.build();
    }

    /**
     * A constant interval reported to the base class.
     */
    @Override
    protected long getUpdateInterval() {
        return 33L;
    }

    /**
     * Updates only the setting for the changed key, and an unmatched key changes nothing. The hand
     * type is stored as an int where -1 means unset and falls back to the default.
     * updateRenderMode runs for every key.
     */
    @Override
    protected void onPreferenceChanged(SharedPreferences preferences, String key) {
        if (key.equals("KEY_ACCENT_COLOR")) {
            settings.setAccentColor(preferences.getInt(key, Defaults.ACCENT_COLOR));
        } else if (key.equals("KEY_HAND_TYPE")) {
            final int handType = preferences.getInt(key, -1);
            settings.setHandType(handType == -1 ? Defaults.HAND_TYPE : HandType.fromValue(handType));
        } else if (key.equals("KEY_DIGITAL_BATTERY")) {
            settings.setDigitalBattery(preferences.getBoolean(key, false));
        } else if (key.equals("KEY_HIDE_AMBIENT_BATTERY")) {
            settings.setHideAmbientBattery(preferences.getBoolean(key, false));
        } else if (key.equals("KEY_HIDE_INTERACTIVE_BATTERY")) {
            settings.setHideInteractiveBattery(preferences.getBoolean(key, false));
        } else if (key.equals("KEY_HIDE_AMBIENT_DATE")) {
            settings.setHideAmbientDate(preferences.getBoolean(key, false));
        } else if (key.equals("KEY_HIDE_AMBIENT_DAY")) {
            settings.setHideAmbientDay(preferences.getBoolean(key, false));
        } else if (key.equals("KEY_HIDE_AMBIENT_PEEK_CARD")) {
            settings.setHideAmbientPeekCard(preferences.getBoolean(key, false));
        } else if (key.equals("KEY_SECONDS_CONTINUOUS")) {
            settings.setSecondsContinuous(preferences.getBoolean(key, false));
        }

        updateRenderMode();
    }

    /**
     * Draws the marker flush with the top edge and centred horizontally, tinted by the accent
     * filter set in onCreate.
     */
    private void drawTwelveMarker(Canvas canvas) {
        float x = center.x - twelveMarker.getWidth() / 2;
        canvas.drawBitmap(twelveMarker, x, 0, twelveMarkerPaint);
    }

    /**
     * applyPreferences runs first because the accent colour it stores feeds the shared MULTIPLY
     * colour filter. That filter tints the second hand, the twelve marker and the battery needle
     * by multiplying each pixel's colour with the accent.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        applyPreferences(PreferenceManager.getDefaultSharedPreferences(this));

        backgroundPaint.setAntiAlias(false);
        backgroundPaint.setFilterBitmap(true);

        hourHandPaint.setAntiAlias(false);
        hourHandPaint.setFilterBitmap(true);

        minuteHandPaint.setAntiAlias(false);
        minuteHandPaint.setFilterBitmap(true);

        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(settings.getAccentColor(), PorterDuff.Mode.MULTIPLY);

        secondHandPaint.setAntiAlias(false);
        secondHandPaint.setFilterBitmap(true);
        secondHandPaint.setColorFilter(colorFilter);

        twelveMarkerPaint.setAntiAlias(false);
        twelveMarkerPaint.setFilterBitmap(true);
        twelveMarkerPaint.setColorFilter(colorFilter);

        batteryPaint.setAntiAlias(false);
        batteryPaint.setFilterBitmap(true);

        // The battery text uses a typeface from the app assets at a fixed, unscaled size of 24.
        Typeface tfBattTxt = Typeface.createFromAsset(getAssets(), "fonts/digital.ttf");

        batteryTextPaint.setColor(Color.WHITE);
        batteryTextPaint.setTextSize(24.0f);
        batteryTextPaint.setAntiAlias(true);
        batteryTextPaint.setTypeface(tfBattTxt);

        batteryNeedlePaint.setAntiAlias(false);
        batteryNeedlePaint.setFilterBitmap(true);
        batteryNeedlePaint.setColorFilter(colorFilter);

        dayOfMonthPaint.setColor(Color.WHITE);
        dayOfMonthPaint.setAntiAlias(true);

        dayNamePaint.setColor(Color.WHITE);
        dayNamePaint.setAntiAlias(true);
        dayNamePaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        centerPaint.setColor(Color.WHITE);
        centerPaint.setAntiAlias(true);

        // The day number uses US formatting without a leading zero (5, not 05). The weekday uses
        // the device locale's short name, which updateDateText upper-cases.
        dayOfMonthFormat = new SimpleDateFormat("d", Locale.US);
        dayNameFormat = new SimpleDateFormat("EEE", Locale.getDefault());
    }

    /**
     * Frees the loaded bitmaps before the base class shuts down. The alias fields are nulled first
     * because each points at a bitmap recycled here.
     */
    @Override
    public void onDestroy() {

        currentBackground = null;
        backgroundAmbient.recycle();
        backgroundInteractive.recycle();

        batteryBgAmbient.recycle();
        batteryBgInteractive.recycle();

        batteryNeedleAmbient.recycle();
        batteryNeedleInteractiveBitmap.recycle();

        batteryDigital = null;
        batteryDigitalAmbient.recycle();
        batteryDigitalInteractive.recycle();

        twelveMarker = null;
        twelveMarkerAmbient.recycle();
        twelveMarkerInteractive.recycle();

        hourHandAmbient.recycle();
        hourHandInteractive.recycle();

        minuteHandAmbient.recycle();
        minuteHandInteractive.recycle();

        secondHand.recycle();

        super.onDestroy();
    }

    /**
     * Reads the stored settings in one pass, with the same defaults onPreferenceChanged uses, then
     * reapplies the render mode.
     */
    private void applyPreferences(SharedPreferences preferences) {
        settings.setAccentColor(preferences.getInt("KEY_ACCENT_COLOR", Defaults.ACCENT_COLOR));
        settings.setDigitalBattery(preferences.getBoolean("KEY_DIGITAL_BATTERY", false));
        settings.setHideAmbientBattery(preferences.getBoolean("KEY_HIDE_AMBIENT_BATTERY", false));
        settings.setHideInteractiveBattery(preferences.getBoolean("KEY_HIDE_INTERACTIVE_BATTERY", false));
        settings.setHideAmbientDate(preferences.getBoolean("KEY_HIDE_AMBIENT_DATE", false));
        settings.setHideAmbientDay(preferences.getBoolean("KEY_HIDE_AMBIENT_DAY", false));
        settings.setHideAmbientPeekCard(preferences.getBoolean("KEY_HIDE_AMBIENT_PEEK_CARD", false));
        settings.setSecondsContinuous(preferences.getBoolean("KEY_SECONDS_CONTINUOUS", false));
        updateRenderMode();
    }
}
