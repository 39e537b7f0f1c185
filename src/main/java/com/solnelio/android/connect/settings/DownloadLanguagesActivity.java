/*
 * Lists languages that can be downloaded and starts a download service for each checked one. The
 * initial set is the available languages minus those already installing. While the activity is
 * resumed, populateList polls LanguageManager every 300 ms through a Handler until the list is
 * ready, then refreshes the list; onPause drops any pending poll. The install button stays
 * disabled until onItemClicked finds at least one checked language.
 */
package com.solnelio.android.connect.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.solnelio.android.connect.R;
import com.solnelio.android.connect.manager.LanguageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class DownloadLanguagesActivity extends AbstractLanguagesActivity {

	/**
	 * Dialog id for the empty-list prompt shown from populateList.
	 */
	final int NO_LANGUAGES_AVAILABLE = 1;
	private Button installButton;
	private Button cancelButton;
	private static final String SWYPE_LANGUAGE_INTENT = "com.solnelio.android.settings.SwypeInputMethodSettingsLanguages";

	private Handler handler;

	/**
	 * Gets the available languages to download from the LanguageManager
	 */
	@Override
	protected String[] getInitialLanguageSet() {

		// Only the keys of the available map are used as language keys here; its values are
		// ignored.
		HashMap<String,String> available = LanguageManager.getAvailableLanguages(getApplicationContext());
		String[] installing = LanguageManager.getInstallingLanguages(getApplicationContext());

		ArrayList<String> languages = new ArrayList<String>();

		// When available is null the result is an empty array, whatever is installing. For
		// example, available {a, b, c} with installing [b] gives [a, c].
		if (available != null) {
			languages.addAll(available.keySet());

			if (installing != null) {
				languages.removeAll(Arrays.asList(installing));
			}
		}

		return languages.toArray(new String[languages.size()]);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    // The handler must exist before onResume calls populateList. It is created here, on the UI
	    // thread, so the polling runs there too.
	    handler = new Handler();

	    // set buttons
	    installButton = (Button)findViewById(android.R.id.button1);
	    installButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				LanguageListAdapter adapter = (LanguageListAdapter) getListAdapter();
				int count = adapter.getCount();

				// Walks from the last row down, so adapter.remove(i) never shifts a row still to
				// be visited. For example, with rows 0 and 2 checked, row 2 goes first and row 0
				// keeps index 0.
				for (int i = count - 1; i >= 0; i--) {
					if (adapter.getCheck(i)) {
						// download language
						String key = adapter.getLanguageKey(i);
						Intent downloadLangIntent = new Intent("com.solnelio.android.connect.DownloadLanguage");
						// Each language gets its own service start, with a single key under
						// "DEFAULT_KEY".
						downloadLangIntent.putExtra("DEFAULT_KEY", key);
						startService(downloadLangIntent);
						adapter.remove(i);
					}
				}
				// finish activity
				finish();
				// go back to the swype settings activity
				Intent swypeSettingsIntent = new Intent(SWYPE_LANGUAGE_INTENT);
				startActivity(swypeSettingsIntent);
			}
		});
		installButton.setText(R.string.pref_manage_languages_install);
		// Starts disabled; onItemClicked enables it once a language is checked.
		installButton.setEnabled(false);

		cancelButton = (Button)findViewById(android.R.id.button2);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// finish this activity
				finish();
			}
		});
		cancelButton.setText(android.R.string.cancel);
	}

	/**
	 * Populates the languages from the available languages list
	 */
	private void populateList() {
		// Polls every 300 ms until the language list is ready. Polling only continues while the
		// activity is resumed; onPause stops the chain, and onResume starts it again.
		if (!LanguageManager.isLanguageListReady(getApplicationContext())) {
			// show progress
			findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
			Runnable refreshTask = new Runnable() {

				public void run() {
					populateList();
				}
			};
			// The Runnable calls populateList again, so each not-ready check schedules exactly one
			// more. The chain ends when the list is ready or onPause clears the handler.
			handler.postDelayed(refreshTask, 300);
		} else {
			// check if available languages is empty, if is then prompt user
			HashMap<String,String> available = LanguageManager.getAvailableLanguages(getApplicationContext());
			// The prompt is shown, but the progress bar is still hidden and the list still
			// refreshed below.
			if (available == null || available.isEmpty()) {
				showDialog(NO_LANGUAGES_AVAILABLE);
			}
			// hide progress
			findViewById(R.id.progressbar).setVisibility(View.GONE);
			// set buttons to disabled
			installButton.setEnabled(false);
			updateLanguageList();
		}
	}

	@Override
	protected void onResume() {
	    super.onResume();

	    populateList();
	}



	@Override
	protected void onPause() {
	    super.onPause();
	    // Passing null removes every pending refreshTask and message posted to this handler, which
	    // stops the polling chain.
	    handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog;
		switch (id) {
			case NO_LANGUAGES_AVAILABLE:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// The dialog is created first, and its title, message and button are set on the
				// dialog itself.
				dialog = builder.create();
				dialog.setTitle(R.string.pref_remove_languages_dialog_title);
				String message = this.getResources().getString(R.string.pref_no_available_languages_desc);
				dialog.setMessage(message);
				message = this.getResources().getString(android.R.string.ok);
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, message , new DialogInterface.OnClickListener() {
					// OK closes this screen and opens the language settings screen in its place.
					public void onClick(DialogInterface dialog, int which) {
						// exit this activity, return back to caller
						finish();
						Intent intent = new Intent(SWYPE_LANGUAGE_INTENT);
						startActivity(intent);
					}
				});
				break;
			default:
				dialog = null;
		}
		return dialog;
	}

	@Override
	protected void onItemClicked() {
		if (getSelectedLanguagesCount() > 0) {
			installButton.setEnabled(true);
		} else {
			installButton.setEnabled(false);
		}
	}

}
