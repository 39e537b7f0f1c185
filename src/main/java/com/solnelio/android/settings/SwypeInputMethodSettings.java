/*
 * A settings screen that rebuilds its preference list from XML each time it resumes. It then
 * removes or disables entries based on core setting flags, device capability, the application's
 * connect state and the message language. The native core is started in onCreate and onRestart and
 * destroyed in onStop, with isCoreStarted keeping those calls paired. Settings are saved in
 * onPause, and a chosen skin index is forwarded to the input method through the application's
 * handler. Two dialogs cover erasing stored user words and showing version and attribution text.
 */
package com.solnelio.android.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solnelio.android.connect.R;
import com.solnelio.android.inputmethod.SwypeApplication;
import com.solnelio.android.inputmethod.SwypeInputMethod;
import com.solnelio.android.jni.SwypeCore;
import com.solnelio.android.settings.SettingsManager.Key;
import com.solnelio.android.widget.Themes;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class SwypeInputMethodSettings extends
        PreferenceActivity  {
    protected static final String LOGTAG = "SwypeInputMethodSettings";
    private static final int DIALOG_ERASE_UDB = 0;
    private static final int DIALOG_VERSION_COPYRIGHT = 1;

    private static final String PREF_VERSION = "version";
    private static final String PREF_ERASE_UDB = "erase_udb";
    private static final String PREF_CONNECT = "connect_preference_activity";

    /**
     * Maps a language-name prefix to the preference keys hidden when the message language starts
     * with it; it is filled once in the static block and only read afterwards.
     */
    private static final Map<String, String[]> LANG_EXCLUDED_PREFS = new HashMap<String, String[]>();
    private static final String PREF_WORD_SUGGESTION = "WordSuggestionScreen";
    /**
     * Asset read from under "files/" whose text is appended to the core version string.
     */
    private static final String ADDITIONAL_VERSION_STR_FILE = "versionupdate.txt";

    private String versionSummary;
    private SwypeApplication app;
    private SwypeCore core;

    private boolean configKeyboardIsMovable;
    private boolean hasNavigationBar;
    private boolean isHapticSupportedByDevice;
    /**
     * True between a core start and its matching onDestroy, so onRestart and onStop never start or
     * destroy the core twice in a row.
     */
    private boolean isCoreStarted;

    static {
        // Keys mix Key enum names with the word suggestion screen key; for example, a language
        // starting with "Chinese" hides auto-space, auto-caps and that whole screen.
        LANG_EXCLUDED_PREFS.put("Arabic", new String[] { 
                Key.enableAutoCaps.name() });
        LANG_EXCLUDED_PREFS.put("Chinese", new String[] {
                Key.autoSpaceCheck.name(), 
                Key.enableAutoCaps.name(),
                PREF_WORD_SUGGESTION });
        LANG_EXCLUDED_PREFS.put("Japanese", new String[] { 
                Key.autoSpaceCheck.name(),
                Key.enableAutoCaps.name(),
                PREF_WORD_SUGGESTION });
        LANG_EXCLUDED_PREFS.put("Korean", new String[] { 
                Key.autoSpaceCheck.name(),
                Key.enableAutoCaps.name() });
        LANG_EXCLUDED_PREFS.put("Persian", new String[] { Key.enableAutoCaps.name() });
        LANG_EXCLUDED_PREFS.put("Thai", 
                new String[] { Key.autoSpaceCheck.name(), Key.enableAutoCaps.name() });
        LANG_EXCLUDED_PREFS.put("Urdu", new String[] { Key.enableAutoCaps.name() });
    }

    @Override
    protected void onCreate(Bundle icicle) {
        // The core is started before the theme is chosen from it, and the theme is set before
        // super.onCreate so it applies when the window is built.
        app = (SwypeApplication)getApplication();
        core = app.getSwypeCore();
        core.onCreateDefault();
        isCoreStarted = true;
        Themes.setActivityTheme(this, core);

        super.onCreate(icicle);
        // These flags are read once per creation and reused by onResume and onPause.
        isHapticSupportedByDevice = core.getSettingBool(86);
        configKeyboardIsMovable = core.getSettingBool(87);
        hasNavigationBar = core.getSettingBool(22, false);

        versionSummary = getVersionString();
    }
    
    @Override
    public void onRestart() {
        super.onRestart();
        // onStop destroyed the core, so returning to this activity starts it again.
        if (!isCoreStarted) {
            startSwypeCore();
            isCoreStarted = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing first stops addPreferencesFromResource from adding a second copy, and it
        // restores entries removed on the previous resume.
        PreferenceScreen prefs = getPreferenceScreen();
        if (prefs != null) {
            prefs.removeAll();
        }
        
        // Stored settings are loaded and initialized before the XML is inflated, so the
        // preferences bind to current values.
        app.getSettingsManager().loadSettings();
        app.initSettings();
        addPreferencesFromResource(R.xml.preferences);
        findPreference(PREF_VERSION).setSummary(versionSummary);
        Preference p = null;

        // The connect entry stays only when the app is a connect build and core flag 19 is set,
        // and it is disabled while unbound; p still refers to it at the later connect check even
        // if it was removed here.
        if ((p = findPreference(PREF_CONNECT)) != null) {
            if (app.isConnect() && core.getSettingBool(19, false)) {
                if (!app.isConnectBound()) {
                    p.setEnabled(false);
                }
            } else {
                getPreferenceScreen().removePreference(p);
            }
        }

        Preference hapticFeedbackPref = findPreference(Key.enableHapticFeedback.name());
        Preference audioFeedbackPref = findPreference(Key.enableAudioFeedback.name());
        Preference activeDisplayPref = findPreference(Key.activeDisplay.name());
        Preference showWCWPref = findPreference(Key.showWCW.name());
        // Haptic feedback is hidden on devices without support; otherwise its enabled state
        // follows the application's haptic setting.
        if (hapticFeedbackPref != null) {
            if (!isHapticSupportedByDevice) {
                getPreferenceScreen().removePreference(hapticFeedbackPref);
            } else {
                hapticFeedbackPref.setEnabled(app.isHapticOn());
            }
        }

        if (configKeyboardIsMovable && activeDisplayPref != null) {
            getPreferenceScreen().removePreference(activeDisplayPref);
        }

        if (audioFeedbackPref != null) {
            audioFeedbackPref.setEnabled(!app.isSilentMode());
        }

        Preference showNavBarPref = findPreference(Key.showNavigationBar.name());
        if (showNavBarPref != null && !hasNavigationBar) {
            getPreferenceScreen().removePreference(showNavBarPref);
        }

        // The default is true, so showWCW is removed unless the core explicitly reports false.
        if (core.getSettingBool(42, true)) {
            if (showWCWPref != null) {
                getPreferenceScreen().removePreference(showWCWPref);
            }
        }

        // This is a prefix match against every map entry; for example, "Korean…" removes
        // autoSpaceCheck and enableAutoCaps, and keys already removed above are skipped by the
        // null check.
        String lang = app.getMessageLanguage(true);
        if (lang != null) {
            for (Map.Entry<String, String[]> entry : LANG_EXCLUDED_PREFS.entrySet()) {
                if (lang.startsWith(entry.getKey())) {
                    String[] excludedPrefs = entry.getValue();
                    for (String key : excludedPrefs) {
                        Preference excludedPref = findPreference(key);
                        if (excludedPref != null) {
                            getPreferenceScreen().removePreference(excludedPref);
                        }
                    }                    
                }
            }
        }

        if (!app.isConnect() && p != null) {
            getPreferenceScreen().removePreference(p);
        } else if (!app.isConnectBound() && p != null) {
            p.setEnabled(false);
        }

        ListPreference skinsListPreference = (ListPreference)findPreference(Key.activeDisplay.name());
        if (skinsListPreference != null) {
            // The core supplies comma-separated skin names, and each value is its index, so
            // "A,B,C" yields values "0", "1" and "2".
            String skinsString = core.getSetting(110, null);
            if (skinsString == null) {
                // Without a skin list, the preference survives only if flag 35 is set, keeping its
                // XML-defined entries.
                if (!core.getSettingBool(35, false))
                    getPreferenceScreen().removePreference(skinsListPreference);
            } else {
                String[] entries = skinsString.split(",");
                String[] entryValues = new String[entries.length];
                for (int i = 0; i < entryValues.length; i++) {
                    entryValues[i] = String.valueOf(i);
                }

                skinsListPreference.setTitle(R.string.pref_change_skin);
                skinsListPreference.setSummary(R.string.pref_change_skin_desc);
                skinsListPreference.setDialogTitle(R.string.pref_change_skin);
                skinsListPreference.setEntries(entries);
                skinsListPreference.setEntryValues(entryValues);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        app.getSettingsManager().saveSettings();

        // The stored value is parsed as an integer index, matching the indexes built in onResume.
        if (core.getSettingBool(35, false) && !configKeyboardIsMovable) {
            ListPreference skinsListPreference = (ListPreference)findPreference(Key.activeDisplay.name());
            int selectedKeyboardSkin = Integer.parseInt(skinsListPreference.getValue());
            Handler handler = app.getHandler();
            // Without an application handler, the choice is only saved and not pushed to the input
            // method.
            if (handler != null) {
                handler.obtainMessage(SwypeInputMethod.MESSAGE_UPDATE_ACTIVE_DISPLAY, selectedKeyboardSkin).sendToTarget();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // This pairs with the start in onCreate or onRestart; the flag lets onRestart know it must
        // start the core again.
        if (isCoreStarted) {
            core.onDestroy();
            isCoreStarted = false;
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Returns true for the three keys handled here, false for a null key, and otherwise defers
        // to the superclass.
        boolean retval = false;
        String key = preference.getKey();

        if (key == null) {
            return retval;
        }
        if (key.equals(PREF_ERASE_UDB)) {
            safeShowDialog(DIALOG_ERASE_UDB);
            retval = true;
        } else if (key.equals(PREF_CONNECT)) {
            // The connect settings are opened by action string and kept out of the recent-apps
            // list.
            Intent intent = new Intent("com.solnelio.android.connect.settings.ConnectPreferenceActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(intent);
            retval = true;
        } else if (key.equals(PREF_VERSION)) {
            safeShowDialog(DIALOG_VERSION_COPYRIGHT);
            retval = true;
        } else {
            retval = super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        return retval;
    }

    /**
     * showDialog can throw IllegalArgumentException, which is logged here instead of ending the
     * activity.
     */
    private void safeShowDialog(int id) {
        try {
            showDialog(id);
        } catch (IllegalArgumentException e) {
            Log.e(LOGTAG, "showDialog(" + id + ") failed.", e);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Unknown ids fall through and return null.
        Dialog dialog = null;
        switch (id) {
          case DIALOG_ERASE_UDB:
              dialog = new AlertDialog.Builder(this)
              .setTitle(R.string.pref_erase_udb_title)
              .setMessage(R.string.dlg_confirm_erase_udb)
              .setPositiveButton(android.R.string.ok,
                      new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                      // User words are deleted first, then the user database is flushed so the
                      // deletion is written out.
                      core.deleteAllUserWords();
                      core.flushUserDatabase();
                  }
              })
              .setNegativeButton(android.R.string.cancel, null)
              .create();
              break;
          case DIALOG_VERSION_COPYRIGHT:
              // The layout is inflated with the application context and no parent view.
              LayoutInflater inflater = LayoutInflater.from(app);
              View checkboxLayout = inflater.inflate(R.layout.versiondialog, null);
              TextView version = (TextView)checkboxLayout.findViewById(R.id.version_number);
              TextView swib = (TextView)checkboxLayout.findViewById(R.id.swib_number);
              TextView copyright = (TextView)checkboxLayout.findViewById(R.id.copyright_text);

              version.setText(versionSummary);
              String swibString = core.getSwib();
              // Each text view is overwritten only when the core returns a non-null string;
              // otherwise the layout's own text stays.
              if (swibString != null)
                  swib.setText(swibString.toUpperCase());

              String copyrightString = core.getAttributionText();
              if (copyrightString != null)
                  copyright.setText(copyrightString);

              // The title joins the about label and the app name with one space.
              String title = getString(R.string.pref_about_title) + " " + getString(R.string.app_name);
              dialog = new AlertDialog.Builder(this)
              .setView(checkboxLayout)
              .setTitle(title)
              .setPositiveButton(android.R.string.cancel, null)
              .create();
              break;
        }

        return dialog;
    }

    /**
     * Called from onCreate after the core is started; if the asset is missing or unreadable, the
     * core string is returned unchanged.
     */
    private String getVersionString() {
        String versionString = core.getVersionString();
        try {
            AssetManager assetManager = getAssets();
            InputStream inputStream = assetManager.open("files/" + ADDITIONAL_VERSION_STR_FILE);
            try {
                // The buffer is sized from available() and filled by one read, then decoded with
                // the platform default charset.
                int size = inputStream.available();
                byte[] buffer = new byte[size];
                inputStream.read(buffer);
                String additionalVersionString = new String(buffer);
                // For example, core "1.2" and file text "345" give "1.2.345".
                versionString += "." + additionalVersionString;
            } finally {
                inputStream.close();
            }
        } catch (IOException e) {
            // ignored; the core version string is used as is
        }
        return versionString;
    }

    /**
     * Used by onRestart to start the core again after onStop destroyed it.
     */
    private void startSwypeCore() {
        core.onCreateDefault();
    }
}
