package com.solnelio.android.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;

import com.solnelio.android.inputmethod.SwypeApplication;
import com.solnelio.android.jni.SwypeCore;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The engine stand-in keeps its settings, languages and words for the whole test run; each test
 * here starts from and leaves them as it found them. Also the steps a user takes on the screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineKeeper {
    protected SwypeApplication app;
    protected SwypeCore core;
    private int[] savedSettings;

    @Before
    public void keepEngine() {
        app = (SwypeApplication) RuntimeEnvironment.getApplication();
        core = app.getSwypeCore();
        core.onCreateDefault();
        savedSettings = core.loadSettings(23);
        core.deleteAllUserWords();
        core.onDestroy();
    }

    @After
    public void restoreEngine() {
        core.onCreateDefault();
        core.saveSettings(savedSettings);
        core.setListOfInactiveLanguages("");
        core.setMessageLanguage("English");
        core.removeLanguageFromConfigFile("Deutsch");
        core.removeLanguageFromConfigFile("Korean");
        core.deleteAllUserWords();
        core.onDestroy();
    }

    /** The titles of a screen's entries, in order. */
    public static List<String> titles(PreferenceGroup group) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            titles.add(String.valueOf(group.getPreference(i).getTitle()));
        }
        return titles;
    }

    /** Taps the entry with this key, as the screen's list does. */
    public static void click(PreferenceActivity activity, String key) {
        PreferenceScreen screen = activity.getPreferenceScreen();
        ListAdapter rows = screen.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == screen.findPreference(key)) {
                screen.onItemClick(null, null, i, 0);
                return;
            }
        }
        throw new AssertionError("no entry " + key);
    }

    /** The screen that started child for a result gets its answer back: covered, then shown again. */
    static void returnResult(ActivityController<? extends Activity> parent, Intent request, Activity child) {
        ShadowActivity answer = shadowOf(child);
        parent.pause().stop().restart();
        shadowOf(parent.get()).receiveResult(request, answer.getResultCode(), answer.getResultIntent());
        parent.resume();
        ShadowLooper.idleMainLooper();
    }

    String asset(String name) throws Exception {
        try (InputStream in = app.getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
