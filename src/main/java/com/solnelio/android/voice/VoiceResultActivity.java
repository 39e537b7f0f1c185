/*
 * Receives recognizer results in its launching intent, passes the first result to the input method
 * through the application's handler, and finishes at once without setting any content.
 */
package com.solnelio.android.voice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.view.Window;

import com.solnelio.android.inputmethod.SwypeApplication;
import com.solnelio.android.inputmethod.SwypeInputMethod;

import java.util.List;

public class VoiceResultActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        final Intent intent = getIntent();
        final List<String> results = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        // A missing or empty list sends nothing, and the activity still finishes.
        if (results != null && !results.isEmpty()) {
            final Handler handler = ((SwypeApplication) getApplication()).getHandler();
            if (handler != null) {
                // Delayed 500 ms, ten times the delay VoiceKeyboardManager uses for the same
                // message.
                handler.sendMessageDelayed(handler.obtainMessage(SwypeInputMethod.MESSAGE_ON_VOICE_DICTATION_RESULTS, results.get(0)), 500);
            }
        }

        finish();
    }
}
