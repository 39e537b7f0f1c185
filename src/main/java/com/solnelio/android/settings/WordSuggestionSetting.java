/*
 * Shows the word suggestion settings for the core's current message language. It chooses between
 * two preference layouts and drops entries that the core's settings rule out. The core is started
 * in onCreate and again in onRestart after onStop destroyed it. The settings manager loads values
 * on each resume and saves them on each pause, and the list is rebuilt only when the language
 * differs from the last one shown.
 */
package com.solnelio.android.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.solnelio.android.connect.R;
import com.solnelio.android.inputmethod.SwypeApplication;
import com.solnelio.android.jni.SwypeCore;
import com.solnelio.android.widget.Themes;

public class WordSuggestionSetting extends PreferenceActivity
{
    private SwypeCore               core;
    private String                  currentLang;

    /**
     * Entry keys removed together when setting 42 is off.
     */
    private static final String[] HWCL_PREFS =
    {
        SettingsManager.Key.autoCorrection.name(),
        SettingsManager.Key.showSuggestedWordMGD.name(),
        SettingsManager.Key.showSuggestedWordNonMGD.name()
    };

    private boolean isCoreStarted;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        startSwypeCore();
        // Marked started so onStop destroys the core and onRestart knows to start it again.
        isCoreStarted = true;
        Themes.setActivityTheme(this, core);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRestart()
    {
        super.onRestart();

        if (!isCoreStarted)
        {
            startSwypeCore();
            isCoreStarted = true;
        }
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        SwypeApplication app = (SwypeApplication) getApplication();
        SettingsManager sm = app.getSettingsManager();
        sm.loadSettings();
        // getMessageLanguage must not return null here, because updatePreferences calls equals on
        // it.
        updatePreferences(core.getMessageLanguage());
    }

    @Override
    public void onPause()
    {
        super.onPause();
        SwypeApplication app = (SwypeApplication) getApplication();
        SettingsManager sm = app.getSettingsManager();
        sm.saveSettings();       
    }
    
    @Override
    public void onStop()
    {
        super.onStop();

        if (isCoreStarted)
        {
            core.onDestroy();
            isCoreStarted = false;
        }
    }

    /**
     * Rebuilds only on a language change. For example, the first resume with language A inflates
     * the list, a later resume with A does nothing, and a resume with B clears the list and
     * inflates it again.
     */
    private void updatePreferences(String lang)
    {
        if (!lang.equals(currentLang))
        {
            // On the first inflate there is nothing to clear.
            if (currentLang != null)
                getPreferenceScreen().removeAll();
            currentLang = lang;
            // The MGD layout is chosen only when setting 44 is off and isLanguageMGD reports the
            // language as MGD.
            final boolean nwp = !core.getSettingBool(44, true) &&
                core.isLanguageMGD(lang);
            addPreferencesFromResource(nwp ? R.xml.wordsuggestionpreference_mgd : R.xml.wordsuggestionpreference);
            if (!core.getSettingBool(42, true))
            {
                // remove settings that are not applicable for HWCL
                for (final String pref : HWCL_PREFS)
                {
                    Preference p = findPreference(pref);
                    if (p != null)
                        getPreferenceScreen().removePreference(p);
                }
            }
            // nextWordPrediction stays only when settings 6 and 17 are both on.
            if (!core.getSettingBool(6, false) ||
                !core.getSettingBool(17, false))
            {
                Preference p = findPreference(SettingsManager.Key.nextWordPrediction.name());
                if (p != null)
                    getPreferenceScreen().removePreference(p);
            }
        }
    }

    private void startSwypeCore()
    {
        core = ((SwypeApplication) getApplication()).getSwypeCore();
        // Starts the core with onCreateDefault, which takes no screen details.
        core.onCreateDefault();
    }
}
