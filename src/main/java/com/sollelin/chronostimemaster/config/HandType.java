/*
 * Lists the hand art sets; each constant carries a stored number and five drawable resource ids.
 * fromValue turns a stored number back into its constant by scanning values(), so the numbers must
 * be unique. An unknown number throws IllegalArgumentException rather than falling back to a
 * default. WatchFaceSettings.setHandType passes the five ids on to load the hands.
 */
package com.sollelin.chronostimemaster.config;

import com.sollelin.chronostimemaster.R;

public enum HandType {
    FREE1(0, R.drawable.hand_free1_i_hour, R.drawable.hand_free1_i_minute, R.drawable.hand_free1_i_second,
            R.drawable.hand_free1_a_hour, R.drawable.hand_free1_a_minute);

    public final int value;
    // The drawables in the order that CTMWatchFace.loadHandBitmaps takes them.
    public final int hourInteractive;
    public final int minuteInteractive;
    public final int second;
    public final int hourAmbient;
    public final int minuteAmbient;

    HandType(int value, int hourInteractive, int minuteInteractive, int second, int hourAmbient, int minuteAmbient) {
        this.value = value;
        this.hourInteractive = hourInteractive;
        this.minuteInteractive = minuteInteractive;
        this.second = second;
        this.hourAmbient = hourAmbient;
        this.minuteAmbient = minuteAmbient;
    }

    public static HandType fromValue(int value) {
        for (HandType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        throw new IllegalArgumentException("No hand type with value " + value);
    }
}
