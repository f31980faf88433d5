/*
 * Turns a reading into hand angles; the hour and minute hands creep with the next smaller unit.
 * Example: 10:08:30 gives hour 304° and minute 51°, and hour % 12 makes 22:08 the same as 10:08.
 */
package com.watchface.core.util;

import com.watchface.core.WatchTime;

// Hand angles in degrees clockwise from 12.
public final class HandAngles {

    private HandAngles() {
    }

    public static float hourAngle(WatchTime time) {
        return (time.hour % 12 + time.minute / 60f) * 30f;
    }

    public static float minuteAngle(WatchTime time) {
        return (time.minute + time.second / 60f) * 6f;
    }

    public static float secondAngle(int second) {
        return second * 6f;
    }

    public static float continuousSecondAngle(WatchTime time) {
        return (time.second + time.millis / 1000f) * 6f;
    }
}
