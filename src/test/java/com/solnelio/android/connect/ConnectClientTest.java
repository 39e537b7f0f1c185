/*
 * Drives the Connect client through a ConnectHost and checks the requests the server counted by
 * path, along with the client's saved state. Two clocks are used. advance moves the main looper
 * and the alarm check forward by simulated seconds without waiting. runFor, until and settle pump
 * the host while real time passes, so the client's replies can arrive. Each test builds its own
 * host, and the @After method stops it so neither the service nor the server outlives the test.
 */
package com.solnelio.android.connect;

import static com.solnelio.android.inputmethod.KeyboardKeysTest.Q;
import static com.solnelio.android.inputmethod.KeyboardKeysTest.ROW_1;
import static com.solnelio.android.inputmethod.KeyboardKeysTest.ROW_2;
import static com.solnelio.android.inputmethod.KeyboardKeysTest.ROW_4;
import static com.solnelio.android.inputmethod.KeyboardKeysTest.SPACE;
import static com.solnelio.android.inputmethod.KeyboardKeysTest.tap;
import static com.solnelio.android.inputmethod.KeyboardKeysTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;

import com.google.gson.JsonObject;
import com.solnelio.android.connect.manager.DeviceManager;
import com.solnelio.android.connect.manager.LicenseManager;
import com.solnelio.android.connect.manager.MessageManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The Connect client's jobs, started as the keyboard starts it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ConnectClientTest {
    /**
     * Assigned inside each test. If the ConnectHost constructor throws, the field stays null.
     */
    private ConnectHost host;

    @After
    public void stop() {
        // The guard keeps a failed construction from adding a NullPointerException on top of the
        // real failure.
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void connectStartsWithTheKeyboardAfterItsFirstStartDelay() throws Exception {
        host = new ConnectHost().startKeyboard();
        // startKeyboard moves no simulated time, so one real second with no register request shows
        // that the first-start delay is still pending.
        host.runFor(1);
        assertEquals(0, host.count("device/1/register"));

        // Sixty simulated seconds is the same step that startConnect uses to get past the
        // first-start delay.
        host.advance(60);
        host.until("Connect started", () -> host.keyboard.app.getConnect().isConnectStarted());
        // Exactly one register and one session create: starting Connect does each of them once.
        assertEquals(1, host.count("device/1/register"));
        assertEquals(1, host.count("session/1/create"));
        assertEquals("swyper-device-1", DeviceManager.getSavedSwyperId(host.client));
    }

    @Test
    public void startNowStartsConnectWithoutTheDelay() throws Exception {
        host = new ConnectHost().startKeyboard();
        // Nothing advances the clock here, so the start can only come from this call and not from
        // the delay running out.
        host.keyboard.app.getConnect().startConnectImmediately();
        host.until("Connect started", () -> host.keyboard.app.getConnect().isConnectStarted());
        assertEquals(1, host.count("session/1/create"));
    }

    @Test
    public void usageFromTypingIsStoredEncryptedAndSentAtTheReportingFrequency() throws Exception {
        host = new ConnectHost().startConnect();
        // Statistics collection on, as the user leaves it in the preferences.
        host.keyboard.savePreference("trackStats", true);
        // Taps on q and the space bar, a trace over h, e and l, then the keyboard hides.
        tap(host.keyboard, Q, ROW_1);
        // Two taps in all, q and the space bar, which is what the report's Taps field counts.
        tap(host.keyboard, SPACE, ROW_4);
        // Down, move and up, 100 ms apart at x 192, 80 and 288. They make the single gesture that
        // the Traces field counts as 1.
        touch(host.keyboard, MotionEvent.ACTION_DOWN, 192, ROW_2, 1000);
        touch(host.keyboard, MotionEvent.ACTION_MOVE, 80, ROW_1, 1100);
        touch(host.keyboard, MotionEvent.ACTION_UP, 288, ROW_2, 1200);
        // Hiding ends the input session. pump then runs the main looper and any started Connect
        // intents, so the usage entry gets written.
        host.keyboard.ime.hideWindow();
        host.pump();
        // The same "Reports" preferences file that the client writes, opened in multi-process mode
        // so it is read fresh.
        SharedPreferences store = host.client.getSharedPreferences("Reports", Context.MODE_MULTI_PROCESS);
        assertEquals(1, store.getAll().size());
        // The stored value does not contain the plain metric name, which shows the entry is not
        // kept as plain text.
        assertFalse(store.getAll().values().iterator().next().toString().contains("KeyboardUsage"));

        // Four simulated days, 4 * 24 * 3600 = 345600 s, is enough for the reporting alarm to fall
        // due and fire in pump.
        host.advance(4 * 24 * 3600);
        host.until("report received", () -> host.server.reports().size() == 1);
        JsonObject report = host.server.reports().get(0);
        assertEquals("KeyboardUsage", report.get("metric").getAsString());
        assertEquals(2, report.get("Taps").getAsInt());
        assertEquals(1, report.get("Traces").getAsInt());
        // The store empties only after a successful send.
        host.until("reports store cleared", () -> store.getAll().isEmpty());
    }

    @Test
    public void theRefusedLicenceRequestLeavesTheKeyboardUnlicensed() throws Exception {
        host = new ConnectHost().startConnect();
        host.keyboard.app.getSwypeCore().checkLicense();
        host.until("licence requested", () -> host.count("license/1/request") > 0);
        // Six rounds of waiting for the client to go quiet and then skipping 60 s, so any retry
        // alarm can fire and be answered.
        for (int i = 0; i < 6; i++) {
            host.settle();
            host.advance(60);
        }
        host.settle();
        int requests = host.count("license/1/request");
        // A further simulated hour brings no new request. The retries have stopped, and there were
        // at most six of them.
        host.advance(3600);
        host.settle();
        assertEquals(requests, host.count("license/1/request"));
        assertTrue(requests <= 6);
        // With the request refused, no licence is ever fetched, and the stored state stays unknown
        // rather than invalid.
        assertEquals(0, host.count("license/1/fetch"));
        assertNull(host.keyboard.app.getLicense());
        assertEquals(LicenseManager.LICENSE_STATE_UNKNOWN,
                LicenseManager.isLicenseValid(ConnectClient.getPrivatePreferences(host.client)));
    }

    @Test
    public void refreshPollsTheServerAndRunsTheTasksDue() throws Exception {
        // The host is built without starting Connect, so the message file is in the server's
        // folder before the first poll.
        host = new ConnectHost();
        File messages = new File(host.folder, "messages");
        messages.mkdir();
        Files.write(new File(messages, "welcome.json").toPath(),
                "{\"subject\":\"Welcome\",\"body\":\"<p>Hello</p>\",\"target\":\"NONE\",\"mode\":[\"SETTINGS\"]}".getBytes());
        host.startConnect();

        // pump hands this intent to the client's onStartCommand, which forces a poll outside the
        // alarm schedule.
        host.keyboard.app.startService(new Intent(ConnectClient.REFRESH_CONNECTION_INTENT));
        host.until("message stored", () -> MessageManager.loadSystemMessages(
                ConnectClient.getPrivatePreferences(host.client)).containsKey("welcome"));
        assertEquals(1, host.count("session/1/poll"));
        // The stored message is acknowledged once, so it is not offered again.
        assertEquals(1, host.count("messaging/3/ack"));
        assertEquals("Welcome", MessageManager.loadSystemMessages(
                ConnectClient.getPrivatePreferences(host.client)).get("welcome").subject);
    }

    @Test
    public void aSessionTheServerNoLongerKnowsIsReplacedByANewOne() throws Exception {
        host = new ConnectHost().startConnect();
        // settle waits until the first session create has been answered, so the id read next is
        // the real old one.
        host.settle();
        String oldSession = host.client.getSessionId();
        // After this the server no longer knows any session, so the next poll is refused.
        host.server.endSessions();

        host.keyboard.app.startService(new Intent(ConnectClient.REFRESH_CONNECTION_INTENT));
        // The refused poll leads to a second session create, and to a new id that differs from the
        // old one.
        host.until("new session", () -> host.count("session/1/create") == 2);
        host.until("session id", () -> host.client.getSessionId() != null);
        assertNotEquals(oldSession, host.client.getSessionId());

        // Three hundred simulated seconds let the delayed poll be sent again under the new
        // session.
        host.advance(300);
        host.until("poll resent", () -> host.count("session/1/poll") == 2);
        // A further 1.5 s real with still two creates shows the new session is accepted and not
        // replaced in a loop.
        host.runFor(1.5);
        assertEquals(2, host.count("session/1/create"));
        assertNotNull(host.client.getSessionId());
    }
}
