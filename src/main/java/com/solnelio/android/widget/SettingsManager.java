/*
 * Keeps keyboard settings in step between a native core object and Android's default
 * SharedPreferences, using one positional key list: index i of SETTINGS_KEYS names index i of
 * every int array exchanged with the core and of the stored default string. loadSettings asks the
 * core for an array and storeSettingsFromCore writes it into preferences and the public fields,
 * and the first time it runs it also saves the array as a comma-separated default string.
 * saveSettings goes the other way: it reads preferences into the fields, encodes them as ints and
 * passes them to the core. getValueByKey reads one int preference and falls back to that saved
 * default string.
 */
package com.solnelio.android.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solnelio.android.jni.SwypeCore;

public class SettingsManager {
	public static final String DEFAULT_SETTINGS_KEY = "default_settings";
	/**
	 * Order is the contract here, so reordering or inserting a key shifts every index used below;
	 * key names and field names differ in two places, with "displayTraceBool" feeding displayTrace
	 * and "activeDisplay" feeding activeScreen.
	 */
	private static final String[] SETTINGS_KEYS = {"enableAudioFeedback", "wordCompletion", "enableRubbing", "enableTipIndicator", 
		"showBlueChars", "trackStats", "useSwypeTapLayout", "displayTraceBool", "autoSpaceCheck", "showWCW", "z1Operation", 
		"defaultWordTimeout", "enableAutoCaps", "enableHapticFeedback", "activeDisplay", "wordSuggestionMaster", 
		"autoCorrection", "showSuggestedWordNonMGD", "showSuggestedWordMGD", "z1OperationDefault", "showToastTips"};
	
	/**
	 * The public fields are a cached copy set only by storeSettingsFromCore or saveSettings.
	 */
	public boolean enableAudioFeedback;
	public boolean wordCompletion;
	public boolean enableRubbing;
	public boolean enableTipIndicator;
	public boolean showBlueChars;
	public boolean trackStats;
	public boolean useSwypeTapLayout;
	public boolean displayTrace;
	public boolean autoSpaceCheck;
	public int showWCW;
	public int z1Operation;
	public int defaultWordTimeout;
	public boolean enableAutoCaps;
	public boolean enableHapticFeedback;
	public int activeScreen;
	public boolean wordSuggestionMaster;
	public boolean autoCorrection;
	public boolean showSuggestedWordNonMGD;
	public boolean showSuggestedWordMGD;
	public int z1OperationDefault;
	public boolean showToastTips;
	
	private Context context;
	private SwypeCore core;
	
	public SettingsManager(Context ctx, SwypeCore core) {
		this.context = ctx;
		this.core = core;
	}

	public boolean loadSettings() {
       	// The core is told how many values are expected; a null result leaves preferences and
       	// fields untouched and yields false.
       	int result[] = core.loadSettings(SETTINGS_KEYS.length);
       	
       	if (result != null) {
       		// Any non-null array gives true, but storeSettingsFromCore writes only when the length
       		// equals the key count.
       		storeSettingsFromCore(result);
       		return true;
       	}
       	
       	return false;
	}
			
    public void saveSettings() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    	
    	// Absent keys fall back to true for indexes 0, 15 to 18 and 20, false for the other
    	// booleans and 0 for the ints.
    	enableAudioFeedback = settings.getBoolean(SETTINGS_KEYS[0], true);
    	wordCompletion = settings.getBoolean(SETTINGS_KEYS[1], false);
		enableRubbing = settings.getBoolean(SETTINGS_KEYS[2], false);
		enableTipIndicator = settings.getBoolean(SETTINGS_KEYS[3], false);
		showBlueChars = settings.getBoolean(SETTINGS_KEYS[4], false);
		trackStats = settings.getBoolean(SETTINGS_KEYS[5], false);
		useSwypeTapLayout = settings.getBoolean(SETTINGS_KEYS[6], false);
		displayTrace = settings.getBoolean(SETTINGS_KEYS[7], false);
		autoSpaceCheck = settings.getBoolean(SETTINGS_KEYS[8], false);
		showWCW = settings.getInt(SETTINGS_KEYS[9], 0);
		z1Operation = settings.getInt(SETTINGS_KEYS[10], 0);
		defaultWordTimeout = settings.getInt(SETTINGS_KEYS[11], 0);
		enableAutoCaps = settings.getBoolean(SETTINGS_KEYS[12], false);
		enableHapticFeedback = settings.getBoolean(SETTINGS_KEYS[13], false);
		// This value is kept as a string, as storeSettingsFromCore writes it, so it is parsed
		// here; a non-numeric string throws NumberFormatException.
		activeScreen = Integer.parseInt(settings.getString(SETTINGS_KEYS[14], "0"));
		wordSuggestionMaster = settings.getBoolean(SETTINGS_KEYS[15], true);
		autoCorrection = settings.getBoolean(SETTINGS_KEYS[16], true);
		showSuggestedWordNonMGD = settings.getBoolean(SETTINGS_KEYS[17], true);
		showSuggestedWordMGD = settings.getBoolean(SETTINGS_KEYS[18], true);
		z1OperationDefault = settings.getInt(SETTINGS_KEYS[19], 0);
		showToastTips = settings.getBoolean(SETTINGS_KEYS[20], true);
		
		// Sized to the key count so each index lines up with the decode in storeSettingsFromCore.
		int[] inputSettings = new int[SETTINGS_KEYS.length];
		
		// Enabled is encoded as 0 and disabled as 1, the inverse of the decode in
		// storeSettingsFromCore, so a round trip keeps the setting.
		inputSettings[0] = enableAudioFeedback ? 0 : 1;	//Difference in logic here
		inputSettings[1] = wordCompletion ? 1 : 0;
		inputSettings[2] = enableRubbing ? 1 : 0;
		inputSettings[3] = enableTipIndicator ? 1 : 0;
		inputSettings[4] = showBlueChars ? 1 : 0;
		inputSettings[5] = trackStats ? 1 : 0;
		inputSettings[6] = useSwypeTapLayout ? 1 : 0;
		inputSettings[7] = displayTrace ? 1 : 0;
		inputSettings[8] = autoSpaceCheck ? 1 : 0;
		inputSettings[9] = showWCW;
		inputSettings[10] = z1Operation;
		inputSettings[11] = defaultWordTimeout;
		inputSettings[12] = enableAutoCaps ? 1 : 0;
		inputSettings[13] = enableHapticFeedback ? 1 : 0;
		inputSettings[14] = activeScreen;
		inputSettings[15] = wordSuggestionMaster ? 1 : 0;
		inputSettings[16] = autoCorrection ? 1 : 0;
		inputSettings[17] = showSuggestedWordNonMGD ? 1 : 0;
		inputSettings[18] = showSuggestedWordMGD ? 1 : 0;
		inputSettings[19] = z1OperationDefault;
		inputSettings[20] = showToastTips ? 1 : 0;
		
		core.saveSettings(inputSettings);
	}

    /**
     * Returns null when no default string exists; otherwise "1,0,5" becomes {1, 0, 5}, with the
     * length taken from the string, not the key count.
     */
    public int[] getDefaultSettings() {
		int[] values = null;
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context); 	
		String defaultSettings = settings.getString(SettingsManager.DEFAULT_SETTINGS_KEY, null);

		if (defaultSettings != null) {
			String[] parts = defaultSettings.split(",");
			values = new int[parts.length];
			
			for (int i=0;i<values.length;i++) {
				values[i] = Integer.parseInt(parts[i]);
			}
		}
		return values;
    }
    
    /**
     * Scans the keys for a match and returns the default at that index, so "showWCW" returns
     * defaultValues[9]; an unknown key or missing defaults gives 0, and index 0 returns the raw
     * core value where 0 means enabled.
     */
    public int getDefaultValueByKey(String key) {
    	int[] defaultValues = getDefaultSettings();
    	
    	if (defaultValues != null) {
        	for (int i=0;i<SETTINGS_KEYS.length;i++) {
        		if (key.equals(SETTINGS_KEYS[i])) {
        			return defaultValues[i];
        		}
        	}
    	}
    	return 0;
    }

	/**
	 * A stored int preference wins; only when the key is absent does the recorded default apply.
	 */
	public int getValueByKey(String key) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		int defaultValue = getDefaultValueByKey(key);
		
		return settings.getInt(key, defaultValue);
	}

	private boolean storeSettingsFromCore(int[] values) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

		// An array of any other length writes nothing and leaves the fields as they were.
		if (values.length == SETTINGS_KEYS.length) {
    		SharedPreferences.Editor editor = settings.edit();

    		// Need to reverse the logic for "enableAudioFeedback"
    		editor.putBoolean(SETTINGS_KEYS[0], (values[0] == 0) ? true : false );

    		// Every other boolean maps 0 to false and any non-zero value to true.
    		editor.putBoolean(SETTINGS_KEYS[1], values[1] == 0 ? false : true );
    		editor.putBoolean(SETTINGS_KEYS[2], values[2] == 0 ? false : true );
    		editor.putBoolean(SETTINGS_KEYS[3], values[3] == 0 ? false : true );
    		editor.putBoolean(SETTINGS_KEYS[4], values[4] == 0 ? false : true );
    		editor.putBoolean(SETTINGS_KEYS[5], values[5] == 0 ? false : true );
    		editor.putBoolean(SETTINGS_KEYS[6], values[6] == 0 ? false : true );
    		editor.putBoolean(SETTINGS_KEYS[7], values[7] == 0 ? false : true );
    		editor.putBoolean(SETTINGS_KEYS[8], values[8] == 0 ? false : true );
    		
    		editor.putInt(SETTINGS_KEYS[9], values[9]);
    		editor.putInt(SETTINGS_KEYS[10], values[10]);
    		editor.putInt(SETTINGS_KEYS[11], values[11]);
    		
    		editor.putBoolean(SETTINGS_KEYS[12], values[12] == 0 ? false : true );
    		editor.putBoolean(SETTINGS_KEYS[13], values[13] == 0 ? false : true );

    		// Stored as a string so saveSettings can read it with getString and parse it.
    		editor.putString(SETTINGS_KEYS[14], Integer.toString(values[14]));

    		editor.putBoolean(SETTINGS_KEYS[15], values[15] == 0 ? false : true );
    		editor.putBoolean(SETTINGS_KEYS[16], values[16] == 0 ? false : true );
    		editor.putBoolean(SETTINGS_KEYS[17], values[17] == 0 ? false : true );
    		editor.putBoolean(SETTINGS_KEYS[18], values[18] == 0 ? false : true );
    		editor.putInt(SETTINGS_KEYS[19], values[19]);
    		editor.putBoolean(SETTINGS_KEYS[20], values[20] == 0 ? false : true );

    		//Store default settings values
    		if (!settings.contains(SettingsManager.DEFAULT_SETTINGS_KEY)) {
    			// Runs only when no default string exists yet, so the first full array from the
    			// core becomes the fixed defaults; {1, 0, 5} is joined as "1,0,5", the index check
    			// keeping a comma off the end.
    			StringBuilder sb = new StringBuilder();
    			for (int i=0; i<values.length; i++) {
    				sb.append("" + values[i]);
    				
    				if (i != values.length - 1) {
    					sb.append(",");
    				}
    			}
    			editor.putString(SettingsManager.DEFAULT_SETTINGS_KEY, sb.toString());
    		}

    		// commit writes synchronously, so preferences are saved before the fields are updated.
    		editor.commit();

    		// The fields are decoded with the same rules as the preference writes above, including
    		// the inverted index 0.
    		this.enableAudioFeedback = values[0] == 0 ? true : false;

    		this.wordCompletion = values[1] == 0 ? false : true;
    		this.enableRubbing = values[2] == 0 ? false : true;
    		this.enableTipIndicator = values[3] == 0 ? false : true;
    		this.showBlueChars = values[4] == 0 ? false : true;
    		this.trackStats = values[5] == 0 ? false : true;
    		this.useSwypeTapLayout = values[6] == 0 ? false : true;
    		this.displayTrace = values[7] == 0 ? false : true;
    		this.autoSpaceCheck = values[8] == 0 ? false : true;
    		this.showWCW = values[9];
    		this.z1Operation = values[10];
    		this.defaultWordTimeout = values[11];
    		this.enableAutoCaps = values[12] == 0 ? false : true;
    		this.enableHapticFeedback = values[13] == 0 ? false : true;
    		this.activeScreen = values[14];
    		this.wordSuggestionMaster = values[15] == 0 ? false : true;
    		this.autoCorrection = values[16] == 0 ? false : true;
    		this.showSuggestedWordNonMGD = values[17] == 0 ? false : true;
    		this.showSuggestedWordMGD = values[18] == 0 ? false : true;
    		this.z1OperationDefault = values[19];
    		this.showToastTips = values[20] == 0 ? false : true;
    	}
		
		// True is returned whether or not the length check let the values through.
		return true;
		
	}
}
