/*
 * An activity that finishes itself as soon as it is notified of a configuration change.
 */
package com.solnelio.android.inputmethod;

import android.app.Activity;
import android.content.res.Configuration;

public class AuxActivity extends Activity{

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		finish();
	}
}
