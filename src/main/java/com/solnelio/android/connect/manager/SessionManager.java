package com.solnelio.android.connect.manager;

import android.os.Bundle;

import com.solnelio.android.connect.ConnectClient;
import com.solnelio.android.connect.ConnectClient.SessionState;
import com.solnelio.android.connect.util.Command;
import com.solnelio.android.connect.util.Logger;
import com.solnelio.android.connect.util.Response;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

/**
 * Handles the "session" command family: opens a session with the server on every start (its id goes
 * with later commands), closes and reopens it, and polls the server every POLLING_FREQUENCY seconds
 * for the tasks it wants done, which ConnectClient.performTask runs. Replies may carry new timer
 * values (defaultDelay, pollingFrequency, reportingFrequency, in seconds), which are stored and
 * applied through ConnectClient.overrideTimerValues.
 */
public class SessionManager extends AbstractCommandManager {
	public static final String COMMAND_FAMILY = "session";
	public static final String POLL_ALARM = "POLL";

	private static final String[][] TIMERS = {
		{ "defaultDelay", "DEFAULT_DELAY" },
		{ "pollingFrequency", "POLLING_FREQUENCY" },
		{ "reportingFrequency", "REPORTING_FREQUENCY" } };

	public enum ValidCommands {
		create("create", new String[]{"SUCCESS"}),
		validate("validate", new String[]{"SUCCESS"}),
		invalidate("invalidate", new String[]{"SUCCESS"}),
		poll("poll", new String[]{"SUCCESS"});

		private String name;
		private List<String> expectedResponses;

		private ValidCommands(String name, String[] responses) {
			this.name = name;
			expectedResponses = Arrays.asList(responses);
		}

		public final String toString() {
			return name;
		}

		public final boolean isExpectedResponse(String response) {
			return expectedResponses.contains(response);
		}
	}

	private volatile String sessionId;

	public SessionManager(ConnectClient client) {
		super(client);
		version = 1;
		commandFamily = COMMAND_FAMILY;
		alarmUniqueId = 28465019;
	}

	/**
	 * Opens a session; done when the server has given its id.
	 */
	@Override
	public void start() {
		managerStartState = managerState.STARTING;
		createSession();
	}

	@Override
	public void destroy() {
		removeLongTermTimer(generateIntent(SessionManager.class, POLL_ALARM));
	}

	@Override
	public void alarmNotification(String eventId, Bundle extras) {
		if (POLL_ALARM.equals(eventId)) {
			poll();
		}
	}

	public void createSession() {
		sessionId = null;
		client.setSessionState(SessionState.PROCESSING);
		Command command = createCommand(ValidCommands.create.toString());
		command.requireSession = false;
		command.allowDuplicateOfCommand = false;
		sendCommand(command);
		client.postMessage(ConnectClient.MESSAGE_SEND_SESSION_CREATE);
	}

	public void validateSession() {
		Command command = createCommand(ValidCommands.validate.toString());
		command.allowDuplicateOfCommand = false;
		sendCommand(command);
		client.postMessage(ConnectClient.MESSAGE_SEND_SESSION_VALIDATE);
	}

	/**
	 * Closes the session here and on the server.
	 */
	public void invalidateSession() {
		if (sessionId != null) {
			Command command = createCommand(ValidCommands.invalidate.toString());
			command.requireSession = false;
			command.parameters.put("sessionId", sessionId);
			systemInvalidateSession();
			sendCommand(command);
			client.postMessage(ConnectClient.MESSAGE_SEND_SESSION_INVALIDATE);
		}
	}

	/**
	 * The server no longer knows the session: forget it (a new one is asked for separately).
	 */
	public void systemInvalidateSession() {
		sessionId = null;
		client.setSessionState(SessionState.INVALID);
	}

	public void resetSession() {
		invalidateSession();
		createSession();
	}

	/**
	 * Asks the server which tasks are due.
	 */
	public void poll() {
		Command command = createCommand(ValidCommands.poll.toString());
		command.allowDuplicateOfCommand = false;
		sendCommand(command);
		client.postMessage(ConnectClient.MESSAGE_SEND_POLL);
	}

	@Override
	public void onResponse(Response response) {
		saveTimers(response);
		if (ValidCommands.create.toString().equals(response.command)) {
			if (preProcessResponse(ValidCommands.create, response.status, ConnectClient.MESSAGE_COMMAND_SESSION_CREATE)
					|| response.sessionId == null) {
				return;
			}
			sessionId = response.sessionId;
			client.setSessionState(SessionState.VALID);
			client.postMessage(ConnectClient.MESSAGE_RECEIVE_SESSION_CREATE);
			setPollAlarm();
			if (managerStartState == managerState.STARTING) {
				managerStartState = managerState.STARTED;
				client.managerStartComplete(SessionManager.class.toString());
			}
		} else if (ValidCommands.validate.toString().equals(response.command)) {
			client.postMessage(ConnectClient.MESSAGE_RECEIVE_SESSION_VALIDATE);
		} else if (ValidCommands.invalidate.toString().equals(response.command)) {
			client.postMessage(ConnectClient.MESSAGE_RECEIVE_SESSION_INVALIDATE);
		} else if (ValidCommands.poll.toString().equals(response.command)) {
			processPollResponse(response);
		} else {
			Logger.d("unknown command sent to SessionManager");
		}
	}

	private void processPollResponse(Response response) {
		setPollAlarm();
		client.postMessage(ConnectClient.MESSAGE_RECEIVE_POLL);
		Object tasks = response.parameters.get("tasks");
		if ("SUCCESS".equals(response.status) && tasks instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) tasks).length(); i++) {
				client.performTask(((JSONArray) tasks).optString(i));
			}
		}
	}

	private void setPollAlarm() {
		setAlarmInSeconds(client.getConfigurationIntValue("POLLING_FREQUENCY"),
				generateIntent(SessionManager.class, POLL_ALARM), false);
	}

	private void saveTimers(Response response) {
		boolean changed = false;
		for (String[] timer : TIMERS) {
			if (response.parameters.containsKey(timer[0])) {
				client.saveEncryptedPreference(timer[1], String.valueOf(response.parameters.get(timer[0])));
				changed = true;
			}
		}
		if (changed) {
			client.overrideTimerValues();
		}
	}

	/** The session id, or null while no session is open. Read on ConnectManager's thread. */
	public String getSessionId() {
		return sessionId;
	}
}
