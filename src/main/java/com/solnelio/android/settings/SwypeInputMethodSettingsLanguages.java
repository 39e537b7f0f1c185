/*
 * Shows the keyboard's language settings screen, where one active language is picked as the
 * current one and languages are switched on or off, alongside rows for languages that are
 * downloading, installing or being removed. Each rebuild goes through setupPreferences, which
 * inflates the XML layout and then calls populateLanguages to fill the choice list and the
 * language group from the core's supported list and SwypeConnect's download status. Broadcast
 * receivers and the connection callback trigger a rebuild or an in-place progress update. The core
 * is started in onCreate and onRestart and destroyed in onStop, and unchecked languages are
 * written back to the core on pause and before the current language changes.
 */
package com.solnelio.android.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import com.solnelio.android.connect.R;
import com.solnelio.android.inputmethod.SwypeApplication;
import com.solnelio.android.jni.SwypeCore;
import com.solnelio.android.jni.SwypeCore.LanguageList;
import com.solnelio.android.service.SwypeConnect;
import com.solnelio.android.service.SwypeConnect.ConnectionListener;
import com.solnelio.android.service.SwypeConnect.ConnectivityCheckReceiver;
import com.solnelio.android.settings.ProgressBarPreference.SettingsStore;
import com.solnelio.android.widget.Themes;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;

public class SwypeInputMethodSettingsLanguages extends PreferenceActivity implements
Preference.OnPreferenceChangeListener, ConnectionListener, SettingsStore
{
    /**
     * Intent extra; when true, the current-language choice dialog is opened automatically after
     * the first rebuild.
     */
    public final static String EXTRA_CHOOSE_CURRENT = "choose_current";
    /**
     * Tracks whether core.onCreateDefault has run without a matching onDestroy, so onStop and
     * onRestart start and stop the core only once each.
     */
    private boolean isCoreStarted;
    private SwypeCore           core;
    private ListPreference      choiceList;
    private PreferenceGroup      langGroup;
    private String              currentLanguage;
    private SwypeApplication     app;
    private final IntentFilter filter = new IntentFilter("com.solnelio.android.connect.DownloadLanguageProgress");
    /**
     * Maps a language name to its SwypeConnect status string; any key present here is drawn as a
     * status row rather than a checkbox, and it is replaced on every populateLanguages call.
     */
    private HashMap<String,String> status = new HashMap<String,String>();
    /**
     * Last progress reported per downloading language. It is static, so values survive the
     * activity being recreated and are shared by every instance.
     */
    private static HashMap<String,Integer> downloadLanguages = new HashMap<String,Integer>();
    /**
     * Name of the language last drawn as a progress bar; only broadcasts for this name update the
     * bar in place.
     */
    private String currentDownload;
    private boolean hasInternet;

    /**
     * Handles download progress broadcasts, either moving the current bar or rebuilding the whole
     * screen.
     */
    private final BroadcastReceiver mProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String langname = intent.getStringExtra("Language");
            if (langname != null)
            {
                Integer progress = intent.getIntExtra("Progress", 0);
                // A value above 100 for a language already tracked drops it from the map. For
                // example, 40 stores 40, and a later 101 removes the entry, so the check below
                // fails and the screen is rebuilt.
                if(progress > 100 && downloadLanguages.containsKey(langname)){
                    downloadLanguages.remove(langname);
                }else{
                    downloadLanguages.put(langname, progress);
                }
            }
            // A direct bar update is possible only while the language is still tracked and is the
            // one drawn as a bar; any other case, including a missing language name, rebuilds
            // every row.
            if(currentDownload != null && langname != null && downloadLanguages.containsKey(langname) && currentDownload.equals(langname)){
                try{
                    Preference pref = findPreference(langname);
                    if(pref != null && pref instanceof ProgressBarPreference)
                        ((ProgressBarPreference)pref).setProgress(downloadLanguages.get(langname));
                }catch(Exception e){
                }
            }else{
                setupPreferences();
            }
        }
    };

    /**
     * Registered and unregistered together with the other receivers in onResume and onPause.
     */
    private final ConnectivityCheckReceiver mConnectivityReceiver = new ConnectivityCheckReceiver(this, this);

    /**
     * Any refresh broadcast from SwypeConnect rebuilds the whole screen.
     */
    private final BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setupPreferences();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        app = (SwypeApplication)getApplication();

        core = app.getSwypeCore();

        // The core must be running before the theme is applied and before setupPreferences queries
        // it in onResume.
        core.onCreateDefault();
        isCoreStarted = true;

        // Apply the activity theme.
        Themes.setActivityTheme(this, core);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // onStop destroyed the core, so it is restarted here before the language list is read
        // again.
        if (!isCoreStarted) {
            core.onCreateDefault();
            isCoreStarted = true;
        }

        populateLanguages();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Receivers are active only between onResume and onPause; the internet state is sampled
        // again here because connectivity may have changed while paused.
        registerReceiver(mProgressReceiver, filter);
        registerReceiver(mConnectivityReceiver, ConnectivityCheckReceiver.filter);
        registerReceiver(mRefreshReceiver, SwypeConnect.refreshFilter);
        hasInternet = SwypeConnect.checkInternetStatus(SwypeInputMethodSettingsLanguages.this);
        setupPreferences();
    }

    @Override
    public void onPause(){
        super.onPause();
        unregisterReceiver(mProgressReceiver);
        unregisterReceiver(mConnectivityReceiver);
        unregisterReceiver(mRefreshReceiver);
        // Saves checkbox states each time the screen leaves the foreground, while langGroup still
        // holds the rows.
        persistInactiveLanguages();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Balances the start in onCreate or onRestart so the core is not destroyed twice.
        if (isCoreStarted) {
            core.onDestroy();
            isCoreStarted = false;
        }
    }

    /**
     * Fills the choice list with the active languages and rebuilds the language group: first one
     * row per language in the download status map, then one row per supported language.
     */
    protected void populateLanguages()
    {
        currentLanguage = app.getMessageLanguage(true);

        LanguageList languages = getLanguageList();
        int count = languages.langNames.length;
        List<CharSequence> displayNames = new ArrayList<CharSequence>();
        List<CharSequence> names = new ArrayList<CharSequence>();

        // First setup the choice list.
        for (int i = 0; i < count; ++i)
        {
            if (languages.isActive[i])
            {
                // Add the active languages to the choice list.
                displayNames.add(languages.langDisplayNames[i]);
                names.add(languages.langNames[i]);
            }
        }
        choiceList.setEntries(displayNames.toArray(new CharSequence[0]));
        choiceList.setEntryValues(names.toArray(new CharSequence[0]));
        choiceList.setValue(currentLanguage);
        // The title is cleared so it stays empty unless the loop below finds a checkbox for the
        // current language and copies its title.
        choiceList.setTitle(null);

        // Next setup the active languages group.
        langGroup.removeAll();
        status = SwypeConnect.getDownloadingLanguagesStatus(getApplicationContext());
        // A null status means nothing is being downloaded, so stale progress values are discarded.
        if (status != null)
        {
            for(String lang_name : status.keySet()){
                Preference pref = new Preference(this);
                // Without internet every pending language shows the same "internet required"
                // summary, whatever its status.
                if(hasInternet){
                    String stat = status.get(lang_name);
                    if(stat.equals("LANGUAGE_STATUS_DOWNLOADING")){
                        ProgressBarPreference progress = new ProgressBarPreference(this);
                        progress.setStore(this);
                        progress.setMax(100);
                        if(downloadLanguages.containsKey(lang_name)){
                            progress.setProgress(downloadLanguages.get(lang_name));
                        }else{
                            progress.setProgress(0);
                        }
                        // If several languages report downloading, the last one seen becomes
                        // currentDownload.
                        currentDownload = lang_name;
                        pref = progress;
                    }else{
                        if(stat.equals("LANGUAGE_STATUS_INSTALLING")){
                            pref.setSummary(R.string.settings_connect_language_download_installing);
                        }else{
                            pref.setSummary(R.string.settings_connect_language_download_queued);
                        }
                    }
                }
                else
                {
                    pref.setSummary(R.string.settings_connect_internet_required_install);
                }
                // Falls back to the raw language name when the core has no display name for it.
                String displayName = core.getDisplayNameFromLanguage(lang_name);
                if (displayName == null)
                    displayName = lang_name;
                pref.setKey(lang_name);
                pref.setTitle(displayName);
                langGroup.addPreference(pref);
            }
        }else{
            downloadLanguages.clear();
        }

        String[] langBeingRemoved = null;
        HashSet<String> langRemovingHash = null;
        // Removal status is only queried when a Connect instance exists; otherwise no language is
        // treated as being removed.
        if (app.getConnect() != null && ((langBeingRemoved = SwypeConnect.getLanguagesBeingRemoved(getApplicationContext())) != null))
        {
            langRemovingHash = new HashSet<String>();
            for (String lan : langBeingRemoved)
            {
                langRemovingHash.add(lan);
            }
        }

        for (int i = 0; i < count; ++i)
        {
            // A language being removed gets a plain row without a change listener, so it cannot be
            // toggled until removal finishes.
            if (langRemovingHash != null && langRemovingHash.contains(languages.langNames[i]))
            {
                Preference pref = new Preference(this);
                pref.setKey(languages.langNames[i]);
                pref.setTitle(languages.langDisplayNames[i]);
                pref.setSummary(R.string.settings_connect_language_remove_inprogress);
                langGroup.addPreference(pref);
            }
            else
            {
                CheckBoxPreference pref = new CheckBoxPreference(this);
                // Not persistent, because active state is kept by the core through
                // persistInactiveLanguages rather than in shared preferences.
                pref.setPersistent(false);
                pref.setKey(languages.langNames[i]);
                pref.setTitle(languages.langDisplayNames[i]);
                pref.setChecked(languages.isActive[i]);
                pref.setOnPreferenceChangeListener(this);
                // The current language's checkbox is disabled so it cannot be deactivated while
                // selected.
                if (languages.langNames[i].equals(currentLanguage))
                {
                    pref.setEnabled(false);
                    pref.setSummary(R.string.pref_current_active_language_summary);
                    choiceList.setTitle(pref.getTitle());
                }
                langGroup.addPreference(pref);
            }
        }
    }

    /**
     * Keeps the choice list and the checkboxes consistent; returning true always accepts the
     * change.
     */
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
    	if (preference == choiceList)
    	{
            // Inactive languages are saved before the current language changes, so the core has
            // the latest checkbox states.
            persistInactiveLanguages();

    	    currentLanguage = (String)newValue;
    	    app.setMessageLanguage(currentLanguage);
            choiceList.setTitle(null);

            // Need to update the active languages group disable/enable for the current language.
            int count = langGroup.getPreferenceCount();
            // Re-enables every checkbox except the new current language, which is disabled and
            // lends its title to the choice list.
            for (int i = 0; i < count; ++i)
            {
                if (langGroup.getPreference(i) instanceof CheckBoxPreference)
                {
                    CheckBoxPreference pref = (CheckBoxPreference)langGroup.getPreference(i);
                    if (pref.getKey().equals(currentLanguage))
                    {
                        pref.setEnabled(false);
                        pref.setSummary(R.string.pref_current_active_language_summary);
                        choiceList.setTitle(pref.getTitle());
                    }
                    else
                    {
                        pref.setEnabled(true);
                        pref.setSummary(null);
                    }
                }
            }
    	}
    	else
    	{
            List<CharSequence> displayNames = new ArrayList<CharSequence>();
            List<CharSequence> names = new ArrayList<CharSequence>();
    	    int count = langGroup.getPreferenceCount();
            for (int i = 0; i < count; ++i)
            {
                if (langGroup.getPreference(i) instanceof CheckBoxPreference)
                {
                    CheckBoxPreference pref = (CheckBoxPreference)langGroup.getPreference(i);
                    // The listener runs before the toggled checkbox stores its new value, so its
                    // state is inverted here. For example, if checked A is being unchecked, true
                    // != true excludes A, while an unchanged checked B gives true != false and
                    // stays in the list.
                    if (pref.isChecked() != (preference == pref))
                    {
                        displayNames.add(pref.getTitle());
                        names.add(pref.getKey());
                    }
                }
            }
    	    choiceList.setEntries(displayNames.toArray(new CharSequence[0]));
    	    choiceList.setEntryValues(names.toArray(new CharSequence[0]));
    	    // Setting the value again keeps the current language selected after the entries are
    	    // replaced.
    	    choiceList.setValue(currentLanguage);
    	}
    	return true;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
    {
        boolean result = true;
        SwypeConnect connect = app.getConnect();
        // Status rows (downloading, installing, queued, removing) return false without calling
        // super.
        if(preference != null && status != null  && status.containsKey(preference.getKey())){
            result = false;
        }else if (preference != null && preference.getKey().equals("pref_download_languages"))
        {
            // Asks Connect to start at once before opening the download screen, even when there is
            // no internet.
            if (connect != null)
                connect.startConnectImmediately();

            if (hasInternet)
            {
                Intent intent = new Intent("com.solnelio.android.connect.settings.DownloadLanguagesActivity");
                startActivity(intent);
            }
            else
            {
                showDialog(NEED_CELLULAR_DATA);
            }
            result = true;
        }
        else if (!(preference instanceof ProgressBarPreference) &&
                 ((preference instanceof CheckBoxPreference) ||
                  preference.getKey().equals("pref_manage_languages") ||
                  preference.getKey().equals("pref_language_choice_list")))
        {
            result = super.onPreferenceTreeClick(preferenceScreen, preference);
        }
        else
        {
            // Download-related entries need a permitted data connection.
            if (!hasInternet && SwypeConnect.isDataConnectionPermitted(getApplicationContext()) == false)
            {
                showDialog(NEED_CELLULAR_DATA);
            }
            result = super.onPreferenceTreeClick(preferenceScreen, preference);
        }
        return result;
    }

    /**
     * Dialog id passed to showDialog and matched in onCreateDialog.
     */
    final int NEED_CELLULAR_DATA = 1;

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog alertDialog = null;
        switch (id)
        {
        case NEED_CELLULAR_DATA:
            alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(R.string.settings_connect_nowifi_message_title);
            String msg = getResources().getString(R.string.settings_connect_nowifi_message_content);
            alertDialog.setMessage(msg);

            msg = getResources().getString(android.R.string.ok);
            // OK opens the Connect settings screen, where the connection options can be changed.
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, msg, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                {
                    Intent intent = new Intent("com.solnelio.android.connect.settings.ConnectPreferenceActivity");
                    startActivity(intent);
                }
            });

            msg = getResources().getString(android.R.string.cancel);
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, msg, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                {
                    // nothing to do
                }
            });
            break;
        }

        return alertDialog;
    }

    private void setupPreferences()
    {
        // addPreferencesFromResource appends to the screen, so existing rows are removed first to
        // avoid duplicates on every rebuild.
        PreferenceScreen rootScreen = getPreferenceScreen();

        if (rootScreen != null && rootScreen.getPreferenceCount() > 0)
            rootScreen.removeAll();
        addPreferencesFromResource(R.xml.selectlanguagepreference);

        PreferenceScreen topScreen = getPreferenceScreen();
        choiceList = (ListPreference)findPreference("pref_language_choice_list");
        choiceList.setOnPreferenceChangeListener(this);

        // Without Connect, both the manage and download entries are removed from the screen.
        if (!app.isConnect()){
            getPreferenceScreen().removePreference(findPreference("pref_manage_languages"));
            getPreferenceScreen().removePreference(findPreference("pref_download_languages"));
        }

        String[] langInstalled = SwypeConnect.getInstalledLanguages(this);
        // With installed languages present, the download entry is removed; otherwise the manage
        // entry is removed and the download entry is enabled only when the language list is ready
        // and offers at least one language.
        if (langInstalled != null && langInstalled.length > 0)
        {
            // findPreference returns null after an entry was removed above, hence the null checks.
            Preference pref = findPreference("pref_download_languages");
            if (topScreen != null && pref != null)
            {
                topScreen.removePreference(pref);
            }
        }
        else
        {
            if (SwypeConnect.isLanguageListReady(getApplicationContext()))
            {
                Preference preference = findPreference("pref_download_languages");
                String[] langAvailable = SwypeConnect.getAvailableLanguages(this);
                if (langAvailable != null && langAvailable.length > 0)
                {
                    if (topScreen != null && preference != null)
                        preference.setEnabled(true);
                }
                else
                {
                    if (topScreen != null && preference != null)
                        preference.setEnabled(false);
                }
            }

            Preference preference = findPreference("pref_manage_languages");
            if (topScreen != null && preference != null)
            {
                topScreen.removePreference(preference);
            }
        }

        // When the core reports false for setting 73, the download entry is removed regardless of
        // the branches above.
        if (core.getSettingBool(73, false) == false)
        {
            Preference pref = findPreference("pref_download_languages");
            if (topScreen != null && pref != null)
            {
                topScreen.removePreference(pref);
            }
        }

        // Setup the active languages group.
        langGroup = (PreferenceGroup)findPreference("pref_active_languages");

        // langGroup has to be looked up again first, because the rebuild replaced the previous
        // group object.
        populateLanguages();

        Intent launchIntent = getIntent();

        // The extra is cleared once handled, so the choice dialog opens only once. The
        // click position is taken from the list's order value.
        if (launchIntent.getBooleanExtra(EXTRA_CHOOSE_CURRENT, false))
        {
            launchIntent.removeExtra(EXTRA_CHOOSE_CURRENT);
            getPreferenceScreen().onItemClick(null, null, choiceList.getOrder(), 0);
        }
    }

    /**
     * Builds a comma-separated list of the languages whose checkbox is unchecked and passes it to
     * the core. For example, unchecked "a" and "b" give "a,b", and with every box checked the
     * string is empty.
     */
    protected void persistInactiveLanguages()
    {
        LanguageList languages = getLanguageList();
        StringBuilder sb = new StringBuilder();
        int indexOffset = 0;
        int count = langGroup.getPreferenceCount();
        for (int i = 0; i < count; ++i)
        {
            if (langGroup.getPreference(i) instanceof CheckBoxPreference)
            {
                if (!((CheckBoxPreference)langGroup.getPreference(i)).isChecked())
                {
                    // This language is not active.
                    if (sb.length() > 0)
                    {
                        sb.append(',');
                    }
                    // Checkbox rows are assumed to follow getLanguageList() order. indexOffset
                    // counts the status rows seen so far (removal rows keep their language slot)
                    // so that i maps back to a list index. For example, two status rows followed by a
                    // checkbox at i=2 gives index 0. The bound check skips any index past the
                    // list.
                    if (i - indexOffset < languages.langNames.length)
                    {
                        sb.append(languages.langNames[i - indexOffset]);
                    }
                }
            }
            else if (status != null && status.containsKey(langGroup.getPreference(i).getKey()))
            {
                ++indexOffset;
            }
        }

        // Hand the inactive languages to the core.
        core.setListOfInactiveLanguages(sb.toString());
    }

    private void startSwypeCore() {
    	core.onCreateDefault();
    }

    /**
     * Called with the new connection state; the screen is rebuilt so summaries and the download
     * entry match it.
     */
    @Override
    public void onConnectionChanged(boolean connected)
    {
        hasInternet = connected;
        setupPreferences();
    }

    private LanguageList getLanguageList(){

        /*
         * When extra languages are installed, the list is sorted
         * by display name using the locale collator.
         */

        LanguageList languages = core.getSupportedLanguages();
        int languagesCount = languages.langNames.length;

        // Keys are display names compared with the default-locale Collator. Two languages with the
        // same display name collapse into one entry, and the later one's code wins.
        TreeMap<String, String> treeMap = new TreeMap<String, String>(Collator.getInstance());

        int installedLangCount = SwypeConnect.getInstalledLanguageCount(getApplicationContext());

        LanguageList languageList = new LanguageList();
        // With no installed extra languages, the core's list is returned in its own order.
        if (installedLangCount > 0)
        {
            for (int langPos = 0; langPos < languagesCount; langPos++)
            {
               treeMap.put(languages.langDisplayNames[langPos], languages.langNames[langPos]);
            }

            languageList.langDisplayNames = treeMap.keySet().toArray(new String[0]);
            languageList.langNames = treeMap.values().toArray(new String[0]);
            // Sized from the core's count, so it can be longer than the sorted names when entries
            // collapsed.
            languageList.isActive = new boolean[languagesCount];
            List<String> derisoryLangauges = Arrays.asList(languages.langNames);
            for (int langPos = 0; langPos < languageList.langNames.length; langPos++)
            {
                // Active flags follow their language code from the core's order into the sorted
                // order. For example, core names [fr, de] with display names [Français, Deutsch]
                // sort to [de, fr], and isActive[0] takes the core's isActive[1].
                int inx = derisoryLangauges.indexOf(languageList.langNames[langPos]);
                if (inx >= 0)
                {
                    languageList.isActive[langPos] = languages.isActive[inx];
                }
            }
            languages =  languageList;
        }
        return languages;
    }

    @Override
    public int getProgress(String key)
    {
        int progress = 0;
        if (downloadLanguages != null && downloadLanguages.containsKey(key))
        {
            progress = downloadLanguages.get(key);
        }
        return progress;
    }

    @Override
    public int getMax(String key)
    {
        int max = 100;
        return max;
    }
}
