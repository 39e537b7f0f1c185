/*
 * Copies settings between the native core and the app's default SharedPreferences. The Key enum
 * gives each setting its slot in the int array exchanged with the core and its stored preference
 * type, and its typed getters and putters throw IllegalArgumentException when the type does not
 * match. loadSettings fetches an array from the core and writes it into preferences only when its
 * length equals the key count; saveSettings reads every preference into a fresh array and sends it
 * to the core. Booleans travel as 1 or 0, the string setting as a parsed integer, and
 * enableAudioFeedback is inverted in both directions.
 */
package com.solnelio.android.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solnelio.android.jni.SwypeCore;

public class SettingsManager {

    /*
     * Each setting's index is its position in the settings array exchanged with the core.
     */
    public enum Key
    {
        /**
         * The array size is Key.values().length, so a new key needs its next index and a line in
         * both loadPreferences and storePreferences, or its slot is sent as 0 and never read back.
         */
        enableAudioFeedback(0, boolean.class),
        wordCompletion(1, boolean.class),
        enableRubbing(2, boolean.class),
        enableTipIndicator(3, boolean.class),
        showBlueChars(4, boolean.class),
        trackStats(5, boolean.class),
        useSwypeTapLayout(6, boolean.class),
        displayTraceBool(7, boolean.class),
        autoSpaceCheck(8, boolean.class),
        showWCW(9, int.class),
        z1Operation(10, int.class),
        defaultWordTimeout(11, int.class),
        enableAutoCaps(12, boolean.class),
        enableHapticFeedback(13, boolean.class),
        /**
         * Stored as a String but exchanged as an int, so the stored text must parse as an integer.
         */
        activeDisplay(14, String.class),
        wordSuggestionMaster(15, boolean.class),
        autoCorrection(16, boolean.class),
        showSuggestedWordNonMGD(17, boolean.class),
        showSuggestedWordMGD(18, boolean.class),
        z1OperationDefault(19, int.class),
        showToastTips(20, boolean.class),
        nextWordPrediction(21, boolean.class),
        showNavigationBar(22, boolean.class);

        protected final int index;
        private final Class<?> type;

        Key(int index, Class<?> type)
        {
            this.index = index;
            this.type = type;
        }

        /**
         * The preference key is the constant's name, so renaming a constant moves its value to a
         * different stored key.
         */
        public final boolean getBoolean(SharedPreferences sp, boolean def) {
            if (!isBoolean()) {
                throw new IllegalArgumentException();
            }
            return sp.getBoolean(name(), def);
        }

        public final int getInt(SharedPreferences sp, int def) {
            if (!isInt()) {
                throw new IllegalArgumentException();
            }
            return sp.getInt(name(), def);
        }

        public final String getString(SharedPreferences sp, String def) {
            if (!isString()) {
                throw new IllegalArgumentException();
            }
            return sp.getString(name(), def);
        }

        public final void putBoolean(SharedPreferences.Editor ed, boolean value) {
            if (!isBoolean()) {
                throw new IllegalArgumentException();
            }
            ed.putBoolean(name(), value);
        }

        public final void putInt(SharedPreferences.Editor ed, int value) {
            if (!isInt()) {
                throw new IllegalArgumentException();
            }
            ed.putInt(name(), value);
        }

        public final void putString(SharedPreferences.Editor ed, String value) {
            if (!isString()) {
                throw new IllegalArgumentException();
            }
            ed.putString(name(), value);
        }

        public final boolean isBoolean() {
            return type == boolean.class;
        }

        public final boolean isInt() {
            return type == int.class;
        }

        public final boolean isString() {
            return type == String.class;
        }
    }

    private final Context context;
    private final SwypeCore core;

    public SettingsManager(Context context, SwypeCore core) {
        // Only the application context is kept; it resolves to the same default preferences as the
        // context passed in.
        this.context = context.getApplicationContext();
        this.core = core;
    }

    public boolean loadSettings() {
        boolean loaded = false;
        int numValues = Key.values().length;
    	int[] result = core.loadSettings(numValues);
        // A null result or a length other than the key count writes nothing and returns false;
        // e.g. 22 values for the 23 keys leaves preferences untouched.
        if ((result != null) && (result.length == numValues)) {
            storePreferences(result);
        	loaded = true;
        }
        return loaded;
    }

    public void saveSettings() {
        // The whole array is always sent, with defaults filled in for preferences never stored.
        core.saveSettings(loadPreferences());
    }

    public int getIntValueByKey(String keystr)
    {
        // A stored 0 and a missing preference both give 0, so callers cannot tell them apart; a
        // null keystr makes valueOf throw NullPointerException, which this catch does not cover.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        int result = 0;
        try {
            Key key = Key.valueOf(keystr);
            result = key.getInt(sp, 0);
        }
        catch (IllegalArgumentException e) {
            // Unknown or non-int keys yield 0.
        }
        return result;
    }

    private int[] loadPreferences() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    	// Each of the 23 slots is filled once below, by its key's index.
    	int[] swypeSettings = new int[Key.values().length];
    	// Inverted: a true preference is sent as 0, and since the default is true, an unset
    	// preference also sends 0.
    	swypeSettings[Key.enableAudioFeedback.index] = !Key.enableAudioFeedback.getBoolean(sp, true) ? 1 : 0;
    	swypeSettings[Key.wordCompletion.index] = Key.wordCompletion.getBoolean(sp, false) ? 1 : 0;
    	swypeSettings[Key.enableRubbing.index] = Key.enableRubbing.getBoolean(sp, false) ? 1 : 0;
    	swypeSettings[Key.enableTipIndicator.index] = Key.enableTipIndicator.getBoolean(sp, false) ? 1 : 0;
    	swypeSettings[Key.showBlueChars.index] = Key.showBlueChars.getBoolean(sp, false) ? 1 : 0;
    	swypeSettings[Key.trackStats.index] = Key.trackStats.getBoolean(sp, false) ? 1 : 0;
    	swypeSettings[Key.useSwypeTapLayout.index] = Key.useSwypeTapLayout.getBoolean(sp, false) ? 1 : 0;
    	swypeSettings[Key.displayTraceBool.index] = Key.displayTraceBool.getBoolean(sp, false) ? 1 : 0;
    	swypeSettings[Key.autoSpaceCheck.index] = Key.autoSpaceCheck.getBoolean(sp, false) ? 1 : 0;
    	swypeSettings[Key.showWCW.index] = Key.showWCW.getInt(sp, 0);
    	swypeSettings[Key.z1Operation.index] = Key.z1Operation.getInt(sp, 0);
        swypeSettings[Key.defaultWordTimeout.index] = Key.defaultWordTimeout.getInt(sp, 0);
        swypeSettings[Key.enableAutoCaps.index] = Key.enableAutoCaps.getBoolean(sp, false) ? 1 : 0;
        swypeSettings[Key.enableHapticFeedback.index] = Key.enableHapticFeedback.getBoolean(sp, false) ? 1 : 0;
        // An unset preference gives "0" and so 0; stored text that is not an integer makes
        // parseInt throw NumberFormatException.
        swypeSettings[Key.activeDisplay.index] = Integer.parseInt(Key.activeDisplay.getString(sp, "0"));
        // These booleans default to true when unset, unlike most of the earlier ones.
        swypeSettings[Key.wordSuggestionMaster.index] = Key.wordSuggestionMaster.getBoolean(sp, true) ? 1 : 0;
        swypeSettings[Key.autoCorrection.index] = Key.autoCorrection.getBoolean(sp, true) ? 1 : 0;
        swypeSettings[Key.showSuggestedWordNonMGD.index] = Key.showSuggestedWordNonMGD.getBoolean(sp, true) ? 1 : 0;
        swypeSettings[Key.showSuggestedWordMGD.index] = Key.showSuggestedWordMGD.getBoolean(sp, true) ? 1 : 0;
        swypeSettings[Key.z1OperationDefault.index] = Key.z1OperationDefault.getInt(sp, 0);
        swypeSettings[Key.showToastTips.index] = Key.showToastTips.getBoolean(sp, true) ? 1 : 0;
        swypeSettings[Key.nextWordPrediction.index] = Key.nextWordPrediction.getBoolean(sp, true) ? 1 : 0;
        swypeSettings[Key.showNavigationBar.index] = Key.showNavigationBar.getBoolean(sp, false) ? 1 : 0;
    	return swypeSettings;
    }

    private void storePreferences(int swypeSettings[]) {
        // Only checked when assertions are enabled; loadSettings already checks the length before
        // calling.
        assert swypeSettings.length == Key.values().length;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        // Mirrors the inversion in loadPreferences: a core value of 0 stores true, any other value
        // stores false.
        Key.enableAudioFeedback.putBoolean(ed, swypeSettings[Key.enableAudioFeedback.index] == 0);
        Key.wordCompletion.putBoolean(ed, swypeSettings[Key.wordCompletion.index] != 0);
        Key.enableRubbing.putBoolean(ed, swypeSettings[Key.enableRubbing.index] != 0);
        Key.enableTipIndicator.putBoolean(ed, swypeSettings[Key.enableTipIndicator.index] != 0);
        Key.showBlueChars.putBoolean(ed, swypeSettings[Key.showBlueChars.index] != 0);
        Key.trackStats.putBoolean(ed, swypeSettings[Key.trackStats.index] != 0);
        Key.useSwypeTapLayout.putBoolean(ed, swypeSettings[Key.useSwypeTapLayout.index] != 0);
        Key.displayTraceBool.putBoolean(ed, swypeSettings[Key.displayTraceBool.index] != 0);
        Key.autoSpaceCheck.putBoolean(ed, swypeSettings[Key.autoSpaceCheck.index] != 0);
        Key.showWCW.putInt(ed, swypeSettings[Key.showWCW.index]);
        Key.z1Operation.putInt(ed, swypeSettings[Key.z1Operation.index]);
        Key.defaultWordTimeout.putInt(ed, swypeSettings[Key.defaultWordTimeout.index]);
        Key.enableAutoCaps.putBoolean(ed, swypeSettings[Key.enableAutoCaps.index] != 0);
        Key.enableHapticFeedback.putBoolean(ed, swypeSettings[Key.enableHapticFeedback.index] != 0);
        // Written back as decimal text, e.g. 2 becomes "2", which loadPreferences parses to the
        // same int.
        Key.activeDisplay.putString(ed, Integer.toString(swypeSettings[Key.activeDisplay.index]));
        Key.wordSuggestionMaster.putBoolean(ed, swypeSettings[Key.wordSuggestionMaster.index] != 0);
        Key.autoCorrection.putBoolean(ed, swypeSettings[Key.autoCorrection.index] != 0);
        Key.showSuggestedWordNonMGD.putBoolean(ed, swypeSettings[Key.showSuggestedWordNonMGD.index] != 0);
        Key.showSuggestedWordMGD.putBoolean(ed, swypeSettings[Key.showSuggestedWordMGD.index] != 0);
        Key.z1OperationDefault.putInt(ed, swypeSettings[Key.z1OperationDefault.index]);
        Key.showToastTips.putBoolean(ed, swypeSettings[Key.showToastTips.index] != 0);
        Key.nextWordPrediction.putBoolean(ed, swypeSettings[Key.nextWordPrediction.index] != 0);
        Key.showNavigationBar.putBoolean(ed, swypeSettings[Key.showNavigationBar.index] != 0);
        // commit writes all the values above in one synchronous step before returning.
        ed.commit();
    }
}
