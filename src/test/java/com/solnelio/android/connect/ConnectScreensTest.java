/*
 * Drives the Connect messaging and settings screens under Robolectric: a test writes server
 * messages as JSON files into the host's messages folder, starts Connect, moves time on and waits
 * until the client has stored them in its private preferences. The stored messages are then read
 * back through MessageManager and through MessagesActivity, whose list puts a header at row 0, so
 * subjects start at row 1. The host field is shared between a test and the stop method run after
 * it; the ninety-day test never creates a host, so stop checks for null.
 */
package com.solnelio.android.connect;

import static com.solnelio.android.settings.EngineKeeper.click;
import static com.solnelio.android.settings.EngineKeeper.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.solnelio.android.connect.manager.MessageManager;
import com.solnelio.android.connect.settings.ConnectPrivacyActivity;
import com.solnelio.android.connect.settings.ConnectVersionActivity;
import com.solnelio.android.connect.settings.MessagesActivity;
import com.solnelio.android.connect.util.FilePreference;
import com.solnelio.android.service.SwypeConnect;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Server messages, shown by their modes and kept in the messages screen, and the Connect screens. */
@RunWith(RobolectricTestRunner.class)
public class ConnectScreensTest {
    /**
     * Left null by the test that needs no message server; JUnit builds a fresh instance per test,
     * so no host carries over.
     */
    private ConnectHost host;

    @After
    public void stop() {
        // Skipped when the test made no host; otherwise the host is stopped after each test,
        // failing ones included, since @After runs either way.
        if (host != null) {
            host.stop();
        }
    }

    /**
     * Writes the message as <id>.json into the host's messages folder, encoded as UTF-8. mkdir
     * returns false without throwing when the folder already exists, so several messages can be
     * placed. The host must be set first.
     */
    private void message(String id, String json) throws Exception {
        File messages = new File(host.folder, "messages");
        messages.mkdir();
        Files.write(new File(messages, id + ".json").toPath(), json.getBytes("UTF-8"));
    }

    /** The subjects that the messages screen lists under its header. */
    private static List<String> subjects(MessagesActivity screen) {
        List<String> subjects = new ArrayList<String>();
        ListView list = screen.getListView();
        // Starts at 1 to skip the header row at position 0; each later item is a map whose subject
        // entry is read with toString, so an item without one would throw.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            subjects.add(((Map<?, ?>) list.getAdapter().getItem(i)).get("subject").toString());
        }
        return subjects;
    }

    /** The page that the WebView in view (a dialog's window) shows. */
    private static String page(View view) {
        // A depth-first search: a WebView ends it with the data of its last loadData call, a
        // ViewGroup's children are searched in order and the first non-null page wins, and any
        // other view gives null.
        if (view instanceof WebView) {
            return shadowOf((WebView) view).getLastLoadData().data;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String page = page(((ViewGroup) view).getChildAt(i));
            if (page != null) {
                return page;
            }
        }
        return null;
    }

    /**
     * Reads the raw resource whole and decodes it with the platform default charset, for
     * comparison with what a dialog's WebView loaded.
     */
    private static String rawPage(int id) throws Exception {
        return new String(RuntimeEnvironment.getApplication().getResources().openRawResource(id).readAllBytes());
    }

    @Test
    public void aDueMessageIsShownByItsModesAndTheMessagesScreenOpensAndDeletesIt() throws Exception {
        host = new ConnectHost();
        message("welcome", "{\"subject\":\"Welcome\",\"body\":\"<p>Hello</p>\",\"target\":\"MESSAGE\","
                + "\"mode\":[\"SETTINGS\",\"TOAST\",\"NOTIFICATION\"]}");
        host.startConnect();
        // The message is placed before Connect starts, then the clock moves on by 24 * 3600 =
        // 86400 before the test waits for the stored message and then its toast.
        host.advance(24 * 3600);
        host.until("message stored", () -> MessageManager.loadSystemMessages(
                ConnectClient.getPrivatePreferences(host.client)).containsKey("welcome"));
        host.until("toast", () -> "Welcome".equals(ShadowToast.getTextOfLatestToast()));
        // One message means exactly one poll, one fetch of the next message and one
        // acknowledgement.
        assertEquals(1, host.count("session/1/poll"));
        assertEquals(Arrays.asList(1, 1), Arrays.asList(host.count("messaging/3/getNext"), host.count("messaging/3/ack")));

        NotificationManager notifications = (NotificationManager) host.client.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification carries the subject as its text, and its content intent is
        // the one that opens the messages screen.
        Notification notice = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Welcome", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        MessagesActivity screen = ConnectHost.open(shadowOf(notice.contentIntent).getSavedIntent());
        assertEquals(Arrays.asList("Welcome"), subjects(screen));

        // Position 1 is the first message below the header; clicking it opens a dialog with the
        // subject and the HTML body.
        shadowOf(screen.getListView()).performItemClick(1);
        AlertDialog opened = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Welcome", ((TextView) opened.findViewById(R.id.message_subject)).getText().toString());
        assertEquals("<p>Hello</p>", shadowOf((WebView) opened.findViewById(R.id.message_body)).getLastLoadDataWithBaseURL().data);
        // The positive button deletes the message; idling the main looper lets any posted work run
        // before the list and the stored map are both checked empty.
        opened.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(), subjects(screen));
        assertTrue(MessageManager.loadSystemMessages(ConnectClient.getPrivatePreferences(host.client)).isEmpty());
    }

    @Test
    public void aMessageOlderThanNinetyDaysIsDropped() throws Exception {
        // One day in milliseconds, 86,400,000; the long makes 91 * day = 7,862,400,000 fit, which
        // would overflow an int.
        long day = 24 * 3600 * 1000L;
        Map<String, MessageManager.Message> stored = new LinkedHashMap<String, MessageManager.Message>();
        // One message is dated 91 days back and the other 89, one on each side of the ninety-day
        // limit, each as a millisecond string.
        stored.put("old", new MessageManager.Message("old", "Old news", "", "NONE", new String[] { "SETTINGS" },
                String.valueOf(System.currentTimeMillis() - 91 * day), "en", null));
        stored.put("new", new MessageManager.Message("new", "News", "", "NONE", new String[] { "SETTINGS" },
                String.valueOf(System.currentTimeMillis() - 89 * day), "en", null));
        Context app = RuntimeEnvironment.getApplication();
        // Saved straight into the app's private preferences, with no host, so only opening the
        // screen can drop the old one.
        MessageManager.saveSystemMessages(ConnectClient.getPrivatePreferences(app), stored);

        MessagesActivity screen = ConnectHost.open(new Intent(MessageManager.INTENT_MESSAGE));
        assertEquals(Arrays.asList("News"), subjects(screen));
        // Reads the preferences named ConnectPrefs, so the check passes only if that is the store
        // the screen wrote the pruned map back to.
        assertEquals(Arrays.asList("new"), Arrays.asList(MessageManager.loadSystemMessages(
                app.getSharedPreferences("ConnectPrefs", 0)).keySet().toArray()));
    }

    @Test
    public void theConnectScreensShowTheirEntries() throws Exception {
        host = new ConnectHost();
        // A message with just the SETTINGS mode and an empty body.
        message("welcome", "{\"subject\":\"Welcome\",\"body\":\"\",\"target\":\"NONE\",\"mode\":[\"SETTINGS\"]}");
        host.startConnect();
        PreferenceActivity connect = ConnectHost.open(new Intent(SwypeConnect.CONNECT_PREFERENCE_ACTIVITY));
        assertEquals(Arrays.asList("Use mobile data", "Messages", "Privacy", "Version and licence", "Check now"),
                titles(connect.getPreferenceScreen()));
        // The refresh entry starts a fetch, which pump and until then drive to the stored message.
        click(connect, "pref_refresh");
        host.pump();
        host.until("message stored", () -> MessageManager.loadSystemMessages(
                ConnectClient.getPrivatePreferences(host.client)).containsKey("welcome"));
        // Opened again so the Messages title is built with the new count of one.
        connect = ConnectHost.open(new Intent(SwypeConnect.CONNECT_PREFERENCE_ACTIVITY));
        assertEquals("Messages (1)", connect.findPreference("pref_messages").getTitle());

        CheckBoxPreference data = (CheckBoxPreference) connect.findPreference("pref_connect_enable_data_connection");
        assertTrue(data.isChecked());
        // Data use starts checked; one click must store false, read here with a default of true so
        // only a stored false passes, and broadcast the refresh intent.
        click(connect, "pref_connect_enable_data_connection");
        assertFalse(FilePreference.readBoolPreference(connect, "ENABLE_DATA_CONNECTION_PREF", true));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(sent -> ConnectClient.REFRESH_CONNECTION_DATA_INTENT.equals(sent.getAction())));

        click(connect, "pref_privacy");
        // The privacy entry starts an activity by class name; the test takes that intent and
        // builds the screen from it.
        ConnectPrivacyActivity privacy = ConnectHost.open(ConnectHost.started(
                "com.solnelio.android.connect.settings.ConnectPrivacyActivity"));
        assertEquals(Arrays.asList("Help improve Solnelio Keyboard", "Messages", "Privacy policy", "Learn more"),
                titles(privacy.getPreferenceScreen()));
        assertTrue(privacy.findPreference("pref_enhance_swype").isEnabled());
        click(privacy, "pref_connect_privacy");
        // The privacy policy dialog must show the raw resource text unchanged, found by searching
        // the dialog's decor view for its WebView.
        assertEquals(rawPage(R.raw.privacy_policy), page(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        click(privacy, "pref_messages");
        // The Messages entry on the privacy screen must lead to the messages activity.
        assertTrue(ConnectHost.open(ConnectHost.started(MessageManager.INTENT_MESSAGE)) instanceof MessagesActivity);

        // Back on the first Connect screen, the version entry opens the version screen.
        click(connect, "pref_version");
        ConnectVersionActivity version = ConnectHost.open(ConnectHost.started(
                "com.solnelio.android.connect.settings.ConnectVersionActivity"));
        assertEquals(Arrays.asList("Licence status", "Licence type", "User ID", "Connect version", "Terms of use"),
                titles(version.getPreferenceScreen()));
        // Summaries of the first three entries, in screen order.
        assertEquals(Arrays.asList("Not licensed", "Commercial", "swyper-device-1"), Arrays.asList(
                version.findPreference("pref_license_status").getSummary(),
                version.findPreference("pref_license_type").getSummary(),
                version.findPreference("pref_swyper_id").getSummary()));
        click(version, "pref_terms_use");
        // The terms dialog must show the terms resource exactly as stored.
        assertEquals(rawPage(R.raw.terms_use), page(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
    }
}
