/*
 * Preference screen for word suggestion that keeps dependent checkboxes enabled or disabled and
 * shows only the option set that matches the active language. The native core is started in
 * onCreate, or in onStart after a stop, and shut down in onStop. Stored values are loaded in
 * onResume, before the display is rebuilt, and saved in onPause. updateSettingsDisplay removes the
 * other language mode's options and remembers them in removedPTPreferences, so that a later call
 * can restore them before removing again.
 */
package com.solnelio.android.inputmethod;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.solnelio.android.jni.SwypeCore;
import com.solnelio.android.widget.SettingsManager;

/**
 * Allows the user to select settings for Word Suggestion.
 */
public class WordSuggestionSetting extends PreferenceActivity implements Preference.OnPreferenceChangeListener
{
    private SettingsManager settingsManager;
    private SwypeCore core;
    /**
     * Prevents a second core start in the onStart that follows onCreate. onStop clears it so the
     * next onStart starts the core again.
     */
    private boolean isCoreStarted;

    // show candidate window settings
    private String[] MGD_SETTINGS = { "wordCompletion", "showSuggestedWordMGD" };
    private String[] NON_MGD_SETTINGS = { "wordSuggestionMaster", "autoCorrection", "showSuggestedWordNonMGD" };
    /**
     * One slot for each of the five option keys, enough for every removal updateSettingsDisplay
     * can make. For an MGD language it uses at most four: three non-MGD options plus one MGD
     * option.
     */
    private Preference[] removedPTPreferences = new Preference[MGD_SETTINGS.length + NON_MGD_SETTINGS.length];

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The core must exist before the theme is set, and the theme is applied before
        // super.onCreate.
        startSwypeCore();
        isCoreStarted = true;

        Data.setActivityTheme(this, core);

        setTitle(R.string.ime_settings_menu_label);
        super.onCreate(savedInstanceState);

        // The manager is created only once for this activity instance.
        if (settingsManager == null)
        {
            settingsManager = new SettingsManager(this, core);
        }

        addPreferencesFromResource(R.xml.wordsuggestionpreference);

        Preference pref;

        // handle OnPreferenceChangeListener
        if ((pref = findPreference("wordSuggestionMaster")) != null)
        {
            pref.setOnPreferenceChangeListener(this);
        }

        if ((pref = findPreference("autoCorrection")) != null)
        {
            pref.setOnPreferenceChangeListener(this);
        }

        if ((pref = findPreference("wordCompletion")) != null)
        {
            pref.setOnPreferenceChangeListener(this);
        }
    }

    /**
     * Override the default behavior of onStart() to instantiate and maintain a connection to the Swype Core when this
     * activity starts and stops.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Skipped right after onCreate, which has already started the core.
        if (!isCoreStarted)
        {
           startSwypeCore();
           isCoreStarted = true;
        }
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        SwypeApplication app = (SwypeApplication)getApplication();
        SwypeCore core = app.getSwypeCore();
        // Shuts the core down whenever the activity is no longer visible.
        core.onDestroy();
        isCoreStarted = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Settings are reloaded first because updateSettingsDependency reads the manager's fields.
        settingsManager.loadSettings();
        updateSettingsDisplay(core.getMessageLanguage());
    }

    @Override
    public void onPause()
    {
        super.onPause();
        settingsManager.saveSettings();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        Preference pref;

        // newValue holds the value about to be stored, so it is used instead of the preference's
        // own state, which has not changed yet. For example, unchecking the master disables auto
        // correction and its suggestion option, whatever auto correction's state is.
        if (preference == findPreference("wordSuggestionMaster"))
        {
            boolean isMasterEnabled = ((Boolean) newValue).booleanValue();
            boolean isAutoCorrectionOn = false;

            Preference autoCorrectionPref = findPreference("autoCorrection");
            if (autoCorrectionPref != null)
            {
                autoCorrectionPref.setEnabled(isMasterEnabled);
                // This assumes autoCorrection is a CheckBoxPreference.
                isAutoCorrectionOn = ((CheckBoxPreference)autoCorrectionPref).isChecked();
            }

            pref = findPreference("showSuggestedWordNonMGD");
            if (pref != null)
            {
                pref.setEnabled(isMasterEnabled && isAutoCorrectionOn);
            }
        } 
        else if (preference == findPreference("autoCorrection"))
        {
            pref = findPreference("showSuggestedWordNonMGD");
            if (pref != null)
            {
                pref.setEnabled(((Boolean) newValue).booleanValue());
            }
        }
        else if (preference == findPreference("wordCompletion"))
        {
            pref = findPreference("showSuggestedWordMGD");
            if (pref != null)
            {
                pref.setEnabled(((Boolean) newValue).booleanValue());
            }
        }

        // Returning true lets every change be stored.
        return true;
    }

    /**
     * Enable or disable options depending on the setting of the word suggestion checkbox.
     */
    private void updateSettingsDependency()
    {
        Preference pref;
        
        if ((pref = findPreference("autoCorrection")) != null)
        {
            pref.setEnabled(settingsManager.wordSuggestionMaster);
        }
        
        if ((pref = findPreference("showSuggestedWordNonMGD")) != null)
        {
            // The suggestion option is enabled only when both the master and auto correction are
            // on.
            pref.setEnabled(settingsManager.wordSuggestionMaster && settingsManager.autoCorrection);
        }

        if ((pref = findPreference("showSuggestedWordMGD")) != null)
        {
            pref.setEnabled(settingsManager.wordCompletion);
        }
    }

    private void startSwypeCore()
    {
        SwypeApplication app = (SwypeApplication)getApplication();

        core = app.getSwypeCore();
        Configuration conf = getResources().getConfiguration();
        // The core is started with the current screen orientation.
        core.onCreate(conf.orientation, "");
    }

    /**
     * Shows/hides the word suggestion checkboxes based on whether or not the active language is MGD.
     *
     * @param currentLang Tag of the active language.
     */
    void updateSettingsDisplay(String currentLang)
    {
        // Enabled states come from the stored settings before any options are hidden.
        updateSettingsDependency();

        boolean isMGD = core.isLanguageMGD(currentLang);
        String[] currentList;
        String[] removalList;
        int numRemoved = 0;

        if (isMGD)
        {
            removalList = NON_MGD_SETTINGS;
            currentList = MGD_SETTINGS;
        }
        else
        {
            removalList = MGD_SETTINGS;
            currentList = NON_MGD_SETTINGS;
        }

        // Make sure all previous removedPTPreferences are re-added before
        // we start removing for the new language.
        for (int i = 0; i < removedPTPreferences.length; ++i)
        {
            if (removedPTPreferences[i] != null)
            {
                getPreferenceScreen().addPreference(removedPTPreferences[i]);
                removedPTPreferences[i] = null;
            }
        }

        // Remove the other mode's options
        for (numRemoved = 0; numRemoved < removalList.length; numRemoved++)
        {
            Preference removingPref = (getPreferenceScreen().findPreference(removalList[numRemoved]));
            if (null != removingPref)
            {
                removedPTPreferences[numRemoved] = (Preference)removingPref;
                getPreferenceScreen().removePreference((Preference) getPreferenceScreen().findPreference(removalList[numRemoved]));
            }
        }

        // If the HWCL setting is off, remove the remaining options of the current list.
        boolean hwcl_enabled = core.getSettingBool(37, true);

        // The first entry of the current list (wordCompletion or wordSuggestionMaster) is kept.
        // The rest are stored after the removal-list slots. For a non-MGD language, slots 0 and 1
        // take the MGD options and slots 2 and 3 take autoCorrection and showSuggestedWordNonMGD.
        if (!hwcl_enabled)
        {
            for (int i = 1; i < currentList.length; i++)
            {
                Preference removingPref = (getPreferenceScreen().findPreference(currentList[i]));
                if (null != removingPref)
                {
                    removedPTPreferences[numRemoved] = removingPref;
                    getPreferenceScreen().removePreference(removingPref);
                    numRemoved++;
                }
            }
        }
    }
}
