package com.solnelio.android.connect;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.solnelio.android.inputmethod.KeyboardStart;
import com.solnelio.stub.connect.ConnectServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The Connect stand-in server on this machine and the keyboard started with its Connect service, as
 * Android hosts them: the bind intent reaches the ConnectClient service, due alarms fire, and the
 * service intents they start are delivered to the service.
 */
public class ConnectHost {
    public final File folder;
    public final ConnectServer server;
    public ServiceController<ConnectClient> controller;
    public ConnectClient client;
    public KeyboardStart keyboard;
    private long skippedMillis;
    /** The time skipped when each alarm was first seen: the code sets alarms from the real clock. */
    private final Map<ShadowAlarmManager.ScheduledAlarm, Long> skippedAtAlarm =
            new IdentityHashMap<ShadowAlarmManager.ScheduledAlarm, Long>();

    public ConnectHost() throws Exception {
        folder = Files.createTempDirectory("connect").toFile();
        server = new ConnectServer(0, folder).start();
    }

    /** Starts the keyboard; Connect is bound with its address pointed at the stand-in server. */
    public ConnectHost startKeyboard() throws Exception {
        controller = Robolectric.buildService(ConnectClient.class).create();
        client = controller.get();
        client.setConnectSettings("URL=" + server.url());
        Intent bind = new Intent("com.solnelio.android.connect.ConnectClient");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(client, ConnectClient.class), client.onBind(bind));
        keyboard = KeyboardStart.start();
        pump();
        return this;
    }

    /** Starts the keyboard and waits until Connect has started (past its first-start delay). */
    public ConnectHost startConnect() throws Exception {
        startKeyboard();
        advance(60);
        until("Connect started", () -> keyboard.app.getConnect().isConnectStarted());
        return this;
    }

    /** Runs what is due on the main looper, the alarms that are due and the Connect service intents. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) client.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            long skippedSince = skippedMillis - skippedAtAlarm.computeIfAbsent(alarm, seen -> skippedMillis);
            if (alarm.getTriggerAtMs() <= System.currentTimeMillis() + skippedSince) {
                alarms.fireAlarm(alarm);
            }
        }
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            ComponentName component = started.getComponent();
            if ((component != null && component.getClassName().equals(ConnectClient.class.getName()))
                    || (started.getAction() != null && started.getAction().startsWith("com.solnelio.android.connect."))) {
                client.onStartCommand(started, 0, 1);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /** Lets the given time pass for the device's looper and alarms. */
    public void advance(long seconds) {
        skippedMillis += seconds * 1000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        pump();
    }

    /** How many requests the server received for path, such as "session/1/create". */
    public int count(String path) {
        return Collections.frequency(server.requests(), path);
    }

    /** Runs the host until the client has sent nothing for 2 s. */
    public void settle() throws InterruptedException {
        int sent;
        do {
            sent = server.requests().size();
            runFor(2);
        } while (server.requests().size() != sent);
    }

    /** Runs the host for the given real time while the client talks to the server. */
    public void runFor(double seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 50; i++) {
            pump();
            Thread.sleep(20);
        }
    }

    /** Runs the host until done holds, while the client talks to the server; fails after 30 s. */
    public void until(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            pump();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for: " + what);
    }

    /** Waits until done holds while the client's worker talks to the server, running nothing on the
     * device's main thread (so no reply is handled meanwhile); fails after 30 s. */
    public void await(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        if (!done.getAsBoolean()) {
            fail("timed out waiting for: " + what);
        }
    }

    /** The next screen started with this action. */
    public static Intent started(String action) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        throw new AssertionError("no screen started with " + action);
    }

    /** Opens the screen that Android resolves intent to through the manifest, and shows it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws Exception {
        ResolveInfo screen = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        T activity = Robolectric.buildActivity((Class<T>) Class.forName(screen.activityInfo.name), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public void stop() {
        if (controller != null) {
            controller.destroy();
        }
        server.stop();
    }
}
