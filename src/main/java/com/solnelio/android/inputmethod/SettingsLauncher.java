/*
 * Opens the SwypeSettings activity with FLAG_ACTIVITY_CLEAR_TOP added, then finishes itself so
 * this activity does not remain on the back stack.
 */
package com.solnelio.android.inputmethod;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solnelio.android.settings.SwypeSettings;

public class SettingsLauncher extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = new Intent(this, SwypeSettings.class);
		intent.setFlags(intent.getFlags()|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		
		finish();
	}
}
