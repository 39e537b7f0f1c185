/*
 * Lists installed languages and removes the ones the user checks, passing all selected keys to a
 * removal service in one comma-joined intent extra. onItemClicked enables the remove button once
 * something is checked. One selected language is removed at once; more than one first goes through
 * a confirmation dialog. After removal the activity finishes and opens the language settings
 * screen, and onResume refreshes the list each time it returns.
 */
package com.solnelio.android.connect.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.solnelio.android.connect.R;
import com.solnelio.android.connect.manager.LanguageManager;

public class RemoveLanguagesActivity extends AbstractLanguagesActivity {

	private static final int DIALOG_REMOVE_LANGUAGES = 1;

	private Button removeButton;
	private Button cancelButton;
	
	@Override
	protected String[] getInitialLanguageSet() {
		return LanguageManager.getInstalledLanguages(getApplicationContext());
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // The layout must supply the list plus android.R.id.button1 and button2, which are looked
	    // up next.
	    setContentView(R.layout.languagemanager);
	    
	    // set buttons
	    removeButton = (Button)findViewById(android.R.id.button1);
	    removeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// if there is more than one language selected, display a confirmation dialog
				if (getSelectedLanguagesCount() > 1) {
					// The cached dialog is dropped so its message is rebuilt with the current
					// selection count.
					removeDialog(DIALOG_REMOVE_LANGUAGES);
			    	  showDialog(DIALOG_REMOVE_LANGUAGES);
				} else {
					removeLanguagesAndFinish(); 
				}
			}
		});
	    removeButton.setText(R.string.pref_manage_languages_remove);
	    removeButton.setEnabled(false);
	    
	    cancelButton = (Button)findViewById(android.R.id.button2);
	    cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// finish this activity
				finish();
			}
		});
	    cancelButton.setText(android.R.string.cancel);
	}

	
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
	    switch(id) {
	    	case DIALOG_REMOVE_LANGUAGES:
	    		// construct message for remove dialog
	    		String message = String.format(getResources().getString(R.string.pref_remove_languages_dialog_desc), getSelectedLanguagesCount());
	    		dialog = new AlertDialog.Builder(this)
				        .setMessage(message)
				        .setTitle(R.string.pref_remove_languages_dialog_title)
				        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
											public void onClick(DialogInterface dialog, int whichButton) {
												removeLanguagesAndFinish();
											}
								}).setNegativeButton(android.R.string.cancel, null)
				        .create();
	        	break;
         }
	    return dialog;
	}
	
	private void removeLanguagesAndFinish() {
		// remove the selected language
		removeSelectedLanguages();
		// finish this activity
		finish();
		// go back to swype settings activity
		Intent swypeSettingsIntent = new Intent("com.solnelio.android.settings.SwypeInputMethodSettingsLanguages");
		startActivity(swypeSettingsIntent);
	}
	
	private void removeSelectedLanguages() {
		LanguageListAdapter adapter = (LanguageListAdapter) getListAdapter();
		int count = adapter.getCount();
		StringBuilder languagesMarkedForRemove = new StringBuilder();
		// Going from the last row down keeps indices stable while adapter.remove(i) deletes rows.
		for (int i = count - 1; i >= 0; i--) {
			if (adapter.getCheck(i)) {
				// store language tag
				String key = adapter.getLanguageKey(i);
				languagesMarkedForRemove.append(key);
				// Every selected key except the one at row 0 is followed by a comma, and keys come
				// out in descending row order. For example, rows 3 and 0 checked give "key3,key0".
				if (i != 0) {
					// append comma
					languagesMarkedForRemove.append(",");
				}
				adapter.remove(i);
			}
		}
		// remove selected languages
		Intent removeLangIntent = new Intent("com.solnelio.android.connect.RemoveLanguage");
		// All the selected keys go to the service in one intent, under "DEFAULT_KEY".
		removeLangIntent.putExtra("DEFAULT_KEY", languagesMarkedForRemove.toString());
		startService(removeLangIntent);
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // update with installed languages
	    updateLanguageList(); 
	}

	@Override
	protected void onPause() {
	    super.onPause();
	}

	@Override
	protected void onItemClicked() {
		// The remove button follows the selection: enabled for one or more checked languages,
		// disabled for none.
		if (getSelectedLanguagesCount() > 0) {
			removeButton.setEnabled(true);
		} else {
			removeButton.setEnabled(false);
		}
	}

}
