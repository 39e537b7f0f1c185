/*
 * Runs the keyboard's main settings screen. onCreate starts the shared SwypeCore, loads the stored
 * settings through SettingsManager, builds the preference tree from XML and shows the core version
 * in the version summary, with an optional suffix read from an asset. onResume prunes or fills
 * preferences from core settings and the application's language mode, and a per-language table
 * hides or restores advanced options whenever the chosen language changes. onPause saves the
 * settings and passes the language and display choices to the application or its handler. onStop
 * shuts the core down and dismisses open dialogs, and onStart restarts the core when needed.
 */
package com.solnelio.android.inputmethod;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solnelio.android.jni.SwypeCore;
import com.solnelio.android.widget.SettingsManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Registers itself as the listener of the "language" list, so choosing a language reshapes the
 * language-dependent preferences at once rather than on the next resume.
 */
public class SwypeInputMethodSettings extends PreferenceActivity implements Preference.OnPreferenceChangeListener
{
    /**
     * Dialog ids passed to showDialog and matched again in onCreateDialog.
     */
    private static final int DIALOG_ERASE_UDB = 0;
    private static final int DIALOG_VERSION_COPYRIGHT = 1;

    private Configuration currConfig;
    private SwypeCore core;
	private boolean isHapticSupportedByDevice;
	private boolean configKeyboardIsMovable;
    private SwypeApplication app;
	private boolean isLaunchedByIME;
    /**
     * True from starting the core until onStop calls core.onDestroy; onStart reads it so the core
     * is not started a second time right after onCreate.
     */
    private boolean isCoreStarted;

    private String currentLanguage; // current language setting
    private TutorialDialog tutorialDialog;
    private HelpDialog helpDialog;

    /**
     * Each row is {language prefix, group key, preference key}. When the chosen language starts
     * with the prefix, that preference is taken out of that group. The same key appears in several
     * rows, once for each language that hides it.
     */
    private String[][] removedPreferenceTable={
            {"Arabic", "pref_advanced", "enableAutoCaps"},
            {"Chinese", "pref_advanced", "autoSpaceCheck"},
            {"Chinese", "pref_advanced", "enableAutoCaps"},
            {"Chinese", "pref_advanced", "WordSuggestionOption"},
            {"Japanese", "pref_advanced", "autoSpaceCheck"},
            {"Japanese", "pref_advanced", "enableAutoCaps"},
            {"Japanese", "pref_advanced", "WordSuggestionOption"},
            {"Korean", "pref_advanced", "autoSpaceCheck"},
            {"Korean", "pref_advanced", "enableAutoCaps"},
            {"Korean", "pref_advanced", "WordSuggestionOption"},
            {"Persian", "pref_advanced", "enableAutoCaps"},
            {"Thai", "pref_advanced", "autoSpaceCheck"},
            {"Thai", "pref_advanced", "enableAutoCaps"},
            {"Urdu", "pref_advanced", "enableAutoCaps"}
    };

    /**
     * Parallel to removedPreferenceTable by index: it holds the Preference object each row has
     * detached, or null, so the object can be re-added when another language is chosen. It stays
     * null until the first call to setLanguageSpecificPreferences.
     */
    private Preference[] removedPreferences;

	private static final String LOGTAG = "SwypeInputMethodSettings";
	/**
	 * Asset looked up under "files/" in onCreate; when present, its contents are appended to the
	 * core version string.
	 */
	private static final String ADDITIONAL_VERSION_STR_FILE = "versionupdate.txt";
    /**
     * Only the presence of this extra is checked, never its value.
     */
    public static final String INTENT_KEY_IS_LAUNCHED_BY_IME = "launched_by_ime";

    private SettingsManager settingsManager;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        // The application and core are fetched before super.onCreate because the theme and the
        // SettingsManager are both given the core.
        app = (SwypeApplication) getApplication();
        core = app.getSwypeCore();
        if( settingsManager == null )
        {
            settingsManager = new SettingsManager( this, core );
        }

        // The core is started before the theme is set and the settings are loaded, both of which
        // are handed the core.
        startSwypeCore();

        Data.setActivityTheme( this, core );
        super.onCreate( savedInstanceState );
        settingsManager.loadSettings();

        // Marks the core as running, so the onStart that follows creation does not start it again.
        isCoreStarted = true;

        addPreferencesFromResource( R.xml.preferences );

        ListPreference languageList = (ListPreference) this.findPreference( "language" );
        // Without this listener, a language choice would not reach setLanguageSpecificPreferences
        // or the application until the next resume or pause.
        languageList.setOnPreferenceChangeListener( this );

        // Settings 73 and 74 are read once per creation. The haptic flag later decides whether
        // enableHapticFeedback stays; the movable flag decides whether activeDisplay is removed
        // and whether onPause sends the display choice.
        isHapticSupportedByDevice = core.getSettingBool( 73 );
        configKeyboardIsMovable = core.getSettingBool( 74 );

        isLaunchedByIME = false;
        if( getIntent().hasExtra( INTENT_KEY_IS_LAUNCHED_BY_IME ) )
        {
            isLaunchedByIME = true;
        }

        // Attempt to get an extra version string
        String v = core.getVersionString();
        AssetManager am = this.getAssets();
        try
        {
            // check to see if the additional version string exists
            InputStream is = am.open( "files/" + ADDITIONAL_VERSION_STR_FILE );
            // AssetManager.open throws IOException when the asset is missing, and the empty catch
            // then keeps the plain core version. Example: core version "1.2" and file contents
            // "345" give "1.2.345".
            if( is != null )
            {
                // if it exists, append it with a dot
                byte[] result = new byte[is.available()];
                is.read( result );
                is.close();

                v += ".";
                v += new String(result);
            } // if

        } catch(IOException e) {

            // file wasn't found. Don't append an extra version string
        } // try-catch



        // When setting 67 is true, udb_manager is taken out of the advanced group.
        if( core.getSettingBool( 67 ) )
        {
            Preference udbManagerPref = findPreference( "udb_manager" );
            PreferenceGroup group = (PreferenceGroup) getPreferenceScreen().findPreference( "pref_advanced" );
            group.removePreference( udbManagerPref );
        }

        // The version dialog reads this summary back when it is built.
        findPreference( "version" ).setSummary( v );

        // Stored as a copy, so onConfigurationChanged compares against its own snapshot rather
        // than an object the system may update.
        currConfig = new Configuration( getResources().getConfiguration() );

    } // onCreate( Bundle )

    /**
     * Walks the table by row. A row whose prefix matches langChosen detaches its preference, or
     * carries over the object already detached. A non-matching row re-attaches its stored object
     * unless a matching row earlier in this pass named the same key; a key re-added early is
     * detached again by a later matching row. Example: going from Korean to Thai leaves
     * autoSpaceCheck and enableAutoCaps hidden but brings back WordSuggestionOption, which no Thai
     * row names.
     */
    private void setLanguageSpecificPreferences( String langChosen )
    {
        Set<String> preferenceNamesRemoved = new HashSet<>();
        Preference[] newRemovedPreferences = new Preference[removedPreferenceTable.length];

        for( int i=0; i<removedPreferenceTable.length; i++ )
        {
            String[] prefEntry = removedPreferenceTable[i];
            String prefName = prefEntry[2];
            Preference pref = findPreference(prefName);
            // Rows whose group is absent from the screen are skipped and leave their slot in the
            // new array null.
            PreferenceGroup group = (PreferenceGroup) getPreferenceScreen().findPreference(prefEntry[1]);

            if( group == null )
            {
                continue;
            }

            // The match is by prefix of the chosen value, so a value that begins with a table name
            // triggers that row.
            if( langChosen.startsWith( prefEntry[0] ) )
            {
                if( pref != null )
                {
                    group.removePreference(pref);
                    newRemovedPreferences[i] = pref;
                }
                else
                {
                    // The preference was detached by an earlier call, possibly under another row
                    // of the same key. It is recovered by key from the previous array so it is not
                    // lost when that array is replaced.
                    newRemovedPreferences[i] = findRemovedPreference(prefName);
                }

                // Keys removed in this pass are recorded so that later non-matching rows for the
                // same key do not re-add them.
                preferenceNamesRemoved.add(prefName);
            }
            else if( pref == null
                    && !preferenceNamesRemoved.contains( prefName )
                    && removedPreferences != null
                    && removedPreferences[i] != null )
            {
                // Re-adding is limited to objects this class detached; a preference absent for any
                // other reason has no stored object and stays out.
                group.addPreference(removedPreferences[i]);
            }
        }

        // Preferences hidden for the chosen language are kept, by table row, for a later restore.
        removedPreferences = newRemovedPreferences;
    }

    /**
     * Linear search of the detached objects by key. It returns null when nothing has been detached
     * yet or when no object has that key.
     */
    private Preference findRemovedPreference( String prefName )
    {
        if( removedPreferences != null )
        {
            for( Preference p : removedPreferences )
            {
                if( p != null && prefName.equals( p.getKey() ) )
                {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * Only the "language" list gets special handling. Returning true lets every preference store
     * its new value.
     */
    public boolean onPreferenceChange( Preference preference, Object newValue )
    {
        ListPreference langChoice = (ListPreference) findPreference( "language" );

        if( preference == langChoice )
        {
            String langChosen = (String)newValue;

            setLanguageSpecificPreferences(langChosen);

            // The application learns the new language immediately, not only at pause.
            app.setMessageLanguage( langChosen );
        }

        return true;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The core is restarted only after an onStop has shut it down.
        if( !isCoreStarted )
        {
            startSwypeCore();
            isCoreStarted = true;
        }

        // look for a change in locales
        app.checkLocaleChange();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    
        // The core is shut down on every stop, and onStart starts it again.
        core.onDestroy();
        isCoreStarted = false;

        // Message 17 goes to the application's handler only when the screen was opened from the
        // input method, and only if a handler exists. onPause sends the same message.
        if( isLaunchedByIME )
        {
            Handler h = app.getHandler();
            if( h != null )
            {
                h.sendEmptyMessage( 17 );
            } // if
        } // if

        // Open dialogs are dismissed and their references cleared, so later stops and
        // configuration changes do not touch them.
        if( helpDialog != null )
        {
            helpDialog.dismiss();
            helpDialog = null;
        } // if

        if( tutorialDialog != null )
        {
            tutorialDialog.dismiss();
            tutorialDialog = null;
        } // if
    }

    @Override
    public void onResume()
    {
        super.onResume();

        PreferenceGroup main_pref_group = (PreferenceGroup) getPreferenceScreen().findPreference( "pref_main" );

        ListPreference lang_select = (ListPreference) findPreference( "language" );
        ListPreference activeDisplayConfiguration;
        Preference active_language_screen;
        Preference enableHapticFeedback;
        Preference enableAudioFeedback;

        Preference keyboardSize;

        PreferenceGroup advanced_pref_group = (PreferenceGroup) getPreferenceScreen().findPreference( "pref_advanced" );
        Preference showWCWSetting = findPreference( "showWCW" );

        active_language_screen = findPreference( "select_active_languages_intent" );
        enableHapticFeedback = findPreference( "enableHapticFeedback" );
        enableAudioFeedback = findPreference( "enableAudioFeedback" );
        keyboardSize = findPreference( "activeDisplay" );

        // Called here and again at the end of onResume, after settings have been reloaded.
        app.initSettings();

        if( main_pref_group != null )
        {
            // The language mode picks one of two controls: with the toggle dialog, the single
            // "language" list stays and the active-languages screen is removed; otherwise the list
            // is removed.
            if( app.useLanguageToggleDialog() )
            {
                if( active_language_screen != null )
                {
                    main_pref_group.removePreference( active_language_screen );
                }
            }
            else if( lang_select != null )
            {
                main_pref_group.removePreference( lang_select );
            }

            if( enableHapticFeedback != null )
            {
                // Haptic feedback is removed when unsupported and is otherwise enabled only while
                // haptics are on.
                if( !isHapticSupportedByDevice )
                {
                    main_pref_group.removePreference( enableHapticFeedback );
                }
                else
                {
                    // Grey out haptic feedback while haptics are off
                    enableHapticFeedback.setEnabled( app.isHapticOn() );
                }
            }

            // A movable keyboard drops the activeDisplay entry; the skin code below then finds no
            // preference and does nothing.
            if( configKeyboardIsMovable )
            {
                if( keyboardSize != null )
                {
                    main_pref_group.removePreference( keyboardSize );
                }
            }

            if( enableAudioFeedback != null)
            {
                // Audio feedback is greyed out while the device is in silent mode.
                enableAudioFeedback.setEnabled( !app.isSilentMode() );
            }

            if( app.useLanguageToggleDialog() )
            {
                if( lang_select != null )
                {
                    // Fill the list with the current values
                    SwypeCore.LanguageList langList = core.getSupportedLanguages();
                    // An open list dialog is hidden before its entries are replaced. The first
                    // language becomes the default value, and the stored language overwrites it
                    // further down when it is known. An empty language list disables the control.
                    if( langList.langNames.length > 0 )
                    {
                        Dialog langDialog = lang_select.getDialog();
                        if( langDialog != null )
                        {
                            langDialog.hide();
                        }

                        lang_select.setEntries( langList.langDisplayNames );
                        lang_select.setEntryValues( langList.langNames );
                        lang_select.setValue( langList.langNames[0] );
                    }
                    else
                    {
                        lang_select.setEnabled( false );
                    }
                }
            }
        } // if

        if( advanced_pref_group != null )
        {
            // Setting 37 defaults to true; while it is true, showWCW is removed from the advanced
            // group.
            final boolean hwcl_enabled = core.getSettingBool( 37, true );

            if( hwcl_enabled )
            {
                if( showWCWSetting != null )
                {
                    advanced_pref_group.removePreference( showWCWSetting );
                }
            }
        }


        app.hideKeyboard();
    
        // restore all the settings just in case we have loaded new ones
        settingsManager.loadSettings();

        currentLanguage = core.getMessageLanguage();
        if( currentLanguage == null )
        {
            //in case we're not configured yet (this happens after clearing settings)
            ((SwypeApplication) this.getApplication()).checkLocaleChange();
            currentLanguage = core.getMessageLanguage();
        } // if

        if( currentLanguage != null && lang_select != null)
        {
            lang_select.setValue( currentLanguage );
        } // if

        // The language table is applied again on every resume for the stored language.
        if( currentLanguage != null )
        {
            setLanguageSpecificPreferences(currentLanguage);
        }

        //active display selection 
        PreferenceGroup main_group = (PreferenceGroup) getPreferenceScreen().findPreference( "pref_main" );
        activeDisplayConfiguration = (ListPreference) findPreference( "activeDisplay" );
        if( main_group != null
                && activeDisplayConfiguration != null )
        {
            // Setting 95 is a comma-separated list of skin names, and the entry values are their
            // indices. Example: "A,B,C" gives entries A, B and C with values "0", "1" and "2".
            String skins = core.getSetting( 95, null );
            if( skins != null )
            {
                String[] skin_names = skins.split( "," );
                String[] entry_values = new String[skin_names.length];
                for( int i = 0; i < entry_values.length; i++ )
                {
                    entry_values[i] = String.valueOf( i );
                }
                activeDisplayConfiguration.setTitle( R.string.pref_change_skin );
                activeDisplayConfiguration.setSummary( R.string.pref_change_skin_desc );
                activeDisplayConfiguration.setDialogTitle( R.string.pref_change_skin );
                activeDisplayConfiguration.setEntries( skin_names );
                activeDisplayConfiguration.setEntryValues( entry_values );
            }
            else if( !core.getSettingBool( 30, false ) )
            {
                // remove the custom skin selection if custom skins are not being used
                main_group.removePreference( activeDisplayConfiguration );
            }
        } // if

        app.initSettings();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The handler may be null, so each send below checks it.
        Handler h = app.getHandler();

        // save all settings
        settingsManager.saveSettings();

        if( app.useLanguageToggleDialog() )
        {
            ListPreference langChoice = (ListPreference) findPreference( "language" );
            String langChosen = langChoice.getValue();

            // The language is pushed only when it differs from the value read in onResume.
            if( currentLanguage != null && !currentLanguage.equals( langChosen ) )
            {
                app.setMessageLanguage( langChosen );
            } // if
        }

        // send active display selection 
        if ( core.getSettingBool( 30, false ) )
        {
            if( !configKeyboardIsMovable )
            {
                ListPreference activeDisplayConfiguration = (ListPreference) findPreference( "activeDisplay" );
                String activeDisplayChosen = activeDisplayConfiguration.getValue();
                int valueAsint = Integer.parseInt( activeDisplayChosen );

                if( h != null )
                {
                    h.sendMessage( h.obtainMessage( 29, Integer.valueOf( valueAsint ) ) );
                }
            }
        } // if

        if( isLaunchedByIME )
        {
            if( h != null )
            {
                h.sendEmptyMessage( 17 );
            } // if
        } // if
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
            Preference preference) {



        // A preference without a key is left unhandled.
        final String prefKey = preference.getKey();

        if( prefKey == null )
        {
            return false;
        }
        else if ( prefKey.equals( "help" ))
        {
            // Both dialogs are kept in fields so that onStop and onConfigurationChanged can
            // dismiss them.
            helpDialog = new HelpDialog(app, 2, null, true);
            helpDialog.createDialog(this);
            helpDialog.getDialog().show();
            return true;
        }

        else if ( prefKey.equals( "tutorial" ))
        {
            tutorialDialog = new TutorialDialog(false);
            tutorialDialog.createDialog(this);
            tutorialDialog.getDialog().show();
            return true;
        }

        else if( prefKey.equals( "select_active_languages_intent" ) )
        {
            Intent intent = new Intent( this, SwypeInputMethodSettingsLanguages.class );
            // The languages screen is kept out of the recent-tasks list.
            intent.addFlags( Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
            startActivity(intent);
            return true;
        } // if

        else if( prefKey.equals( "WordSuggestionOption" ) )
        {
            Intent intent = new Intent( this, WordSuggestionSetting.class );
            startActivity(intent);
            return true;
        }

        else if( prefKey.equals( "erase_udb" ) )
        {
            safeShowDialog(DIALOG_ERASE_UDB);
            return true;
        }

        else if( prefKey.equals( "version" ) )
        {
            safeShowDialog(DIALOG_VERSION_COPYRIGHT);
            return true;
        }

        else {
            // Keys not matched here fall back to the default handling.
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

    }

    /**
     * Wraps showDialog so that an IllegalArgumentException is logged instead of ending the
     * activity.
     */
    private void safeShowDialog(int id)
    {
        try {
            showDialog(id);
        } catch(IllegalArgumentException ex) {
            Log.e(LOGTAG, "showDialog(" + id + ") failed.", ex);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        // showDialog calls this once per id and then reuses the dialog it returns, so the version
        // text and attribution are read only the first time.
        switch( id )
        {
        case DIALOG_ERASE_UDB:
            dialog = (new AlertDialog.Builder(this))
                    .setTitle(R.string.pref_erase_udb_title)
                    .setMessage(R.string.dlg_confirm_erase_udb)
                    .setPositiveButton(
                            android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // All user words are deleted, and then the user database is
                                    // flushed.
                                    core.deleteAllUserWords();
                                    core.flushUserDatabase();
                                }
                            }
                    )
                    .setNegativeButton(
                            android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }
                    )
                    .create();
            break;
        case DIALOG_VERSION_COPYRIGHT:
            // Inflate a view to be used in the dialog
            View layout = LayoutInflater.from( app ).inflate( R.layout.versiondialog, null );

            // Grab the text-fields we will fill from the system
            TextView versionNumber = (TextView) layout.findViewById( R.id.version_number );
            TextView copyrightText = (TextView) layout.findViewById( R.id.copyright_text );

            // Set the version number from preference summary
            Preference versionPref = findPreference( "version" );
            // Uses the summary set in onCreate, which includes any asset suffix.
            versionNumber.setText( versionPref.getSummary() );

            // Set the copyright text from core function
            String attributionText = core.getAttributionText();
            // A null attribution leaves the layout's own text in place.
            if( attributionText != null )
            {
                copyrightText.setText( attributionText );
            }

            // Create the dialog using the inflated view
            dialog = (new AlertDialog.Builder(this))
                    .setView( layout )
                    .setTitle( getString( R.string.pref_about_title ) + " " + getString( R.string.app_name ) )
                    .setPositiveButton(
                            android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }
                    )
                    .create();
            break;
            default:
                // Unknown ids produce no dialog.
                dialog = null;
            break;
        }
        return dialog;
    }

    private void startSwypeCore()
    {
        // The core is started with the current orientation and an empty string.
        core.onCreate( getResources().getConfiguration().orientation, "" );
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        // Only a real change dismisses the tutorial dialog; updateFrom then moves the snapshot to
        // the new configuration.
        if( !currConfig.equals( newConfig ) )
        {
            if( tutorialDialog != null )
            {
                tutorialDialog.dismiss();
                tutorialDialog = null;
            }

            currConfig.updateFrom( newConfig );
        }

        super.onConfigurationChanged( newConfig );
    }

}
