/*
 * Sends single commands straight through ConnectClient.sendCommand, with a Recorder as their
 * callback manager, to the server of a keyboard-started host. The tests check how many times the
 * server saw each path after simulated delays. The Recorder's list holds the commands whose I/O
 * errors the client reported to it. That list shows whether an HTTP error dropped a command or
 * left it queued.
 */
package com.solnelio.android.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.solnelio.android.connect.manager.AbstractCommandManager;
import com.solnelio.android.connect.util.Command;
import com.solnelio.android.connect.util.Response;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** How ConnectManager treats HTTP errors: 403 and 406 drop the command, other errors keep it queued. */
@RunWith(RobolectricTestRunner.class)
public class ConnectManagerTest {
    private ConnectHost host;

    /** The manager of the commands under test: it records the errors it is told of. */
    private static class Recorder extends AbstractCommandManager {
        /**
         * Filled from the client's callbacks and read by the test's until and assertions.
         */
        final List<Command> ioErrors = new ArrayList<Command>();

        Recorder(ConnectClient client) {
            super(client);
        }

        @Override public void alarmNotification(String eventId, Bundle intent) {}
        @Override public void destroy() {}
        @Override public void start() {}
        @Override public void onResponse(Response response) {}

        @Override
        public void onIOExceptionResponse(Command command) {
            ioErrors.add(command);
        }
    }

    private Command send(Recorder recorder, String family, int version, String url) {
        Command command = new Command();
        command.commandFamily = family;
        command.version = version;
        command.command = "get";
        command.thirdPartyURL = url;
        // With the device and session requirements off, the command goes out before Connect has
        // registered or opened a session.
        command.requireDevice = false;
        command.requireSession = false;
        command.handleIOException = false;
        command.callbackManager = recorder;
        host.client.sendCommand(command);
        return command;
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void aVersionTheServerRefusesWith406DropsTheCommand() throws Exception {
        host = new ConnectHost().startKeyboard();
        Recorder recorder = new Recorder(host.client);
        // Family "system" at version 1 is refused by the server with 406, according to the class
        // comment.
        Command command = send(recorder, "system", 1, null);
        host.until("error reported", () -> !recorder.ioErrors.isEmpty());
        assertTrue(recorder.ioErrors.contains(command));

        // After 300 simulated seconds and 1.5 s of real time there is still only one request, so
        // the refused command was dropped.
        host.advance(300);
        host.runFor(1.5);
        assertEquals(1, host.count("system/1/get"));
    }

    @Test
    public void aMissingFileKeepsTheCommandQueuedUntilTheDelayHasPassed() throws Exception {
        host = new ConnectHost().startKeyboard();
        Recorder recorder = new Recorder(host.client);
        // Version 0 with a third-party URL to a zip the server does not have.
        send(recorder, "download", 0, host.server.url() + "files/languages/xx.zip");
        host.until("first try", () -> host.count("files/languages/xx.zip") == 1);
        host.runFor(1.5);
        // No second try within 1.5 s real: the command waits for its delay.
        assertEquals(1, host.count("files/languages/xx.zip"));

        host.advance(300);
        // The delay has passed, so the command is retried. No error reaches the Recorder, because
        // the command stayed queued.
        host.until("second try", () -> host.count("files/languages/xx.zip") == 2);
        assertTrue(recorder.ioErrors.isEmpty());
    }
}
