/*
 * Checks the pure rules under Robolectric: hand angles and reading comparisons on WatchTime, the
 * type switch in PreferenceWriter, and HandType's number lookup. at builds a reading at a fixed
 * instant in a named zone, so each case depends only on the millis and zone passed in.
 */
package com.sollelin.chronostimemaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sollelin.chronostimemaster.config.HandType;
import com.sollelin.chronostimemaster.util.prefs.PreferenceWriter;
import com.watchface.core.WatchTime;
import com.watchface.core.util.HandAngles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    // 2026-03-14 15:30:45.500 UTC
    private static final long AFTERNOON = 1773502245500L;

    static WatchTime at(long millis, String timezone) {
        WatchTime time = new WatchTime();
        // The zone is set before set(millis), so the fields are computed in that zone.
        time.timezone = timezone;
        time.set(millis);
        return time;
    }

    @Test
    public void handAngles() {
        WatchTime time = at(AFTERNOON, "UTC");
        // 15:30:45.5 gives hour (3 + 30/60) × 30 = 105°, minute (30 + 45/60) × 6 = 184.5°,
        // stepping second 45 × 6 = 270° and sweeping second 45.5 × 6 = 273°.
        assertEquals(105f, HandAngles.hourAngle(time), 0.001);
        assertEquals(184.5f, HandAngles.minuteAngle(time), 0.001);
        assertEquals(270f, HandAngles.secondAngle(time.second), 0.001);
        assertEquals(273f, HandAngles.continuousSecondAngle(time), 0.001);
    }

    @Test
    public void watchTimeChanges() {
        WatchTime time = at(AFTERNOON, "UTC");
        WatchTime sameMinute = at(AFTERNOON + 10_000, "UTC");
        // Ten seconds later is the same minute, date and zone.
        assertFalse(sameMinute.hasMinuteChanged(time));
        assertFalse(sameMinute.hasDateChanged(time));
        assertFalse(sameMinute.hasTimeZoneChanged(time));

        // An hour later the hour differs but the date does not.
        assertTrue(at(AFTERNOON + 3600_000, "UTC").hasMinuteChanged(time));
        assertFalse(at(AFTERNOON + 3600_000, "UTC").hasDateChanged(time));
        assertTrue(at(AFTERNOON + 24 * 3600_000, "UTC").hasDateChanged(time));
        // A day later the hour and minute match, yet hasMinuteChanged is true because it includes
        // the date check.
        assertTrue(at(AFTERNOON + 24 * 3600_000, "UTC").hasMinuteChanged(time));
        // The same instant under a different zone ID counts as a zone change.
        assertTrue(at(AFTERNOON, "Asia/Tokyo").hasTimeZoneChanged(time));
    }

    @Test
    public void preferenceWriterWritesTheKnownTypesOnly() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        SharedPreferences.Editor editor = preferences.edit();
        PreferenceWriter.put(editor, "boolean", true);
        PreferenceWriter.put(editor, "int", 7);
        PreferenceWriter.put(editor, "long", 8L);
        PreferenceWriter.put(editor, "float", 0.5f);
        PreferenceWriter.put(editor, "string", "text");
        // A Double matches no branch, so nothing is written for it.
        PreferenceWriter.put(editor, "double", 0.25d);
        editor.commit();

        assertTrue(preferences.getBoolean("boolean", false));
        assertEquals(7, preferences.getInt("int", 0));
        assertEquals(8L, preferences.getLong("long", 0));
        assertEquals(0.5f, preferences.getFloat("float", 0), 0);
        assertEquals("text", preferences.getString("string", null));
        assertFalse(preferences.contains("double"));
    }

    @Test
    public void handTypeFromValue() {
        assertEquals(HandType.FREE1, HandType.fromValue(0));
        // Only 0 is defined; any other number throws.
        assertThrows(IllegalArgumentException.class, () -> HandType.fromValue(1));
    }
}
