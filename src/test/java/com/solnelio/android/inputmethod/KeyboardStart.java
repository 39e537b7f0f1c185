package com.solnelio.android.inputmethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.InputMethodService;
import android.os.Binder;
import android.os.IBinder;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.Button;
import android.widget.EditText;

import com.solnelio.android.intro.SwypeIntro;
import com.solnelio.android.jni.SwypeCore;
import com.solnelio.android.widget.InputWindow;
import com.solnelio.android.widget.SwypeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the keyboard in its host as Android does: the application, the input-method service, an
 * editor bound to it and the keyboard window shown. Run alone, it prints what the engine drew.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardStart {
    public SwypeApplication app;
    public ServiceController<SwypeInputMethod> controller;
    public SwypeInputMethod ime;
    public EditText editor;
    public EditorInfo editorInfo;
    public InputConnection connection;

    /** Starts the keyboard on a plain text field. */
    public static KeyboardStart start() throws Exception {
        return start(new EditorInfo());
    }

    /** Starts the keyboard on a field described by editorInfo (filled in further by the field). */
    public static KeyboardStart start(EditorInfo editorInfo) throws Exception {
        KeyboardStart start = create(editorInfo);
        start.show();
        return start;
    }

    /** Creates the keyboard and starts its input on the field, not yet shown. */
    public static KeyboardStart create(EditorInfo editorInfo) throws Exception {
        KeyboardStart start = new KeyboardStart();
        start.app = (SwypeApplication) RuntimeEnvironment.getApplication();
        start.controller = Robolectric.buildService(SwypeInputMethod.class).create();
        start.ime = start.controller.get();
        start.editor = new EditText(start.app);
        start.editorInfo = editorInfo;
        start.connection = start.editor.onCreateInputConnection(editorInfo);
        // What the input method manager adds for the focused field.
        editorInfo.packageName = start.app.getPackageName();
        editorInfo.fieldId = start.editor.getId();
        InputMethod inputMethod = start.ime.onCreateInputMethodInterface();
        attachToken(start.ime, new Binder());
        inputMethod.bindInput(new InputBinding(start.connection, new Binder(), Process.myUid(), Process.myPid()));
        inputMethod.startInput(start.connection, editorInfo);
        return start;
    }

    /** Shows the keyboard window, as the focused field asks for it. */
    public void show() {
        ime.showWindow(true);
        ShadowLooper.idleMainLooper();
        drawScreen();
    }

    /** Sets a check box of the keyboard preferences as their screen does: takes the engine's settings, saves them on leaving. */
    public void savePreference(String key, boolean value) {
        app.getSettingsManager().loadSettings();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
        app.getSettingsManager().saveSettings();
    }

    /** Starts the launcher's screen, the intro, as the home screen does. */
    public static SwypeIntro startIntro() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.solnelio.android.inputmethod", SwypeIntro.class.getName());
        return Robolectric.buildActivity(SwypeIntro.class, launcher).setup().get();
    }

    /** Draws the keyboard view as the screen's next frame would; Robolectric draws no frames. */
    public void drawScreen() {
        InputWindow view = keyboardView();
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /**
     * What InputMethod.attachToken does, but for attaching the service to a display area, which
     * Robolectric's window manager lacks.
     */
    private static void attachToken(InputMethodService ime, IBinder token) throws Exception {
        Field tokenField = InputMethodService.class.getDeclaredField("mToken");
        tokenField.setAccessible(true);
        tokenField.set(ime, token);
        Field windowField = InputMethodService.class.getDeclaredField("mWindow");
        windowField.setAccessible(true);
        Object window = windowField.get(ime);
        Method setToken = window.getClass().getDeclaredMethod("setToken", IBinder.class);
        setToken.setAccessible(true);
        setToken.invoke(window, token);
    }

    public InputWindow keyboardView() {
        return (InputWindow) ime.getInputView().findViewById(R.id.keyboard);
    }

    /** The texts of the frames that the engine drew and the keyboard view replayed. */
    public List<String> drawnTexts() throws Exception {
        Field canvasField = SwypeView.class.getDeclaredField("offScreenCanvas");
        canvasField.setAccessible(true);
        ShadowCanvas canvas = Shadow.extract(canvasField.get(keyboardView()));
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            texts.add(canvas.getDrawnTextEvent(i).text);
        }
        return texts;
    }

    static long enginePeer(SwypeCore core) throws Exception {
        Field peer = SwypeCore.class.getDeclaredField("peer");
        peer.setAccessible(true);
        return peer.getLong(core);
    }

    @Test
    public void showsTheKeyboardTheEngineDrew() throws Exception {
        KeyboardStart start = start();
        System.out.println("Keyboard shown: " + start.keyboardView().getWidth() + "x"
                + start.keyboardView().getHeight() + ", keys drawn: " + start.drawnTexts());
        assertTrue(start.drawnTexts().contains("q"));

        long peer = enginePeer(start.app.getSwypeCore());
        assertNotEquals(0, peer);
        KeyboardStart second = start();
        assertEquals(start.app.getSwypeCore(), second.app.getSwypeCore());
        assertEquals(peer, enginePeer(second.app.getSwypeCore()));
    }

    @Test
    public void showsTheIntroScreen() {
        SwypeIntro intro = startIntro();
        Button video = intro.findViewById(R.id.video);
        System.out.println("Intro shown: " + video.getText() + " / "
                + ((Button) intro.findViewById(R.id.help)).getText() + " / "
                + ((Button) intro.findViewById(R.id.change_ime)).getText());
        assertTrue(video.isEnabled());
    }
}
