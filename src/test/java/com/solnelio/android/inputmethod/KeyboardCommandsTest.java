/*
 * Sends private commands and the display toggle key to a running keyboard and checks their effect
 * in what the keyboard view draws. Taps count as growth in drawnTexts, key outlines as a LINE_TO
 * in the off-screen canvas description after a forced redraw, and the display switch as whether
 * the view's draw reaches a fresh screen canvas. The helpers idle the main looper before drawing
 * so posted work lands first.
 */
package com.solnelio.android.inputmethod;

import static com.solnelio.android.inputmethod.KeyboardKeysTest.canvas;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The editor's private commands, and the display toggle. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardCommandsTest {

    /**
     * Builds the extras for the key-boundaries command, stored under the command's own name as the
     * key.
     */
    static Bundle on(boolean show) {
        Bundle data = new Bundle();
        data.putBoolean(SwypeInputMethod.IMM_PRIV_COMMAND_SHOW_KEY_BOUNDARIES, show);
        return data;
    }

    /** Whether a new frame draws the key outlines (the lines of a frame form one path). */
    static boolean keyBoundsDrawn(KeyboardStart start) throws Exception {
        // The first idle and draw settle pending frames; clearing the history then leaves only the
        // frame drawn after onKBInvalidate in the description.
        ShadowLooper.idleMainLooper();
        start.drawScreen();
        canvas(start).resetCanvasHistory();
        start.ime.onKBInvalidate();
        ShadowLooper.idleMainLooper();
        start.drawScreen();
        return canvas(start).getDescription().contains("LINE_TO");
    }

    @Test
    public void privateCommandsReachTheEngine() throws Exception {
        KeyboardStart start = KeyboardStart.start();
        // Taps count once the language change of the first start is no longer recent.
        start.app.recentLanguageChange();
        // Two seconds of main-looper time pass; onUpdateSelection then puts the caret at 0 with no
        // composing span (-1, -1).
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        start.ime.onUpdateSelection(0, 0, 0, 0, -1, -1);

        // Each command must add drawn texts beyond the count taken just before it.
        int frames = start.drawnTexts().size();
        start.ime.onAppPrivateCommand(SwypeInputMethod.IMM_PRIV_COMMAND_TAP, null);
        ShadowLooper.idleMainLooper();
        start.drawScreen();
        assertTrue(start.drawnTexts().size() > frames);
        frames = start.drawnTexts().size();
        start.ime.onAppPrivateCommand(SwypeInputMethod.IMM_PRIV_COMMAND_DOUBLETAP, null);
        ShadowLooper.idleMainLooper();
        start.drawScreen();
        assertTrue(start.drawnTexts().size() > frames);

        // Outlines are off at first, on after show is true and off again after false.
        assertFalse(keyBoundsDrawn(start));
        start.ime.onAppPrivateCommand(SwypeInputMethod.IMM_PRIV_COMMAND_SHOW_KEY_BOUNDARIES, on(true));
        assertTrue(keyBoundsDrawn(start));
        start.ime.onAppPrivateCommand(SwypeInputMethod.IMM_PRIV_COMMAND_SHOW_KEY_BOUNDARIES, on(false));
        assertFalse(keyBoundsDrawn(start));
    }

    @Test
    public void keyBoundsAskedForByTheFieldsOptionsAreShown() throws Exception {
        EditorInfo field = new EditorInfo();
        field.privateImeOptions = SwypeInputMethod.IMM_PRIV_COMMAND_SHOW_KEY_BOUNDARIES;
        KeyboardStart start = KeyboardStart.start(field);

        assertTrue(keyBoundsDrawn(start));
        // Turns outlines off again after the check.
        start.ime.onAppPrivateCommand(SwypeInputMethod.IMM_PRIV_COMMAND_SHOW_KEY_BOUNDARIES, on(false));
    }

    /** Whether the keyboard view puts its drawing on the screen. */
    static boolean onScreen(KeyboardStart start) {
        // A fresh 320 x 208 canvas, the size of the default keyboard.
        Canvas screen = new Canvas(Bitmap.createBitmap(320, 208, Bitmap.Config.ARGB_8888));
        start.keyboardView().draw(screen);
        // The screen canvas describes its own bitmap first, then what is drawn on it.
        return ((ShadowCanvas) Shadow.extract(screen)).getDescription().contains("\nBitmap");
    }

    @Test
    public void displayToggleResizesAndRedrawsTheKeyboard() throws Exception {
        KeyboardStart start = KeyboardStart.start();
        // The first toggle switches to display 1 and the second back to 0; right after each toggle
        // the view draws nothing on screen, and only after 50 ms of looper time does it draw
        // again, with the new number in the screen definition.
        for (int display : new int[] { 1, 0 }) {
            // The toggle key's virtual key code, as the engine sends it.
            start.ime.onInputVKC(0xFB, false, false, false, false, 3);
            ShadowLooper.idleMainLooper();
            assertEquals(display, start.app.getSwypeCore().getActiveDisplayNum());
            assertFalse(onScreen(start));
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            assertTrue(onScreen(start));
            assertEquals(display, start.ime.getScreenDefinition().getDisplayNumber());
        }
    }
}
