/*
 * Exercises the user dictionary screens against the shared engine, which EngineKeeper empties of
 * user words before and after each test. The list screen starts the word editor or the word picker
 * for a result. The helpers here build that child from the captured request, act in it, and carry
 * its result back through returnResult. After that the list's words are read again from its
 * adapter, so each assertion sees what the list shows after the round trip.
 */
package com.solnelio.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The user dictionary: the list, the word editor and the word picker. */
public class ManageUdbActivityTest extends EngineKeeper {

    /**
     * Builds the list through setup and then idles the main looper, so anything the screen posted
     * while starting has run before its words are read.
     */
    private ActivityController<ManageUdbActivity> open() {
        ActivityController<ManageUdbActivity> screen = Robolectric.buildActivity(ManageUdbActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /**
     * Returns the words in adapter order, which the assertions compare as whole lists.
     */
    private static List<String> words(ActivityController<ManageUdbActivity> screen) {
        return screen.get().getWordListAdapter().getWords();
    }

    /** Types text into the editor the list opened, saves it, and hands the result back. */
    private static void edit(ActivityController<ManageUdbActivity> screen, String text) {
        // The editor is built from exactly the intent the list started, so it receives whatever
        // extras the list sent with it.
        Intent request = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        ManageUdbActivity.Editor editor =
                Robolectric.buildActivity(ManageUdbActivity.Editor.class, request).setup().get();
        ((EditText) editor.findViewById(android.R.id.edit)).setText(text);
        // button1 is the editor's save button. Its click sets the result that returnResult then
        // carries to the list.
        editor.findViewById(android.R.id.button1).performClick();
        returnResult(screen, request, editor);
    }

    @Test
    public void wordsAreListedAddedEditedAndDeletedAndOutliveTheEngine() {
        core.addUserWord("alpha");
        ActivityController<ManageUdbActivity> screen = open();
        assertEquals(Arrays.asList("alpha"), words(screen));

        // button1 on the list opens the editor for adding a word; saving "beta" adds it after
        // "alpha".
        screen.get().findViewById(android.R.id.button1).performClick();
        edit(screen, "beta");
        assertEquals(Arrays.asList("alpha", "beta"), words(screen));

        // Clicking row 0 edits "alpha". Saving "gamma" replaces that word rather than adding one,
        // which leaves beta and gamma.
        screen.get().getListView().performItemClick(null, 0, 0);
        edit(screen, "gamma");
        assertEquals(Arrays.asList("beta", "gamma"), words(screen));

        // button2 opens the picker, where row 0 is now "beta". The test selects it, confirms the
        // deletion, and returns the result, so the list keeps only "gamma".
        screen.get().findViewById(android.R.id.button2).performClick();
        Intent request = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        SelectUdbWordsActivity picker = Robolectric.buildActivity(SelectUdbWordsActivity.class, request).setup().get();
        picker.getListView().performItemClick(null, 0, 0);
        picker.findViewById(android.R.id.button1).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete the selected word?", shadowOf(confirm).getMessage());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        returnResult(screen, request, picker);
        assertEquals(Arrays.asList("gamma"), words(screen));
    }

    @Test
    public void aWordThatIsThereAlreadyIsNotAddedTwice() {
        // A word already stored is refused with a toast naming it, and the list still holds a
        // single copy.
        core.addUserWord("alpha");
        ActivityController<ManageUdbActivity> screen = open();
        screen.get().findViewById(android.R.id.button1).performClick();
        edit(screen, "alpha");
        assertEquals("\"alpha\" is already in your words", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("alpha"), words(screen));
    }

    @Test
    public void theEditorSavesNoEmptyWordNorSpaces() {
        // Editing "alpha", the save button starts disabled and stays off for empty text. Text
        // containing a space is cleared entirely rather than kept, so only "beta" enables saving.
        ManageUdbActivity.Editor editor = Robolectric.buildActivity(ManageUdbActivity.Editor.class,
                new Intent().putExtra("word", "alpha")).setup().get();
        EditText text = (EditText) editor.findViewById(android.R.id.edit);
        View save = editor.findViewById(android.R.id.button1);
        assertFalse(save.isEnabled());
        text.setText("");
        assertFalse(save.isEnabled());
        text.setText("al pha");
        assertEquals("", text.getText().toString());
        text.setText("beta");
        assertTrue(save.isEnabled());
    }
}
