/*
 * Launches the platform speech recognition activity with field context and language codes, and has
 * results delivered through a PendingIntent to VoiceResultActivity instead of to this manager.
 * isAvailable checks whether any activity handles the recognize-speech action. startListening
 * builds the intent and starts it, doing nothing further if no activity is found. No voice view is
 * created.
 */
package com.solnelio.android.voice;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.solnelio.android.inputmethod.SwypeApplication;
import com.solnelio.android.inputmethod.SwypeInputMethod;
import com.solnelio.android.jni.SwypeCore;

import java.util.List;

public class VoiceActivityManager extends VoiceManager {
    public static String RECOGNITION_CONTEXT = "android.speech.extras.RECOGNITION_CONTEXT";

    public VoiceActivityManager(SwypeInputMethod ime) {
        super(ime);
    }

    @Override
    public boolean isAvailable() {
        // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which are the
        // ones an implicit startActivity call can resolve.
        Intent testIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        List<ResolveInfo> list = ime.getPackageManager()
                .queryIntentActivities(testIntent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return !list.isEmpty();
    }

    @Override
    public void startListening() {
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Starting an activity from a context that is not an Activity, such as the input method
        // service, requires FLAG_ACTIVITY_NEW_TASK.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "free_form");

        // Add language preferences.
        SwypeApplication app = (SwypeApplication) this.ime.getApplication();
        SwypeCore core = app.getSwypeCore();
        String messageLanguageCode = core.getLanguageCodeFromName(core
                .getMessageLanguage());
        SwypeCore.LanguageList availableLanguages = core
                .getSupportedLanguages();
        // One code for each supported language name, in the same order, mapped through
        // getLanguageCodeFromName.
        String[] availableLanguageCodes = new String[availableLanguages.langNames.length];
        for (int index = 0; index < availableLanguages.langNames.length; index++) {
            availableLanguageCodes[index] = core
                    .getLanguageCodeFromName(availableLanguages.langNames[index]);
        }

        // Add field context
        InputConnection connection = this.ime.getCurrentInputConnection();
        EditorInfo editorInfo = this.ime.getCurrentInputEditorInfo();
        FieldContext context = new FieldContext(connection, editorInfo,
                messageLanguageCode, availableLanguageCodes);
        i.putExtra(RECOGNITION_CONTEXT, context.getBundle());
        // Create the result intent
        Intent resultIntent = new Intent(this.ime, VoiceResultActivity.class);
        // Pending intent for the result activity
        i.putExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT,
                PendingIntent.getActivity(this.ime, 0, resultIntent,
                        PendingIntent.FLAG_ONE_SHOT));
        // The result PendingIntent above uses request code 0 and FLAG_ONE_SHOT, so it can be sent
        // only once; an empty bundle goes with it as the results bundle extra.
        Bundle bundle = new Bundle();
        i.putExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT_BUNDLE, bundle);
        // If no activity handles the intent, the request is dropped and the exception is
        // swallowed.
        try {
            ime.startActivity(i);
        } catch (ActivityNotFoundException e) {
            // no recognizer activity available; ignored
        }
    }

    /**
     * No view is built, because recognition runs in its own activity.
     */
    @Override
    public void onCreateView() {
        // do nothing
    }

}
