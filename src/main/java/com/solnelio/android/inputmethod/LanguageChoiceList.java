/*
 * Shows a single-choice dialog of the supported languages by their native names, with the current
 * message language preselected. Picking a different entry sets the message language to that
 * entry's English name. Cancel or picking the same entry only dismisses the dialog.
 */
package com.solnelio.android.inputmethod;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.solnelio.android.jni.SwypeCore;

public class LanguageChoiceList extends SwypeDialog {

    @Override
	protected AlertDialog doCreateDialog(Context context) {
        final SwypeApplication app = (SwypeApplication)context.getApplicationContext();
        SwypeCore core = app.getSwypeCore();

        SwypeCore.LanguageList langList = core.getSupportedLanguages();

        // The display-name and English-name arrays are used with the same index, so entry i in
        // both must be the same language.
        final String[] langNativeNameList = langList.langDisplayNames;
        final String[] langEnglishNameList = langList.langNames;
        String currentLanguage = core.getMessageLanguage();

        // If the current message language is not known yet, update it from the locale.
        if (currentLanguage == null) {
            // The message language is read again after the locale check, which may set it.
            app.checkLocaleChange();
            currentLanguage = core.getMessageLanguage();
        }
        // Falls back to entry 0 when the language is still null or matches no English name.
        int temp_activeLanguageIndex = 0;
        if (currentLanguage != null)
            for (int i = 0; i < langList.langNames.length; i++) {
                if (currentLanguage.equals(langList.langNames[i])) {
                    temp_activeLanguageIndex = i;
                    break;
                }
            }
        // A final copy is needed because the click listener below captures it.
        final int activeLanguageIndex = temp_activeLanguageIndex;
        
        
         AlertDialog dialog = new AlertDialog.Builder(context)
            .setIcon(R.drawable.lang_choice_menu_icon)
            .setTitle(R.string.pref_choose_language_dialog_title)
            .setSingleChoiceItems(langNativeNameList, activeLanguageIndex, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // If the current language is langNames[2] and the user taps entry 2, nothing
                    // is set. Tapping entry 0 sets the language to langEnglishNameList[0].
                    if (which != activeLanguageIndex)
                        app.setMessageLanguage(langEnglishNameList[which]);
                    dialog.dismiss();
                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int whichButton)
                 {
                     // If the user cancelled the language selection dialog, then just return.
                     dialog.dismiss();
                     return;
                 }
             })
             .create();

         return dialog;
	}

}
