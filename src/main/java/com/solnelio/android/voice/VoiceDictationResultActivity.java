/*
 * Receives recognized text through the recognizer's pending intent and reads it from the extras
 * layout of the configured provider. It posts the text after a delay to the input method through
 * the application's shared handler, then closes itself at once.
 */
package com.solnelio.android.voice;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import com.solnelio.android.inputmethod.ConfigSetting;
import com.solnelio.android.inputmethod.SwypeApplication;

import java.util.ArrayList;

public class VoiceDictationResultActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// 1 = Belviren provider, 2 = Google provider
		if (ConfigSetting.VOICE_DICTATION_PROVIDER == 1) {
			getResultsForBelviRen();
		} else if (ConfigSetting.VOICE_DICTATION_PROVIDER == 2) {
			getResultsForGoogle();
		}
	}

	private void getResultsForGoogle()
	{
		ArrayList<String> matchedV = getIntent().getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS);
		// Only the first candidate is used; an empty or missing list sends nothing.
		if(matchedV != null && matchedV.size()>0)
		{
			String results = matchedV.get(0);
			sendResultsToIME(results, 500);
		}
		finish();
	}

	private void getResultsForBelviRen()
	{
		final String results = getIntent().getStringExtra("results");
		if (results != null)
		{
			sendResultsToIME(results, 500);
		}

		finish();
	}

	private void sendResultsToIME(String results, long delay)
	{
		Handler handler = ((SwypeApplication)getApplication()).getHandler();
		// With no handler registered, the text is silently discarded.
		if (handler != null)
		{
			Message msg = new Message();
			// voice results message for the input method
			msg.what = 22;
			msg.obj = results;

			// Both callers pass 500, so the message is posted half a second later.
			if (delay <= 0)
				handler.sendMessage(msg);
			else
				handler.sendMessageDelayed(msg, delay);

		}

	}
}
