/*
 * Chooses a dictation backend from ConfigSetting.VOICE_DICTATION_PROVIDER and defines what every
 * backend provides. Value 1 selects BelviRenSpeechManager when its recognizer is available, value
 * 2 loads the Google-backed manager by reflection, and any other case yields an inert manager that
 * reports itself unavailable. When reflection fails, VoiceActivityManager is used instead.
 */
package com.solnelio.android.voice;

import com.solnelio.android.inputmethod.ConfigSetting;
import com.solnelio.android.inputmethod.SwypeInputMethod;

public abstract class VoiceManager {
    private static final String GOOGLE_SPEECH_MANAGER = "com.solnelio.android.voice.GoogleSpeechManager";
    private static final String ANDROID_SPEECH_RECOGNIZER = "android.speech.SpeechRecognizer";
    protected final SwypeInputMethod ime;
    protected boolean isRunning;

    public VoiceManager(SwypeInputMethod ime) {
        this.ime = ime;
    }

    public static VoiceManager createVoiceManager(SwypeInputMethod ime) {
        // If the provider is 1 but recognition is unavailable, control falls through; since 1 is
        // not 2, the empty manager is returned.
        if ((ConfigSetting.VOICE_DICTATION_PROVIDER == 1) &&
                BelviRenSpeechManager.isRecognitionAvailable(ime)) {
            return new BelviRenSpeechManager(ime);
        }

        if (ConfigSetting.VOICE_DICTATION_PROVIDER == 2) {
            return createGoogleVoiceManager(ime);
        }

        // Empty manager
        return new VoiceManager(null) {
            public final boolean isAvailable() {
                return false;
            }
            public final void startListening() {
            }
            public final void onCreateView() {
            }
        };
    }

    private static VoiceManager createGoogleVoiceManager(SwypeInputMethod ime) {
        try {
            // Throws when the platform lacks SpeechRecognizer, which sends control to the fallback
            // before the Google manager class is loaded.
            Class.forName(ANDROID_SPEECH_RECOGNIZER);
            final Class<?> managerClass = Class.forName(GOOGLE_SPEECH_MANAGER);
            // Needs a public constructor taking a SwypeInputMethod; any reflective failure also
            // lands in the fallback.
            return managerClass.asSubclass(VoiceManager.class).getConstructor(
                    new Class[] { SwypeInputMethod.class }).newInstance(ime);
        } catch (Exception e) {
            // SpeechRecognizer unavailable; fall back to the activity-based manager
            return new VoiceActivityManager(ime);
        }
    }

    /**
     * Default for managers without a view; VoiceKeyboardManager overrides it to report its shown
     * flag.
     */
    public boolean isViewShowing() {
        return false;
    }

    public abstract void onCreateView();

    public abstract boolean isAvailable();

    public abstract void startListening();
}
