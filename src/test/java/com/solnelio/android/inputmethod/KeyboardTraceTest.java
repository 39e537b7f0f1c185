/*
 * Drives a started keyboard through three paths that the engine reaches from native code: a traced
 * gesture, a word picked from the choice bar, and a yes to the new-word question. Each test starts
 * its own keyboard with KeyboardStart and acts through touches or the service's callback methods.
 * It idles the main looper so posted work runs, then checks the editor text, the drawn canvas or
 * the shown dialog. Without a licence, the gesture and the choice only raise the refusal. So each
 * test then calls the callback the engine would call once licensed, which checks the service's
 * side on its own.
 */
package com.solnelio.android.inputmethod;

import static com.solnelio.android.inputmethod.KeyboardKeysTest.ROW_1;
import static com.solnelio.android.inputmethod.KeyboardKeysTest.ROW_2;
import static com.solnelio.android.inputmethod.KeyboardKeysTest.assertRefusalShown;
import static com.solnelio.android.inputmethod.KeyboardKeysTest.canvas;
import static com.solnelio.android.inputmethod.KeyboardKeysTest.dialogs;
import static com.solnelio.android.inputmethod.KeyboardKeysTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.solnelio.android.jni.SwypeCore;
import com.solnelio.android.widget.HorizontalChoiceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Traces, the word choices and the question about a new word. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTraceTest {

    @Test
    public void traceIsDrawnAsItMovesAndCommitsNothingWithoutALicence() throws Exception {
        KeyboardStart start = KeyboardStart.start();
        // h, e, l, o
        touch(start, MotionEvent.ACTION_DOWN, 192, ROW_2, 1000);
        // The moves are timed 100 ms apart after the down at 1000, so the path keeps rising times;
        // ROW_1 and ROW_2 go where each touch's row position goes.
        touch(start, MotionEvent.ACTION_MOVE, 80, ROW_1, 1100);
        touch(start, MotionEvent.ACTION_MOVE, 288, ROW_2, 1200);
        touch(start, MotionEvent.ACTION_MOVE, 272, ROW_1, 1300);
        // Idling before drawing lets the view handle what the moves posted, so the frame drawn
        // next already holds the trace, before the finger lifts.
        ShadowLooper.idleMainLooper();
        start.drawScreen();
        ShadowCanvas canvas = canvas(start);
        // The trace is expected to be the newest path painted in this frame, so the last entry of
        // the path paint history is the one whose colour and stroke width are checked.
        Paint trace = canvas.getDrawnPathPaint(canvas.getPathPaintHistoryCount() - 1);
        assertEquals(0xFF3080FF, trace.getColor());
        assertEquals(6f, trace.getStrokeWidth(), 0f);
        // Lifting ends the trace, but the editor must stay empty because committing the word
        // depends on the licence, and the refusal is shown instead.
        touch(start, MotionEvent.ACTION_UP, 272, ROW_1, 1350);
        ShadowLooper.idleMainLooper();

        assertEquals("", start.editor.getText().toString());
        assertRefusalShown();
        // What the engine's ncbAppSendText reaches once licensed.
        assertTrue(start.ime.onInputString("hello"));
        // A true return and the word now in the editor show that the service passes engine text
        // into the bound input connection.
        assertEquals("hello", start.editor.getText().toString());
    }

    @Test
    public void pickedWordChoiceGoesToTheEngine() throws Exception {
        KeyboardStart start = KeyboardStart.start();
        // The word has to be in the editor first, so that the later replacement has characters
        // before the cursor to replace.
        start.ime.onInputString("hello");
        // The word choices as the engine's ncbOnUpdateConversionCandidates gives them.
        start.ime.onUpdateCandidates(new String[] { "hello", "hell" }, new int[] { 1, 0 });
        // The candidates arrive as an array of words and a parallel int array; idling lets the bar
        // update posted by the service run before the bar is checked.
        ShadowLooper.idleMainLooper();
        // The choice bar is in the input method window's decor view, not in the keyboard view, so
        // it is looked up from the window's decor.
        View bar = start.ime.getWindow().getWindow().getDecorView().findViewById(R.id.horizontal_choice_view);
        assertTrue(bar.isShown());
        assertEquals(Arrays.<CharSequence>asList("hello", "hell"), ((HorizontalChoiceView) bar).getWords());

        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            // A down then an up at (1, 1), both at time 0, make a tap near the bar's top-left
            // corner.
            MotionEvent event = MotionEvent.obtain(0, 0, action, 1, 1, 0);
            bar.dispatchTouchEvent(event);
        }
        ShadowLooper.idleMainLooper();

        // The engine replaces the word only with a licence.
        assertRefusalShown();
        assertEquals("hello", start.editor.getText().toString());
        // What the engine's ncbAppReplaceText(-5, "hell") reaches once licensed.
        assertTrue(start.ime.replaceText(-5, "hell"));
        assertEquals("hell", start.editor.getText().toString());
    }

    @Test
    public void yesToTheNewWordQuestionAnswersTheEngine() throws Exception {
        KeyboardStart start = KeyboardStart.start();
        // What the engine's ncbAppShowUserQuery(title, question, token) reaches.
        start.ime.showUserQuery("New word", "Add \"qwz\" to your dictionary?", 7);
        // Token 7 is what the dialog must hand back with the answer, checked below as "true 7".
        ShadowLooper.idleMainLooper();
        AlertDialog question = dialogs().get(0);
        assertEquals("New word", shadowOf(question).getTitle().toString());
        assertEquals("Add \"qwz\" to your dictionary?", shadowOf(question).getMessage().toString());
        assertEquals("No", question.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // The answer, as the engine receives it.
        final List<String> answers = new ArrayList<String>();
        // The dialog reaches the engine through the application, so the application's engine field
        // is swapped by reflection for a subclass that records the answer. The original engine is
        // put back in finally, so the application keeps its own engine even if the click throws.
        Field engine = SwypeApplication.class.getDeclaredField("swypeCore");
        engine.setAccessible(true);
        Object core = engine.get(start.app);
        engine.set(start.app, new SwypeCore(start.app) {
            @Override
            public void onUserQueryResult(boolean yes, int token) {
                answers.add(yes + " " + token);
            }
        });
        try {
            question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        } finally {
            engine.set(start.app, core);
        }
        assertEquals(Arrays.asList("true 7"), answers);
        assertFalse(question.isShowing());
    }
}
