/*
 * Drives voice input from the microphone key to the text in the editor. The provider is chosen by
 * which recogniser the package manager reports: a recognition service, an activity for
 * ACTION_RECOGNIZE_SPEECH, or a service from another app bound through a set provider number. The
 * recognition tests start the keyboard on a field holding "hi" and expect "hi there", with the
 * panel then replaced by the keyboard. Field types decide whether the microphone is offered, and
 * with no recogniser the key does nothing.
 */
package com.solnelio.android.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import com.belviren.client.asr.service.StandInRecognitionService;
import com.solnelio.android.inputmethod.ConfigSetting;
import com.solnelio.android.inputmethod.KeyboardStart;
import com.solnelio.android.inputmethod.R;
import com.solnelio.android.inputmethod.SwypeInputMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Voice input from the keyboard's microphone (the engine's virtual key 0xC6) to the text committed
 * into the editor, through each provider that VoiceManager.createVoiceManager picks.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceInputTest {
    private static final int MICROPHONE = 0xC6;
    /**
     * The action under which the outside app's service is installed and bound.
     */
    private static final String RECOGNIZE = "com.belviren.client.actions.RECOGNIZE";

    /**
     * Robolectric's package manager, whose installed components decide which provider
     * createVoiceManager picks.
     */
    private static ShadowPackageManager packages() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    /** Installs an outside component that answers the action. */
    private static ComponentName install(String action, boolean isActivity) {
        // Every install uses the same component name. For an activity the default category is
        // added, because implicit activity intents only match filters that carry it.
        ComponentName name = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        IntentFilter filter = new IntentFilter(action);
        if (isActivity) {
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            packages().addActivityIfNotPresent(name);
            packages().addIntentFilterForActivity(name, filter);
        } else {
            packages().addServiceIfNotPresent(name);
            packages().addIntentFilterForService(name, filter);
        }
        return name;
    }

    /** The keyboard on a text field holding "hi", the caret after it. */
    private static KeyboardStart startAfterHi() throws Exception {
        KeyboardStart start = KeyboardStart.start();
        start.editor.setText("hi");
        // The caret at 2 puts recognised text after "hi".
        start.editor.setSelection(2);
        return start;
    }

    private static void tapMicrophone(SwypeInputMethod ime) {
        // Sends the microphone key code as the engine would, then idles so whatever the tap
        // posted, such as showing the panel, has run.
        ime.onInputVKC(MICROPHONE, false, false, false, false, 0);
        ShadowLooper.idleMainLooper();
    }

    /** The view shown under the id in the keyboard's window, or null. */
    private static View shown(SwypeInputMethod ime, int id) {
        // Searches the input method window's decor view, so the voice panel's ids and the
        // keyboard's id are found whichever of them is attached.
        return ime.getWindow().getWindow().getDecorView().findViewById(id);
    }

    private static String panelMessage(SwypeInputMethod ime) {
        // Idles first, so a message posted from a recogniser callback is already on the panel.
        ShadowLooper.idleMainLooper();
        return ((TextView) shown(ime, R.id.voice_message)).getText().toString();
    }

    /** The panel is gone and the keyboard is back. */
    private static void assertKeyboardShown(SwypeInputMethod ime) {
        assertNull(shown(ime, R.id.voice_message));
        assertNotNull(shown(ime, R.id.keyboard));
    }

    /** Installs the outside speech app's stand-in and switches to its provider, as onCreate does. */
    private static void useOutsideApp(KeyboardStart start, String speech) {
        // The service is created and told what to hear. Its binder is then returned for any bind
        // with the RECOGNIZE intent, paired with the installed component.
        StandInRecognitionService app = Robolectric.buildService(StandInRecognitionService.class).create().get();
        app.hear(speech);
        ComponentName name = install(RECOGNIZE, false);
        shadowOf(start.app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(RECOGNIZE), name,
                app.onBind(new Intent(RECOGNIZE)));
        // The keyboard was already started, so its manager is replaced by a new one built under
        // provider 1.
        ConfigSetting.VOICE_DICTATION_PROVIDER = 1;
        start.ime.speechRecognizer = VoiceManager.createVoiceManager(start.ime);
    }

    @Test
    public void platformRecogniserCommitsWhatItHeard() throws Exception {
        // With only a platform RecognitionService installed, the keyboard picks
        // GoogleSpeechManager.
        install(RecognitionService.SERVICE_INTERFACE, false);
        KeyboardStart start = startAfterHi();
        assertTrue(start.ime.speechRecognizer instanceof GoogleSpeechManager);

        // The panel moves through its three messages as the shadowed recogniser fires ready, end
        // of speech and results. Advancing the looper 50 ms then lets the commit and the panel's
        // removal run.
        tapMicrophone(start.ime);
        assertEquals("Getting ready…", panelMessage(start.ime));
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recognizer.triggerOnReadyForSpeech(new Bundle());
        assertEquals("Speak now", panelMessage(start.ime));
        recognizer.triggerOnEndOfSpeech();
        assertEquals("Working…", panelMessage(start.ime));
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("there")));
        recognizer.triggerOnResults(results);
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);

        assertEquals("hi there", start.editor.getText().toString());
        assertKeyboardShown(start.ime);
    }

    @Test
    public void recogniserActivityCommitsTheFirstResult() throws Exception {
        // An activity for ACTION_RECOGNIZE_SPEECH makes VoiceActivityManager the provider, and the
        // tap starts that activity.
        install(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, true);
        KeyboardStart start = startAfterHi();
        assertTrue(start.ime.speechRecognizer instanceof VoiceActivityManager);

        tapMicrophone(start.ime);
        Intent request = shadowOf(start.app).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.getAction());
        // The recogniser answers through the pending intent it was given.
        PendingIntent answer = request.getParcelableExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT);
        // Sending the pending intent with two results starts VoiceResultActivity, which is already
        // finishing after create. Only the first result, "there", is committed once the looper
        // advances 500 ms.
        answer.send(start.app, 0, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<String>(Arrays.asList("there", "their"))));
        Intent result = shadowOf(start.app).getNextStartedActivity();
        assertTrue(Robolectric.buildActivity(VoiceResultActivity.class, result).create().get().isFinishing());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        assertEquals("hi there", start.editor.getText().toString());
    }

    @Test
    public void outsideSpeechAppCommitsWhatItHeard() throws Exception {
        KeyboardStart start = startAfterHi();
        // The bound service hears "there", and the commit follows without any panel step being
        // checked.
        useOutsideApp(start, "there");

        tapMicrophone(start.ime);
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);

        assertEquals("hi there", start.editor.getText().toString());
        assertKeyboardShown(start.ime);
    }

    @Test
    public void noMatchShowsThePanelMessageAndCommitsNothing() throws Exception {
        KeyboardStart start = startAfterHi();
        // An empty hearing yields the no-match message. After 3 seconds the panel is gone and the
        // field still holds "hi".
        useOutsideApp(start, "");

        tapMicrophone(start.ime);
        assertEquals("No words were recognised", panelMessage(start.ime));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        assertEquals("hi", start.editor.getText().toString());
        assertKeyboardShown(start.ime);
    }

    @Test
    public void fieldsThatTakeNoSpeechShowNoMicrophone() throws Exception {
        KeyboardStart start = KeyboardStart.start();
        // Plain text keeps the microphone. Password, URI and number fields hide it, and so does
        // the private option "nm".
        assertFalse(noMicrophone(start, InputType.TYPE_CLASS_TEXT, null));
        assertTrue(noMicrophone(start, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, null));
        assertTrue(noMicrophone(start, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, null));
        assertTrue(noMicrophone(start, InputType.TYPE_CLASS_NUMBER, null));
        assertTrue(noMicrophone(start, InputType.TYPE_CLASS_TEXT, "nm"));
    }

    /** Moves the editor to a field of the type, as the host restarts input, and asks as the engine does. */
    private static boolean noMicrophone(KeyboardStart start, int inputType, String privateImeOptions) {
        // The type is set first so the connection fills the EditorInfo with it, and the package
        // name is set afterwards to the application's own.
        start.editor.setInputType(inputType);
        EditorInfo field = new EditorInfo();
        field.privateImeOptions = privateImeOptions;
        InputConnection connection = start.editor.onCreateInputConnection(field);
        field.packageName = start.app.getPackageName();
        // restartInput goes through the framework interface, so the keyboard's own handling of a
        // new field runs before the property is read.
        start.ime.onCreateInputMethodInterface().restartInput(connection, field);
        return start.ime.getEditorProperty(SwypeInputMethod.EDITOR_PROP_NO_MICROPHONE);
    }

    @Test
    public void withoutARecogniserTheMicrophoneDoesNothing() throws Exception {
        // With no recogniser installed, the tap starts no activity, leaves the text unchanged and
        // shows no panel.
        KeyboardStart start = startAfterHi();

        tapMicrophone(start.ime);

        assertKeyboardShown(start.ime);
        assertNull(shadowOf(start.app).getNextStartedActivity());
        assertEquals("hi", start.editor.getText().toString());
    }
}
