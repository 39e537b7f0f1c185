/*
 * Walks the tutorial activity through its pages. The tutorial dialog first shows a wait title;
 * then each page load is finished by hand, and the dialog shows the page with Back and Next
 * enabled by its position. Private fields of the activity and the dialog are read by reflection to
 * reach the dialog and its web view. For each page, the test checks the URL the web view was asked
 * to load and the heading in that asset file. It then fires onPageFinished so the dialog moves on.
 */
package com.solnelio.android.inputmethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

/**
 * The step-by-step tutorial started as its activity: the first page shows, Next and Back walk the
 * engine's pages (Back is off on the first page, Next on the last), Cancel ends the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {
    private SwypeApplication app;
    private TutorialDialog tutorial;
    private WebView webView;

    @Test
    public void showsTheFirstPageAndNextAndBackWalkThePages() throws Exception {
        app = (SwypeApplication) RuntimeEnvironment.getApplication();
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class,
                new Intent(app, TutorialActivity.class)).setup().get();
        tutorial = (TutorialDialog) field(activity, "tutorial_dialog");
        webView = (WebView) field(tutorial, "webView");
        assertTrue(tutorial.getDialog().isShowing());
        assertEquals("Please wait", shadowOf(tutorial.getDialog()).getTitle().toString());

        // The first page has its positive button off and its negative button on, so here negative
        // is Next and positive is Back.
        AlertDialog dialog = pageLoaded("EnglishUS-Tap", "Tap to type");
        assertEquals("Solnelio Keyboard tutorial", shadowOf(dialog).getTitle().toString());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertTrue(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled());

        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        dialog = pageLoaded("EnglishUS-Trace", "Slide to write a word");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertTrue(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled());

        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        dialog = pageLoaded("EnglishUS-Choose", "Pick a word");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // On the last page the negative button, Next, is off.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled());

        // Positive goes back one page to the trace page, and the activity stays open.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        dialog = pageLoaded("EnglishUS-Trace", "Slide to write a word");
        assertFalse(activity.isFinishing());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // The neutral button is Cancel and ends the activity.
        press(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
    }

    /**
     * Checks that the page asked for is the one loading and what it says, then finishes its load
     * as the web view would (Robolectric's web view loads nothing) and returns the shown dialog.
     */
    private AlertDialog pageLoaded(String page, String heading) throws Exception {
        String url = "file:///android_asset/tutorial/" + page + ".htm";
        // The web view must have been asked for this page's asset URL last, so each page is
        // checked as requested before its load is finished.
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        try (InputStream in = app.getAssets().open("tutorial/" + page + ".htm")) {
            // The asset file itself must hold the heading, which ties the page name to its
            // content.
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h3>" + heading + "</h3>"));
        }
        // The client set on the web view is called as a finished load would call it; the dialog's
        // page change starts there, and idling runs what it posts.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = tutorial.getDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the owner's own class, so the field must be declared
        // there and not in a superclass.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
