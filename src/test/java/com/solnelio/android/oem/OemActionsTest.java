/*
 * Checks the OEM hooks that OemActionFactory builds against a freshly started keyboard. The engine
 * reports "generic" as its build, and for that build the factory returns null. Every other
 * OEMBuildID value yields an action that reports its own id. Several builds are then driven
 * through their hooks: HTC and Samsung answer with broadcasts, read back from the application's
 * shadow, and the key and request handlers return whether they took the event.
 */
package com.solnelio.android.oem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.solnelio.android.inputmethod.KeyboardStart;
import com.solnelio.android.inputmethod.SwypeInputMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** The OEM hooks: the engine's setting 109 names the build, and each known build has its action. */
@RunWith(RobolectricTestRunner.class)
public class OemActionsTest {

    /**
     * Returns the newest broadcast the application has sent, because the list grows with each send
     * and its last entry comes from the latest hook call. It throws if nothing has been broadcast
     * yet.
     */
    private static Intent lastBroadcast(KeyboardStart start) {
        List<Intent> sent = shadowOf(start.app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /**
     * A bare key-down event carrying only its code, which is all handleKeyDown is given to test
     * here.
     */
    private static KeyEvent down(int keyCode) {
        return new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
    }

    @Test
    public void genericBuildHasNoActionAndEachKnownBuildRunsItsHooks() throws Exception {
        KeyboardStart start = KeyboardStart.start();
        SwypeInputMethod ime = start.ime;
        assertEquals("generic", start.app.getSwypeCore().getSetting(109));
        assertNull(OemActionFactory.create("generic", ime));
        // Each non-generic id goes through the factory by its enum name, and onCleanup runs on
        // that action before the next one is made.
        for (OEMBuildID id : OEMBuildID.values()) {
            if (id != OEMBuildID.GENERIC) {
                OemAction action = OemActionFactory.create(id.toString(), ime);
                assertEquals(id, action.getOemId());
                action.onCleanup();
            }
        }

        // HTC's onShowing announces the keyboard by broadcast. SIP_VISIBLE is read with a default
        // of false, so a true value proves the hook set it.
        OemAction htc = OemActionFactory.create("HTC_SENSE_UI", ime);
        htc.onShowing();
        assertEquals("HTC_IME_CURRENT_STATE", lastBroadcast(start).getAction());
        assertTrue(lastBroadcast(start).getBooleanExtra("SIP_VISIBLE", false));
        // True here means the HTC action took the Tab key.
        assertTrue(htc.handleKeyDown(KeyEvent.KEYCODE_TAB, down(KeyEvent.KEYCODE_TAB), ime));

        // Once onShowing has run, a RequestAxT9Info broadcast gets a ResponseAxT9Info reply.
        // Idling the main looper delivers the request to the receiver before the reply is read.
        OemAction samsung = OemActionFactory.create("SAMSUNG_TOUCHWIZ", ime);
        samsung.onShowing();
        start.app.sendBroadcast(new Intent("RequestAxT9Info"));
        ShadowLooper.idleMainLooper();
        assertEquals("ResponseAxT9Info", lastBroadcast(start).getAction());
        assertTrue(lastBroadcast(start).getBooleanExtra("AxT9IME.isVisibleWindow", false));
        samsung.onChangeInputLanguage("English");
        assertEquals("English", lastBroadcast(start).getStringExtra("swype.inputLanguage"));
        // A field marked as a month through privateImeOptions makes the Samsung action's
        // getCustomKeyboard return 1.
        EditorInfo month = new EditorInfo();
        month.privateImeOptions = "inputType=month_edittext";
        assertEquals(1, samsung.getCustomKeyboard(month));
        samsung.onCleanup();

        assertTrue(OemActionFactory.create("MOTOROLA_SOLONA", ime).handleKeyDown(KeyEvent.KEYCODE_ESCAPE,
                down(KeyEvent.KEYCODE_ESCAPE), ime));
        // LG takes only a long press of the symbols key.
        assertFalse(OemActionFactory.create("LG", ime).handleKeyDown(KeyEvent.KEYCODE_PICTSYMBOLS,
                down(KeyEvent.KEYCODE_PICTSYMBOLS), ime));
        // With SHOW_IMPLICIT and no configuration change, this build claims the show request and
        // also claims the click on extracted text.
        OemAction noDoubleTap = OemActionFactory.create("HTC_NO_DOUBLETAP", ime);
        assertTrue(noDoubleTap.handleShowInputRequested(InputMethodManager.SHOW_IMPLICIT, false));
        assertTrue(noDoubleTap.handleExtractedTextClicked());
    }
}
