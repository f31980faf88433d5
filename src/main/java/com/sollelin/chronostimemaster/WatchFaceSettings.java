/*
 * Holds the settings that the face reads while drawing. Most setters only store a flag and redraw
 * nothing. The accent colour and hand type setters push their change straight into the face's
 * paints and bitmaps, so those paints must exist before they are called. Every flag starts false
 * and the accent colour starts at zero until set.
 */
package com.sollelin.chronostimemaster;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.sollelin.chronostimemaster.config.HandType;

// The face's current settings. Setting the accent colour or the hand type applies it to the face
// at once.
class WatchFaceSettings {

    private final CTMWatchFace face;

    private int accentColor;
    private boolean digitalBattery;
    private boolean hideAmbientBattery;
    private boolean hideInteractiveBattery;
    private boolean hideAmbientDate;
    private boolean hideAmbientDay;
    private boolean hideAmbientPeekCard;
    private boolean secondsContinuous;

    WatchFaceSettings(CTMWatchFace face) {
        this.face = face;
    }

    int getAccentColor() {
        return accentColor;
    }

    // Tints the second hand, the 12 marker and the battery needle as onCreate does.
    void setAccentColor(int accentColor) {
        this.accentColor = accentColor;
        // One filter is shared by the three paints. MULTIPLY scales each drawn pixel's channels by
        // the accent's, so white art takes the accent colour and black art stays black.
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
        face.secondHandPaint.setColorFilter(colorFilter);
        face.twelveMarkerPaint.setColorFilter(colorFilter);
        face.batteryNeedlePaint.setColorFilter(colorFilter);
    }

    void setHandType(HandType handType) {
        // Hands over the five drawable ids in the order loadHandBitmaps takes them; the type
        // itself is not stored, so there is no getter for it.
        face.loadHandBitmaps(handType.hourInteractive, handType.minuteInteractive, handType.second,
                handType.hourAmbient, handType.minuteAmbient);
    }

    boolean isDigitalBattery() {
        return digitalBattery;
    }

    void setDigitalBattery(boolean digitalBattery) {
        this.digitalBattery = digitalBattery;
    }

    boolean isHideAmbientBattery() {
        return hideAmbientBattery;
    }

    void setHideAmbientBattery(boolean hideAmbientBattery) {
        this.hideAmbientBattery = hideAmbientBattery;
    }

    boolean isHideInteractiveBattery() {
        return hideInteractiveBattery;
    }

    void setHideInteractiveBattery(boolean hideInteractiveBattery) {
        this.hideInteractiveBattery = hideInteractiveBattery;
    }

    boolean isHideAmbientDate() {
        return hideAmbientDate;
    }

    void setHideAmbientDate(boolean hideAmbientDate) {
        this.hideAmbientDate = hideAmbientDate;
    }

    boolean isHideAmbientDay() {
        return hideAmbientDay;
    }

    void setHideAmbientDay(boolean hideAmbientDay) {
        this.hideAmbientDay = hideAmbientDay;
    }

    boolean isHideAmbientPeekCard() {
        return hideAmbientPeekCard;
    }

    void setHideAmbientPeekCard(boolean hideAmbientPeekCard) {
        this.hideAmbientPeekCard = hideAmbientPeekCard;
    }

    boolean isSecondsContinuous() {
        return secondsContinuous;
    }

    void setSecondsContinuous(boolean secondsContinuous) {
        this.secondsContinuous = secondsContinuous;
    }
}
