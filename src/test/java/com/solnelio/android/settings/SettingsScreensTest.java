/*
 * Drives the settings screens as the keyboard and the hub start them. Each started intent is
 * captured from a shadow, rebuilt into an activity with Robolectric, and clicked through the same
 * list adapter a user touches. Changes reach the engine when a screen pauses, so each read of
 * core.loadSettings follows screen.pause. The language tests add Deutsch or Korean to the engine's
 * configuration, and EngineKeeper removes them again afterwards.
 */
package com.solnelio.android.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceGroup;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solnelio.android.connect.R;
import com.solnelio.android.inputmethod.KeyboardStart;
import com.solnelio.android.jni.SwypeCore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The settings screens, the language list, help and tips, each started as the program starts it. */
public class SettingsScreensTest extends EngineKeeper {

    /**
     * Idles first, so any activity start queued on the main looper has happened. It then checks
     * that the started intent names the expected class and returns the intent for building.
     */
    private static Intent next(KeyboardStart start, Class<?> expected) {
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(start.app).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Picks a row of the list preference's dialog, which a real screen then dismisses. */
    private static void pick(int row) {
        // Row and id are both the position. Idling at the end lets whatever the click and the
        // dismissal posted run before the engine is read.
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        list.getListView().performItemClick(null, row, row);
        list.dismiss();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theKeyboardOpensTheHubWhoseEntriesOpenTheScreens() throws Exception {
        // onShowPropertiesDialog on the keyboard starts the hub, which must list exactly these
        // five entries in this order.
        KeyboardStart start = KeyboardStart.start();
        start.ime.onShowPropertiesDialog();
        SwypeSettings hub = Robolectric.buildActivity(SwypeSettings.class, next(start, SwypeSettings.class))
                .setup().get();

        assertEquals(Arrays.asList("Preferences", "Languages", "My words", "Select input method", "Help"),
                titles(hub.getPreferenceScreen()));
        // settings_dictionary is the "My words" entry. Its click starts ManageUdbActivity from the
        // hub itself, so the hub's shadow records it rather than the application's.
        click(hub, "settings_dictionary");
        assertEquals(ManageUdbActivity.class.getName(),
                shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        // Leaving the hub with Back leaves message 15 queued on the application's handler; only
        // its presence is checked.
        hub.onBackPressed();
        assertTrue(start.app.getHandler().hasMessages(15));
    }

    @Test
    public void preferencesComeFromTheEngineGoBackOnPauseWithoutASkinListWhileTheKeyboardMoves() throws Exception {
        KeyboardStart start = KeyboardStart.start();
        ActivityController<SwypeInputMethodSettings> screen =
                Robolectric.buildActivity(SwypeInputMethodSettings.class).setup();
        SwypeInputMethodSettings prefs = screen.get();
        // Auto-caps starts checked, from the engine's values.
        assertTrue(((CheckBoxPreference) prefs.findPreference("enableAutoCaps")).isChecked());
        // The candidate list is on (setting 42) and the keyboard is movable (setting 87), so the
        // screen takes the word choice window and the skin list off.
        assertNull(prefs.findPreference("showWCW"));
        assertNull(prefs.findPreference("activeDisplay"));

        // Tapping auto-caps turns it off, which shows after the pause as 0 in slot 12.
        click(prefs, "enableAutoCaps");
        // The word timeout opens a slider dialog. Setting its progress to 500 updates the value
        // label before the positive button confirms it.
        click(prefs, "defaultWordTimeout");
        AlertDialog timeout = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Short", ((TextView) timeout.findViewById(R.id.leftLabel)).getText().toString());
        ((SeekBar) timeout.findViewById(R.id.seekbar)).setProgress(500);
        assertEquals("500 ms", ((TextView) timeout.findViewById(R.id.valueLabel)).getText().toString());
        timeout.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Pausing the screen writes the changes back into the engine, as slots 12 and 11 then
        // show.
        screen.pause();

        assertEquals(0, core.loadSettings(23)[12]);
        assertEquals(500, core.loadSettings(23)[11]);
        // After the pause, no message 23 is pending on the application's handler.
        assertFalse(start.app.getHandler().hasMessages(23));
    }

    @Test
    public void aboutShowsTheVersionAndEraseEmptiesTheDictionary() {
        core.addUserWord("alpha");
        SwypeInputMethodSettings prefs = Robolectric.buildActivity(SwypeInputMethodSettings.class).setup().get();
        // The version row's summary holds the plain version, while the about dialog's swib_number
        // field shows the longer build string.
        assertEquals("1.0.0", prefs.findPreference("version").getSummary());

        click(prefs, "version");
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("STANDIN-1.0.0", ((TextView) about.findViewById(R.id.swib_number)).getText().toString());
        // erase_udb asks first. Confirming with the positive button and idling removes every user
        // word, so a fresh dictionary screen lists none even though "alpha" was added at the
        // start.
        click(prefs, "erase_udb");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        ManageUdbActivity words = Robolectric.buildActivity(ManageUdbActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(0, words.getListAdapter().getCount());
    }

    @Test
    public void wordSuggestionOptionsShowWhatTheEngineOffersAndSave() {
        SwypeInputMethodSettings prefs = Robolectric.buildActivity(SwypeInputMethodSettings.class).setup().get();
        // WordSuggestionScreen starts WordSuggestionSetting from the preferences screen, and that
        // screen is built from the intent it started.
        click(prefs, "WordSuggestionScreen");
        ActivityController<WordSuggestionSetting> screen = Robolectric.buildActivity(WordSuggestionSetting.class,
                shadowOf(prefs).getNextStartedActivity()).setup();
        // The engine has no next-word prediction (settings 6 and 17 off).
        assertEquals(Arrays.asList("Word suggestion", "Auto-correction", "Show suggestions"),
                titles(screen.get().getPreferenceScreen()));

        // Tapping autoCorrection turns it off, which reaches slot 16 when the screen pauses.
        click(screen.get(), "autoCorrection");
        screen.pause();
        assertEquals(0, core.loadSettings(23)[16]);
    }

    @Test
    public void wordSuggestionOptionsOfAMarkedLanguageAreTheOtherSet() {
        // With Korean as the current message language, the same screen shows a different set of
        // three titles.
        core.addLanguageToConfigFile("Korean");
        core.setMessageLanguage("Korean");
        SwypeInputMethodSettings prefs = Robolectric.buildActivity(SwypeInputMethodSettings.class).setup().get();
        click(prefs, "WordSuggestionScreen");
        WordSuggestionSetting screen = Robolectric.buildActivity(WordSuggestionSetting.class,
                shadowOf(prefs).getNextStartedActivity()).setup().get();
        assertEquals(Arrays.asList("Word completion", "Auto-correction", "Show tapped word"),
                titles(screen.getPreferenceScreen()));
    }

    @Test
    public void theKeyboardOpensTheLanguagesWhichSetTheActiveAndCurrentLanguage() throws Exception {
        KeyboardStart start = KeyboardStart.start();
        // Deutsch is added to the config file before the languages screen is built, so both
        // languages are listed as active.
        core.addLanguageToConfigFile("Deutsch");
        start.ime.onShowInputMethodSettingsLanguagesDialog();
        ActivityController<SwypeInputMethodSettingsLanguages> screen = Robolectric.buildActivity(
                SwypeInputMethodSettingsLanguages.class, next(start, SwypeInputMethodSettingsLanguages.class)).setup();
        SwypeInputMethodSettingsLanguages languages = screen.get();
        PreferenceGroup active = (PreferenceGroup) languages.findPreference("pref_active_languages");
        assertEquals(Arrays.asList("English", "Deutsch"), titles(active));
        // The current language's row is disabled and carries the summary "Current language".
        assertFalse(active.getPreference(0).isEnabled());
        assertEquals("Current language", active.getPreference(0).getSummary());
        assertEquals("English", languages.findPreference("pref_language_choice_list").getTitle());

        // Picking row 1 of the choice list makes Deutsch current. Tapping English afterwards
        // leaves it inactive, which the engine reports after the pause as {false, true}.
        click(languages, "pref_language_choice_list");
        pick(1);
        assertEquals("Deutsch", core.getMessageLanguage());
        click(languages, "English");
        screen.pause();
        assertArrayEquals(new boolean[] { false, true }, core.getSupportedLanguages().isActive);
    }

    @Test
    public void theKeyboardsLanguageListSwitchesTheLanguageItDraws() throws Exception {
        KeyboardStart start = KeyboardStart.start();
        core.addLanguageToConfigFile("Deutsch");
        // onShowLanguageList shows a dialog listing the configured languages, and the radio button
        // on row 0, English, is checked.
        start.ime.onShowLanguageList();
        ShadowLooper.idleMainLooper();
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(list.isShowing());
        ListView rows = list.getListView();
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("Deutsch", rows.getAdapter().getItem(1));
        assertTrue(((RadioButton) rows.getAdapter().getView(0, null, rows).findViewById(android.R.id.button1))
                .isChecked());

        // Choosing row 1 switches the engine to Deutsch, and the keyboard's next drawing includes
        // the text "DE".
        rows.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals("Deutsch", core.getMessageLanguage());
        start.drawScreen();
        assertTrue(start.drawnTexts().contains("DE"));
    }

    @Test
    public void theKeyboardOpensTheHelpPage() throws Exception {
        KeyboardStart start = KeyboardStart.start();
        // showCompleteHelp starts HelpActivity, which loads the full English help asset rather
        // than the HTML passed in. The asset is then read to confirm it exists with its heading.
        start.ime.showCompleteHelp("<p>help</p>");
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, next(start, HelpActivity.class))
                .setup().get();
        assertEquals("file:///android_asset/files/en-full.htm", shadowOf(help.webView).getLastLoadedUrl());
        assertTrue(asset("files/en-full.htm").contains("<h1>Solnelio Keyboard help</h1>"));
    }

    @Test
    public void theKeyboardsTipShowsOnceLoadedAndItsLinksAct() throws Exception {
        // create does not show the keyboard yet. The callback is registered before show so that
        // the tip sent on the first show is captured.
        KeyboardStart start = KeyboardStart.create(new EditorInfo());
        // The tip that the engine gives the keyboard on its first show, seen on its way.
        List<String> tips = new ArrayList<String>();
        core.registerHelpDialog(new SwypeCore.HelpDialogCallback() {
            public boolean isHelpDialogShown() { return start.ime.isHelpDialogShown(); }
            public void showContextHelp(String html) { tips.add(html); start.ime.showContextHelp(html); }
            public void showCompleteHelp(String html) { start.ime.showCompleteHelp(html); }
            public void launchVideo() { start.ime.launchVideo(); }
        });
        start.show();
        assertTrue(start.ime.isHelpDialogShown());
        String page = tips.get(0);

        // What the keyboard's tip does once its page has loaded (Robolectric's WebView never loads).
        TipDialog tip = new TipDialog(page);
        tip.createDialog(start.app, (dialog, success) -> start.ime.showDialog(dialog));
        // The WebView is the first child of the dialog's content view.
        WebView view = (WebView) ((ViewGroup) tip.getDialog().findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(view).getWebViewClient().onPageFinished(view, "file:///android_asset/files/");
        assertTrue(tip.getDialog().isShowing());
        // The loaded data calls SwypeHost.showHelp, the bridge registered under the name
        // SwypeHost.
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("SwypeHost.showHelp()"));

        // With the tip indicator on, doNotShow("startup") closes the tip and writes 0 into slot 3.
        // After idling, the keyboard no longer reports a help dialog.
        start.savePreference("enableTipIndicator", true);
        TipDialog.JavaScriptBridge host = (TipDialog.JavaScriptBridge) shadowOf(view).getJavascriptInterface("SwypeHost");
        host.doNotShow("startup");
        assertFalse(tip.getDialog().isShowing());
        assertEquals(0, core.loadSettings(23)[3]);
        ShadowLooper.idleMainLooper();
        assertFalse(start.ime.isHelpDialogShown());
        // The bridge's showHelp starts HelpActivity from the application, and its showSettings
        // starts the hub.
        host.showHelp();
        assertEquals(HelpActivity.class.getName(),
                shadowOf(start.app).getNextStartedActivity().getComponent().getClassName());
        host.showSettings();
        assertEquals(SwypeSettings.class.getName(),
                shadowOf(start.app).getNextStartedActivity().getComponent().getClassName());
    }
}
