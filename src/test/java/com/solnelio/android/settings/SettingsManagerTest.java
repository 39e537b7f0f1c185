/*
 * Moves the engine's 23 setting slots into the default shared preferences and back through
 * SettingsManager. The checks cover the inverted sound slot, the word choice window value, and a
 * two-digit skin number that must survive as the string the list preference keeps. loadSettings
 * reports false once the engine has been destroyed.
 */
package com.solnelio.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;

/** The 23 settings between the engine and the preferences. */
public class SettingsManagerTest extends EngineKeeper {

    @Test
    public void settingsGoFromTheEngineToThePreferencesAndBack() {
        core.onCreateDefault();
        SettingsManager settings = app.getSettingsManager();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(settings.loadSettings());
        // The engine keeps the sound slot inverted: 0 there is sound on here.
        assertTrue(preferences.getBoolean("enableAudioFeedback", false));
        assertEquals(1, preferences.getInt("showWCW", -1));

        preferences.edit().putBoolean("enableAudioFeedback", false).putInt("showWCW", 3).commit();
        settings.saveSettings();
        int[] saved = core.loadSettings(23);
        // Sound off here is stored as 1 in slot 0, and the showWCW value 3 lands in slot 9.
        assertEquals(1, saved[0]);
        assertEquals(3, saved[9]);

        core.onDestroy();
        // After onDestroy, loading fails and the preference keeps the false written earlier, not
        // the true default passed to getBoolean.
        assertFalse(settings.loadSettings());
        assertFalse(preferences.getBoolean("enableAudioFeedback", true));
    }

    @Test
    public void aSkinFromTenUpKeepsItsNumber() {
        core.onCreateDefault();
        // Skin 12 must read back as the string "12", and as 12 from the engine after saving.
        core.setActiveDisplay(12, -1);
        SettingsManager settings = app.getSettingsManager();
        settings.loadSettings();
        assertEquals("12", PreferenceManager.getDefaultSharedPreferences(app).getString("activeDisplay", null));
        settings.saveSettings();
        assertEquals(12, core.getActiveDisplayNum());
        core.onDestroy();
    }
}
