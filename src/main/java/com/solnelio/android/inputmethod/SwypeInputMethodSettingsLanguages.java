/*
 * Lets the user tick which supported languages stay active. Each resume rebuilds the pref_main
 * group with one checkbox per language from the core, and each pause turns the unticked boxes into
 * a comma-separated list of language names that is handed back to the core. A box is tied to its
 * language only by position, so getSupportedLanguages must return the same order at resume and at
 * pause. Clicks keep at least one box ticked, and the window shows over the lock screen from
 * onCreate until the first onPause.
 */
package com.solnelio.android.inputmethod;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.Window;
import android.view.WindowManager;

import com.solnelio.android.jni.SwypeCore;

/**
 * Activity launched by the IME UI to display settings for letting the user choose which
 * languages should show up in the push-menu language selector.
 */
public class SwypeInputMethodSettingsLanguages extends PreferenceActivity
{
    /**
     * Assigned in startSwypeCore and fetched again from the application in every onResume.
     */
    private SwypeCore core;
    private boolean isCoreStarted;
    static final int DIALOG_NO_LANGUAGES_SELECTED = 1; /* dialog shown when the user tries
                                                          to uncheck all the languages in the 
                                                          selectlanguagepreference prefscreen.*/
    private int activeLangCount = 0; /* keeps track of the total active language the user has.*/                                                      

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {       
        // The core is started before the theme is set, because setActivityTheme is handed the
        // core.
        startSwypeCore();
        isCoreStarted = true;

        Data.setActivityTheme( this, core );
        setTitle( R.string.ime_settings_menu_label );

        super.onCreate( savedInstanceState );

        addPreferencesFromResource( R.xml.selectlanguagepreference );

        Window thisWindow = getWindow();
        if( thisWindow != null )
        {
            WindowManager.LayoutParams lp = thisWindow.getAttributes();
            // Lets this window appear over the lock screen; onPause clears the flag.
            lp.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
            thisWindow.setAttributes( lp );
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The core is restarted only after onStop has shut it down.
        if( !isCoreStarted )
        {
            startSwypeCore();
            isCoreStarted = true;
        }

    }
    @Override
    public void onStop()
    {
        super.onStop();

        SwypeApplication app = (SwypeApplication) this.getApplication();
        // The core is shut down on every stop, and onStart starts it again.
        app.getSwypeCore().onDestroy();

        isCoreStarted = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        SwypeApplication app = (SwypeApplication) this.getApplication();

        core = app.getSwypeCore();
        
        PreferenceGroup main_pref_group = (PreferenceGroup) getPreferenceScreen().findPreference( "pref_main" );

        // fill the preference screen with the list of languages.
        activeLangCount=0;
        if( main_pref_group != null )
        {
            // Clearing first keeps repeated resumes from adding duplicate boxes.
            main_pref_group.removeAll();

            // Fill the list with the current values
            SwypeCore.LanguageList langList = 
                core.getSupportedLanguages();

            // Boxes are added in the core's order, and active languages are counted. Example: four
            // languages, two of them active, give four boxes and a count of 2. With no languages
            // the whole group is disabled.
            if( langList.langNames.length > 0 )
            {               
                CheckBoxPreference langCheckBox;
                for( int i = 0; i < langList.langNames.length; i++ )
                {
                    langCheckBox = new CheckBoxPreference( this );
                    langCheckBox.setTitle( langList.langDisplayNames[i] );
                    langCheckBox.setChecked( langList.isActive[i] );
                    main_pref_group.addPreference( langCheckBox );
                    
                    if( langList.isActive[i] )
                    {
                        activeLangCount++;
                    } // if
                } // for
  
            }
            else
            {
                main_pref_group.setEnabled( false );
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        SwypeApplication app = (SwypeApplication) this.getApplication();

         /**
         * build a comma-separated list of inactive languages.
         */
        SwypeCore.LanguageList langList = app.getSwypeCore().getSupportedLanguages();
        PreferenceGroup active_language_screen = (PreferenceGroup) findPreference( "pref_main" );
        int numOfChild = active_language_screen.getPreferenceCount();
        
        StringBuilder inactiveLangs = new StringBuilder();
        CheckBoxPreference langCheckbox;
        for( int pos=0; pos < numOfChild; pos++ )
        {
            // The box at position pos stands for langNames[pos], the same index used when the
            // boxes were built.
            langCheckbox = (CheckBoxPreference)active_language_screen.getPreference( pos );
            boolean isChecked = langCheckbox.isChecked();
            // Example: names X, Y and Z with Y and Z unticked give "Y,Z"; if every box is ticked,
            // the core receives an empty string.
            if( !isChecked )
            {
                // add comma separated list of inactive languages. Note a leading comma on the first language is not
                // added
                if( inactiveLangs.length() > 0 )
                {
                    inactiveLangs.append(',');
                } // if
                inactiveLangs.append( langList.langNames[pos] );
            } // if
        } // for
        app.getSwypeCore().setListOfInactiveLanguages( inactiveLangs.toString() );
        Window thisWindow = getWindow();
        if( thisWindow != null )
        {
            WindowManager.LayoutParams lp = thisWindow.getAttributes();
            // The lock-screen flag is cleared once the screen is paused.
            lp.flags &= ~WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
            thisWindow.setAttributes( lp );
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
            Preference preference){
        /**
         * check if the user has chosen to uncheck all the languages.
         */
        CheckBoxPreference checkbox = (CheckBoxPreference)preference;
        // The box has already toggled when this runs, so an unchecked box means the user just
        // cleared it.
        if( !checkbox.isChecked() )
        {
            activeLangCount--;
        } // if
        else {
            // re-checking a previously unchecked language.
            activeLangCount++;
        }// else
         
        // Clearing the last ticked box is undone: the box is ticked again, the count is set back
        // to 1 and an explanatory dialog is shown.
        if( activeLangCount < 1 )
        {
            checkbox.setChecked( true );
            activeLangCount = 1;
            showDialog( DIALOG_NO_LANGUAGES_SELECTED );
        }
        return super.onPreferenceTreeClick( preferenceScreen, preference );
    }

    private void startSwypeCore()
    {
        // The core is fetched here because onCreate calls this before any other code has assigned
        // the field.
        core = ( ( SwypeApplication ) this.getApplication() ).getSwypeCore();
        core.onCreate( getResources().getConfiguration().orientation, "" );
    }
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        Dialog dialog;
        switch(id) 
        {
        //Dialog box that tells the user to have at least one language selected.
        case DIALOG_NO_LANGUAGES_SELECTED: 
            // The dialog cannot be cancelled with the back key; only its OK button closes it.
            AlertDialog.Builder builder = new AlertDialog.Builder( this );
            builder.setMessage( R.string.pref_language_selection_error )
                   .setCancelable( false )
                   .setNegativeButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
              });
            AlertDialog alert = builder.create();
            dialog = alert;
            break; // case
        default:
            // Other ids fall back to the default behaviour.
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
}
