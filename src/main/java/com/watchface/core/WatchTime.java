/*
 * Extends the platform Time with a millisecond field and with comparisons against another reading.
 * hasMinuteChanged also counts a date change, and hasTimeZoneChanged compares zone IDs as strings.
 */
package com.watchface.core;

import android.text.format.Time;

public class WatchTime extends Time {

    // The millisecond part of the last reading, which Time itself drops.
    public int millis;

    @Override
    public void set(long millis) {
        super.set(millis);
        // Keeps only the part below one second: 1773502245500 gives 500.
        this.millis = (int) (millis % 1000);
    }

    public boolean hasTimeZoneChanged(WatchTime otherTime) {
        return !timezone.equals(otherTime.timezone);
    }

    public boolean hasDateChanged(WatchTime otherTime) {
        return monthDay != otherTime.monthDay || month != otherTime.month || year != otherTime.year;
    }

    public boolean hasMinuteChanged(WatchTime otherTime) {
        return minute != otherTime.minute || hour != otherTime.hour || hasDateChanged(otherTime);
    }
}
