/*
 * Provides voice input through the platform SpeechRecognizer and shows the voice keyboard view
 * while it works. The constructor creates the recognizer and registers a forwarder that holds this
 * manager only weakly, so callbacks reach this manager's RecognitionListener methods only while it
 * is still reachable. startListening builds a recognition intent asking for the free-form model,
 * one result and a silence length, and adds a field-context bundle built from the input
 * connection, editor info and language codes. Callbacks update the view at each stage and turn
 * errors into messages; on results they hide the keyboard and send the first recognized string to
 * the input method.
 */
package com.solnelio.android.voice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.solnelio.android.connect.R;
import com.solnelio.android.inputmethod.SwypeApplication;
import com.solnelio.android.inputmethod.SwypeInputMethod;
import com.solnelio.android.jni.SwypeCore;

import java.lang.ref.WeakReference;
import java.util.List;

public class GoogleSpeechManager extends VoiceKeyboardManager implements
        RecognitionListener {
    private final static String EXTRA_RECOGNITION_CONTEXT = "android.speech.extras.RECOGNITION_CONTEXT";
    // This is the time spent in silence before we will call it speech complete
    private final static long COMPLETE_SILENCE_MILLIS = 1000;
    private final SpeechRecognizer recognizer;
    /** Whether the end of speech has been detected **/
    private boolean endpointed;

    public GoogleSpeechManager(SwypeInputMethod ime) {
        super(ime);

        // If we're calling this class, then speech recognition should be
        // available,
        // so throw an exception if the caller got it wrong.
        if (!isRecognitionAvailable(ime)) {
            // Construction fails when no recognition service is available, so callers are expected
            // to check isRecognitionAvailable first.
            throw new IllegalStateException();
        }

        // The recognizer is created from the application context rather than from the input method
        // service itself.
        this.recognizer = SpeechRecognizer.createSpeechRecognizer(ime
                .getApplicationContext());
        // Because the forwarder holds only a weak reference, the recognizer's hold on its listener
        // does not keep this manager alive; once the manager is collected, further callbacks are
        // dropped.
        this.recognizer
                .setRecognitionListener(new WeakRecognitionListener(this));
    }

    public static boolean isRecognitionAvailable(Context context) {
        return SpeechRecognizer.isRecognitionAvailable(context);
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void startListening() {
        showVoiceKeyboard();

        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, "SwypeIME");
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "free_form");
        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        // The value is passed as a long of 1000 milliseconds of silence.
        i.putExtra(
                "android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS",
                COMPLETE_SILENCE_MILLIS);

        // Add language preferences.
        SwypeApplication app = (SwypeApplication) this.ime.getApplication();
        SwypeCore core = app.getSwypeCore();
        String messageLanguageCode = core.getLanguageCodeFromName(core
                .getMessageLanguage());
        SwypeCore.LanguageList availableLanguages = core
                .getSupportedLanguages();
        // One code for each supported language name, in the same order; for example, three names
        // in langNames give a three-entry array of codes.
        String[] availableLanguageCodes = new String[availableLanguages.langNames.length];
        for (int index = 0; index < availableLanguages.langNames.length; index++) {
            availableLanguageCodes[index] = core
                    .getLanguageCodeFromName(availableLanguages.langNames[index]);
        }

        // Add field context
        InputConnection connection = ime.getCurrentInputConnection();
        EditorInfo editorInfo = ime.getCurrentInputEditorInfo();
        // The field context bundles the editor's state with the message language code and all
        // available language codes, and it is attached under EXTRA_RECOGNITION_CONTEXT.
        FieldContext context = new FieldContext(connection, editorInfo,
                messageLanguageCode, availableLanguageCodes);
        i.putExtra(EXTRA_RECOGNITION_CONTEXT, context.getBundle());

        this.recognizer.startListening(i);
    }

    @Override
    public boolean stopListening() {
        this.recognizer.stopListening();
        // Always returns true, because SpeechRecognizer.stopListening reports no outcome.
        return true;
    }

    @Override
    public void cancel() {
        hideVoiceKeyboard();
        this.recognizer.cancel();
    }

    /**
     * Return the first string of the list
     */
    private String getFirstResult(Bundle results) {
        List<String> resultsList = results
                .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // With EXTRA_MAX_RESULTS set to 1, the first entry is the only result expected; an empty
        // list gives an empty string.
        if (resultsList.isEmpty()) {
            return "";
        }
        return resultsList.get(0);
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        // View updates are skipped whenever no view exists, so callbacks that arrive without one
        // have no visible effect.
        if (this.view != null) {
            this.view.setListening();
        }
    }

    @Override
    public void onBeginningOfSpeech() {
        // Cleared at each new utterance, so a later network timeout counts as happening during
        // recording until onEndOfSpeech sets the flag again.
        this.endpointed = false;
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
        this.endpointed = true;
        if (this.view != null) {
            this.view.setWorking();
        }
    }

    @Override
    public void onError(int error) {
        if (this.view != null) {
            // The message is chosen from the error code and whether end of speech was already
            // seen.
            int messageId = getErrorStringId(error, this.endpointed);
            this.view.setError(view.getResources().getString(messageId));
        }
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onResults(Bundle results) {
        // The keyboard is hidden before the text is sent, and the first result is the one
        // delivered.
        hideVoiceKeyboard();
        String resultString = getFirstResult(results);
        // Add to the output
        sendResultsToIME(resultString);
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }

    private int getErrorStringId(int error, boolean isSpeechComplete) {
        switch (error) {
        // Example: ERROR_NETWORK_TIMEOUT arriving while endpointed is still false shows
        // voice_too_much_speech; after onEndOfSpeech it shows voice_network_error. Any code not
        // listed maps to voice_error.
        case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
            if (!isSpeechComplete) {
                // Treat this as hitting the max duration of recording
                return R.string.voice_too_much_speech;
            } else {
                return R.string.voice_network_error;
            }
        case SpeechRecognizer.ERROR_NETWORK:
            return R.string.voice_network_error;
        case SpeechRecognizer.ERROR_AUDIO:
            return R.string.voice_audio_error;
        case SpeechRecognizer.ERROR_SERVER:
            return R.string.voice_server_error;
        case SpeechRecognizer.ERROR_CLIENT:
            return R.string.voice_not_installed;
        case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
            return R.string.voice_speech_timeout;
        case SpeechRecognizer.ERROR_NO_MATCH:
            return R.string.voice_no_match;
        default:
            return R.string.voice_error;
        }
    }

    /**
     * Forwards every RecognitionListener callback to the wrapped listener while it is still
     * reachable, and drops the callback once the weak reference has been cleared.
     */
    private static class WeakRecognitionListener implements RecognitionListener {
        private final WeakReference<RecognitionListener> listenerRef;

        public WeakRecognitionListener(RecognitionListener listener) {
            listenerRef = new WeakReference<RecognitionListener>(listener);
        }

        @Override
        public void onBeginningOfSpeech() {
            // Each forwarder reads the referent once into a local variable, so it can't be
            // collected between the null check and the call.
            RecognitionListener listener = listenerRef.get();
            if (listener != null) {
                listener.onBeginningOfSpeech();
            }
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
            RecognitionListener listener = listenerRef.get();
            if (listener != null) {
                listener.onBufferReceived(buffer);
            }
        }

        @Override
        public void onEndOfSpeech() {
            RecognitionListener listener = listenerRef.get();
            if (listener != null) {
                listener.onEndOfSpeech();
            }
        }

        @Override
        public void onError(int error) {
            RecognitionListener listener = listenerRef.get();
            if (listener != null) {
                listener.onError(error);
            }
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
            RecognitionListener listener = listenerRef.get();
            if (listener != null) {
                listener.onEvent(eventType, params);
            }
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            RecognitionListener listener = listenerRef.get();
            if (listener != null) {
                listener.onPartialResults(partialResults);
            }
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
            RecognitionListener listener = listenerRef.get();
            if (listener != null) {
                listener.onReadyForSpeech(params);
            }
        }

        @Override
        public void onResults(Bundle results) {
            RecognitionListener listener = listenerRef.get();
            if (listener != null) {
                listener.onResults(results);
            }
        }

        @Override
        public void onRmsChanged(float rmsdB) {
            RecognitionListener listener = listenerRef.get();
            if (listener != null) {
                listener.onRmsChanged(rmsdB);
            }
        }
    }

}
