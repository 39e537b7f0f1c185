package com.solnelio.android.inputmethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.inputmethodservice.InputMethodService;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.solnelio.android.settings.HelpActivity;
import com.solnelio.android.settings.SwypeInputMethodSettingsLanguages;
import com.solnelio.android.settings.SwypeSettings;
import com.solnelio.android.widget.NavigationBar;
import com.solnelio.android.widget.SwypeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Touches on the keyboard view as the host delivers them, through the multitouch chain to the
 * engine stand-in, on the 320 x 208 keyboard of the default screen (rows 52 px high, a letter key
 * 32 px wide). No licence exists, so keys that produce text commit nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardKeysTest {
    public static final int ROW_1 = 26, ROW_2 = 78, ROW_3 = 130, ROW_4 = 182;
    public static final int Q = 16, SHIFT = 24, BACKSPACE = 296, SETTINGS = 16, LANGUAGE = 48, MICROPHONE = 80,
            SPACE = 176, ENTER = 288;
    static final String MICROPHONE_LABEL = "\uD83C\uDFA4";
    static final String REFUSAL = "The keyboard has no valid licence, so it does not enter text.";

    public static void touch(KeyboardStart start, int action, int x, int y, long time) {
        MotionEvent event = MotionEvent.obtain(1000, time, action, x, y, 0);
        start.keyboardView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** A touch on (x, y) lifted after the given time. */
    static void press(KeyboardStart start, int x, int y, long duration) {
        touch(start, MotionEvent.ACTION_DOWN, x, y, 1000);
        touch(start, MotionEvent.ACTION_UP, x, y, 1000 + duration);
        ShadowLooper.idleMainLooper();
    }

    public static void tap(KeyboardStart start, int x, int y) {
        press(start, x, y, 50);
    }

    /** The keyboard view's drawing canvas, with what was drawn on it. */
    static ShadowCanvas canvas(KeyboardStart start) throws Exception {
        Field canvas = SwypeView.class.getDeclaredField("offScreenCanvas");
        canvas.setAccessible(true);
        return Shadow.extract(canvas.get(start.keyboardView()));
    }

    /** The dialogs the keyboard showed (the keyboard's own window aside). */
    static List<AlertDialog> dialogs() {
        List<AlertDialog> dialogs = new ArrayList<AlertDialog>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) {
                dialogs.add((AlertDialog) dialog);
            }
        }
        return dialogs;
    }

    static void assertRefusalShown() {
        AlertDialog dialog = dialogs().get(0);
        assertTrue(dialog.isShowing());
        assertEquals(REFUSAL, shadowOf(dialog).getMessage().toString());
    }

    /** The part of the window where the keyboard takes touches, as it tells the host. */
    static Rect touchableRegion(KeyboardStart start) {
        InputMethodService.Insets insets = new InputMethodService.Insets();
        start.ime.onComputeInsets(insets);
        assertEquals(InputMethodService.Insets.TOUCHABLE_INSETS_REGION, insets.touchableInsets);
        return insets.touchableRegion.getBounds();
    }

    static Class<?> nextActivity(KeyboardStart start) throws Exception {
        Intent intent = shadowOf(start.app).getNextStartedActivity();
        return intent == null ? null : Class.forName(intent.getComponent().getClassName());
    }

    @Test
    public void tappedKeyIsShownPressedAndCommitsNothingWithoutALicence() throws Exception {
        KeyboardStart start = KeyboardStart.start();
        Settings.System.putInt(start.app.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 1);
        start.app.updateHapticSetting();

        touch(start, MotionEvent.ACTION_DOWN, Q, ROW_1, 1000);
        ShadowLooper.idleMainLooper();
        start.drawScreen();
        // The q key drawn inverted, and the vibration.
        assertTrue(canvas(start).getDescription().contains("ColorMatrixColorFilter at (0,0) with height=52 and width=32"));
        assertEquals(HapticFeedbackConstants.KEYBOARD_TAP, shadowOf(start.keyboardView()).lastHapticFeedbackPerformed());
        touch(start, MotionEvent.ACTION_UP, Q, ROW_1, 1050);
        ShadowLooper.idleMainLooper();

        assertEquals("", start.editor.getText().toString());
        assertRefusalShown();
        tap(start, SHIFT, ROW_3);
        start.drawScreen();
        assertTrue(start.drawnTexts().contains("Q"));
        // What the engine's ncbAppSendChar reaches once licensed.
        assertTrue(start.ime.onInputChar('a', false, 0));
        assertEquals("a", start.editor.getText().toString());
    }

    @Test
    public void screenKeysOpenTheirScreensWithoutALicence() throws Exception {
        // A speech recogniser for the microphone key.
        ComponentName recogniser = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        IntentFilter filter = new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(recogniser);
        packages.addIntentFilterForActivity(recogniser, filter);
        KeyboardStart start = KeyboardStart.start();
        // The startup tip of the first show (engine setting 30) is being loaded into its dialog.
        assertTrue(start.ime.isHelpDialogShown());

        tap(start, SETTINGS, ROW_4);
        assertEquals(SwypeSettings.class, nextActivity(start));
        press(start, SETTINGS, ROW_4, 700);
        assertEquals(HelpActivity.class, nextActivity(start));
        press(start, LANGUAGE, ROW_4, 700);
        assertEquals(SwypeInputMethodSettingsLanguages.class, nextActivity(start));
        tap(start, MICROPHONE, ROW_4);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(start.app).getNextStartedActivity().getAction());
        // A tap on the language key shows the language list.
        assertTrue(dialogs().isEmpty());
        touch(start, MotionEvent.ACTION_DOWN, LANGUAGE, ROW_4, 1000);
        touch(start, MotionEvent.ACTION_UP, LANGUAGE, ROW_4, 1050);
        ShadowLooper.idleMainLooper();
        assertEquals("Current language", shadowOf(dialogs().get(0)).getTitle().toString());
    }

    @Test
    public void hardwareKeyboardHidesTheKeyboardAndRefusesToShowIt() throws Exception {
        KeyboardStart start = KeyboardStart.start();
        Configuration closed = new Configuration(start.ime.getResources().getConfiguration());
        closed.keyboard = Configuration.KEYBOARD_QWERTY;
        closed.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_YES;
        start.ime.onConfigurationChanged(closed);
        assertTrue(start.ime.onShowInputRequested(InputMethodManager.SHOW_IMPLICIT, false));

        Configuration open = new Configuration(closed);
        open.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        start.ime.onConfigurationChanged(open);
        ShadowLooper.idleMainLooper();

        assertFalse(start.ime.onShowInputRequested(InputMethodManager.SHOW_IMPLICIT, false));
        // Without OEM hooks (the generic build) hardware keys go on to the editor.
        assertFalse(start.ime.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertFalse(start.ime.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
    }

    @Test
    public void numberFieldGetsTheNumericPage() throws Exception {
        KeyboardStart start = KeyboardStart.start();
        start.editor.setInputType(InputType.TYPE_CLASS_NUMBER);
        start.editor.setImeOptions(EditorInfo.IME_ACTION_DONE);
        EditorInfo field = new EditorInfo();
        InputConnection connection = start.editor.onCreateInputConnection(field);
        field.packageName = start.app.getPackageName();
        start.ime.onCreateInputMethodInterface().startInput(connection, field);
        ShadowLooper.idleMainLooper();
        canvas(start).resetCanvasHistory();
        start.drawScreen();

        assertTrue(start.drawnTexts().contains("1"));
        assertFalse(start.drawnTexts().contains("q"));
        // With voice input on the return key keeps its arrow (engine setting 92).
        assertTrue(start.drawnTexts().contains("\u21B5"));

        // Without voice input the return key shows the field's action.
        ConfigSetting.VOICE_DICTATION_PROVIDER = 0;
        start.editor.setInputType(InputType.TYPE_CLASS_TEXT);
        start.editor.setImeOptions(EditorInfo.IME_ACTION_GO);
        field = new EditorInfo();
        connection = start.editor.onCreateInputConnection(field);
        field.packageName = start.app.getPackageName();
        start.ime.onCreateInputMethodInterface().startInput(connection, field);
        ShadowLooper.idleMainLooper();
        canvas(start).resetCanvasHistory();
        start.drawScreen();
        assertTrue(start.drawnTexts().contains("Go"));
        assertTrue(start.drawnTexts().contains("q"));
    }

    /**
     * Moves the editor to a field of this input type, as the host starts input there, and gives the
     * labels of the last frame drawn (the engine draws the new field's page before its properties
     * reach it, then again).
     */
    private static List<String> startField(KeyboardStart start, int inputType) throws Exception {
        start.editor.setInputType(inputType);
        EditorInfo field = new EditorInfo();
        InputConnection connection = start.editor.onCreateInputConnection(field);
        field.packageName = start.app.getPackageName();
        start.ime.onCreateInputMethodInterface().startInput(connection, field);
        ShadowLooper.idleMainLooper();
        start.drawScreen();
        List<String> texts = start.drawnTexts();
        return texts.subList(texts.lastIndexOf("q"), texts.size());
    }

    @Test
    public void passwordFieldHasNoMicrophoneKey() throws Exception {
        KeyboardStart start = KeyboardStart.start();
        assertFalse(startField(start, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                .contains(MICROPHONE_LABEL));
        // Where the microphone was, the space bar: a text key, refused without a licence.
        tap(start, MICROPHONE, ROW_4);
        assertRefusalShown();

        assertTrue(startField(start, InputType.TYPE_CLASS_TEXT).contains(MICROPHONE_LABEL));
    }

    @Test
    public void textKeysAreRefusedOnceAndTheScreenKeysStillWork() throws Exception {
        KeyboardStart start = KeyboardStart.start();
        tap(start, Q, ROW_1);
        tap(start, SPACE, ROW_4);
        tap(start, BACKSPACE, ROW_3);
        tap(start, ENTER, ROW_4);

        assertEquals("", start.editor.getText().toString());
        assertEquals(1, dialogs().size());
        assertRefusalShown();
        tap(start, SETTINGS, ROW_4);
        assertEquals(SwypeSettings.class, nextActivity(start));
    }

    @Test
    public void aSecondFingerIsIgnoredWhileTheFirstIsDown() throws Exception {
        KeyboardStart start = KeyboardStart.start();
        MotionEvent.PointerProperties[] pointers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        pointers[0].id = 0;
        pointers[1].id = 1;
        MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        at[0].x = Q;
        at[0].y = ROW_1;
        at[1].x = SETTINGS;
        at[1].y = ROW_4;
        touch(start, MotionEvent.ACTION_DOWN, Q, ROW_1, 1000);
        for (int action : new int[] { MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP }) {
            MotionEvent event = MotionEvent.obtain(1000, 1020, action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                    2, pointers, at, 0, 0, 1, 1, 0, 0, 0, 0);
            start.keyboardView().dispatchTouchEvent(event);
        }
        touch(start, MotionEvent.ACTION_UP, Q, ROW_1, 1050);
        ShadowLooper.idleMainLooper();

        assertNull(nextActivity(start));
        assertRefusalShown();
    }

    @Test
    @Config(qualifiers = "land")
    public void navigationBarShowsAsItsPreferenceSaysAndItsLeftArrowMovesTheCaret() throws Exception {
        KeyboardStart.start().savePreference("showNavigationBar", true);
        KeyboardStart start = KeyboardStart.start();
        // A field holding text in an app's focused window, the caret at its end.
        ActivityController<Activity> app = Robolectric.buildActivity(Activity.class).setup();
        app.get().setContentView(start.editor);
        app.windowFocusChanged(true);
        start.editor.requestFocus();
        ShadowLooper.idleMainLooper();
        start.editor.setText("abc");
        start.editor.setSelection(3);

        ViewGroup layout = (ViewGroup) start.ime.getLayoutView();
        NavigationBar bar = (NavigationBar) layout.getChildAt(0);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(1, layout.indexOfChild(start.keyboardView()));
        // The arrows: up, down, left, right.
        View left = ((ViewGroup) bar.getChildAt(0)).getChildAt(2);
        // A tap moves the caret; a press that the system then cancels moves nothing.
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL }) {
            MotionEvent event = MotionEvent.obtain(1000, 1050, action, 5, 5, 0);
            left.dispatchTouchEvent(event);
            event.recycle();
        }
        ShadowLooper.idleMainLooper();
        assertEquals(2, start.editor.getSelectionStart());
        assertEquals("abc", start.editor.getText().toString());
        // The movable landscape keyboard takes touches on the bar above it too.
        int[] arrow = new int[2];
        left.getLocationInWindow(arrow);
        assertTrue(touchableRegion(start).contains(arrow[0] + left.getWidth() / 2, arrow[1] + left.getHeight() / 2));

        start.savePreference("showNavigationBar", false);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, bar.getVisibility());
        int[] keyboard = new int[2];
        start.keyboardView().getLocationInWindow(keyboard);
        assertEquals(keyboard[1], touchableRegion(start).top);
    }

    @Test
    @Config(qualifiers = "land")
    public void aDragOnTheRightWingMovesTheKeyboardAndItsKeysToTheRightSlot() throws Exception {
        // On the 470 x 320 landscape screen the keyboard is 320 x 160 between two 30 px wings: its
        // keys start at x 73 in the centre slot and at x 120 in the right slot.
        KeyboardStart start = KeyboardStart.start();
        int row4 = 140;
        try {
            touch(start, MotionEvent.ACTION_DOWN, 405, row4, 1000);
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            touch(start, MotionEvent.ACTION_MOVE, 460, row4, 1200);
            start.drawScreen();
            touch(start, MotionEvent.ACTION_UP, 460, row4, 1210);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

            assertEquals(2, start.app.getSwypeCore().getKeyboardHorzPos());
            assertEquals(120, start.keyboardView().getKeyboardOffsetX());
            // The movable keyboard (engine setting 87) takes touches only on itself and its wings.
            Rect touchable = touchableRegion(start);
            assertEquals(90, touchable.left);
            assertEquals(470, touchable.right);
            // Where the language key stood before the move, the settings key stands now.
            tap(start, 120 + SETTINGS, row4);
            assertEquals(SwypeSettings.class, nextActivity(start));
        } finally {
            start.app.getSwypeCore().setKeyboardHorzPos(1);
        }
    }
}
