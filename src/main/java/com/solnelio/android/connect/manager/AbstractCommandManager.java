/*
 * Base for managers that send commands of one family and version through a ConnectClient, track
 * repeats of the last command, schedule alarms and clear stored preferences. Subclasses set
 * commandFamily, version and managerStartState, build commands with createCommand, and send them
 * with sendCommand, which refuses while DISABLED and records the command through setLastCommand.
 * The repeat count from setLastCommand drives calcMessageSendDelay, which preProcessResponse uses
 * to repost a message with growing delay when a reply status is not expected. The alarm helpers
 * turn a relative delay into wall-clock milliseconds and hand a PendingIntent to AlarmManager.
 */
package com.solnelio.android.connect.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.solnelio.android.connect.ConnectClient;
import com.solnelio.android.connect.util.Command;
import com.solnelio.android.connect.util.Logger;
import com.solnelio.android.connect.util.Response;

import java.lang.reflect.Method;
import java.util.HashMap;

public abstract class AbstractCommandManager {
	/**
	 * Base retry delay; calcMessageSendDelay doubles it per repeat, giving 5 s, 10 s, 20 s, 40 s
	 * for counts 0 to 3.
	 */
	public static final int antispamDelay = 5; // in seconds
	/**
	 * preProcessResponse reposts only while lastCommandRetryCount is at most this value, so counts
	 * 0 through 3 may repost.
	 */
	public static final int maxRetriesBeforeFailure = 3;

	public static enum managerState {
		DISABLED, STARTING, STARTED
	}

	/**
	 * Has no constants; preProcessResponse accepts any enum and finds isExpectedResponse(String)
	 * on it by reflection.
	 */
	public static enum ValidCommands {
		;
	}

	protected managerState managerStartState = managerState.DISABLED;
	protected ConnectClient client;
	protected int version;
	protected String commandFamily;
	/**
	 * Request code for PendingIntent.getService; it stays 0 unless a subclass changes it.
	 */
	protected int alarmUniqueId = 0;
	/**
	 * Counts back-to-back sends of the same command name; a different name resets it to 0.
	 */
	protected int lastCommandRetryCount;
	protected String lastCommand;
	protected Long lastCommandTimestamp;
	protected String transactionId;

	public AbstractCommandManager(final ConnectClient ctx) {
		client = ctx;
	}

	protected void sendCommand(final Command command) {
		Logger.d(getClass().getName() + ".sendCommand() - " + command.commandFamily + "/" + command.version + "/" + command.command);
		// STARTING and STARTED both allow sending; only DISABLED blocks it, and a blocked command
		// is logged and dropped without touching the retry state.
		if (!this.managerStartState.equals(managerState.DISABLED)) {
			setLastCommand(command.command);
			client.sendCommand(command);
		} else {
			Logger.e("sendCommand() attempting to send command when " +
					getClass().getName() +
					" has not completed starting. Attempted command:" +
					command.commandFamily + "/" + command.version + "/" + command.command);
		}
	}

	protected Command createCommand(final String action, final HashMap<String, Object> parameters) {
		Command commandObject;
		// A null map goes through the one-argument overload, which passes back an empty map, so a
		// built command never carries null parameters and the recursion stops after one step.
		if (parameters == null) {
			commandObject = createCommand(action);
		} else {
			commandObject = new Command();
			commandObject.commandFamily = commandFamily;
			commandObject.version = version;
			commandObject.command = action;
			commandObject.parameters = parameters;
			// Stores this manager on the command.
			commandObject.callbackManager = this;
		}
		return commandObject;
	}

	protected Command createCommand(final String action) {
		final HashMap<String, Object> parameters = new HashMap<String, Object>();
		return createCommand(action, parameters);
	}

	public abstract void alarmNotification(String eventId, Bundle intent);

	public abstract void destroy();

	public abstract void start();

	public abstract void onResponse(Response response);

	public void onFileResponse(final Response response) {

	}

	public void onIOExceptionResponse(final Command command) {

	}
	
	public void onDownloadStatusResponse(final Command command, final int percentage, final int size) {
		
	}
	
	protected void setAlarmAt(final long triggerAtTime, final PendingIntent operation, final boolean wakeup) {
		final AlarmManager alarm = (AlarmManager) client.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP wakes the device at the time; RTC waits until it is awake. Both take
		// wall-clock milliseconds, and setting an equal PendingIntent replaces its earlier alarm.
		if (wakeup) {
			alarm.set(AlarmManager.RTC_WAKEUP, triggerAtTime, operation);
		} else {
			alarm.set(AlarmManager.RTC, triggerAtTime, operation);
		}
	}

	protected void setAlarmInDays(final int days, final PendingIntent operation, final boolean wakeup) {
		// Units stay int until convertSecondsToTimeStamp widens them; 2 days becomes 48 h, 2880
		// min, 172800 s, then now plus 172,800,000 ms.
		setAlarmInHours(days * 24, operation, wakeup);
	}

	protected void setAlarmInHours(final int hours, final PendingIntent operation, final boolean wakeup) {
		setAlarmInMinutes(hours * 60, operation, wakeup);
	}

	protected void setAlarmInMinutes(final int minutes, final PendingIntent operation, final boolean wakeup) {
		setAlarmInSeconds(minutes * 60, operation, wakeup);
	}

	protected void setAlarmInSeconds(final int seconds, final PendingIntent operation, final boolean wakeup) {
		final long triggerAtTime = convertSecondsToTimeStamp(seconds);
		Logger.d("setAlarmInSeconds() Current: [" + AbstractCommandManager.getCurrentTime() + "] At: [" + triggerAtTime + "] Milli: ["+ System.currentTimeMillis()+ "]");
		setAlarmAt(triggerAtTime, operation, wakeup);
	}

	protected PendingIntent generateIntent(final Class<?> launcherClass, final String identifier) {
		final Intent intent = new Intent();
		// The intent always targets the ConnectClient service; the caller's class and identifier
		// ride along as extras.
		intent.setClass(client.getApplicationContext(), ConnectClient.class);
		// Class.toString gives the form "class pkg.Name", not the bare name.
		intent.putExtra("ALARM_CLASS", launcherClass.toString());
		intent.putExtra("ALARM_TYPE", identifier);
		// FLAG_UPDATE_CURRENT swaps in the new extras on a matching PendingIntent; FLAG_ONE_SHOT
		// lets it be sent once.
		final PendingIntent pendingIntent = PendingIntent.getService(client.getApplicationContext(), alarmUniqueId, intent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		return pendingIntent;
	}

	protected void removeLongTermTimer(final PendingIntent operation) {
		final AlarmManager alarm = (AlarmManager) client.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(operation);
	}

	protected void removePreference(final String preference) {
		// commit writes synchronously before returning.
		final SharedPreferences.Editor editor = client.getPrivatePreferences().edit();
		editor.remove(preference);
		editor.commit();
	}

	protected void removePreferences(final String[] preferences) {
		// All keys are removed through one editor and saved with a single commit.
		final SharedPreferences.Editor editor = client.getPrivatePreferences().edit();
		for (final String preference : preferences) {
			editor.remove(preference);
		}
		editor.commit();
	}

	protected void setLastCommand(final String command) {
		// command must not be null, since equals is called on it.
		if (command.equals(lastCommand)) {
			lastCommandRetryCount++;
		} else {
			lastCommandRetryCount = 0;
		}
		lastCommand = command;
		lastCommandTimestamp = AbstractCommandManager.getCurrentTime();
	}

	public static long getCurrentTime() {
		final long time = System.currentTimeMillis();
		return time;
	}

	public static long convertMillisToTimeStamp(final long millis) {
		// Adds the offset to the current wall-clock time.
		return convertMillisToTimeStamp(millis, getCurrentTime());
	}

	public static long convertMillisToTimeStamp(final long millis, final long timeStampMillis) {
		return timeStampMillis + millis;
	}

	public static long convertSecondsToTimeStamp(final long seconds) {
		return convertMillisToTimeStamp(convertSecondsToMillis(seconds));
	}

	public static long convertSecondsToTimeStamp(final long seconds, final long timeStampMillis) {
		return convertMillisToTimeStamp(convertSecondsToMillis(seconds), timeStampMillis);
	}

	public static long convertMinutesToTimeStamp(final int minutes) {
		// The 60L literal makes the multiplication long.
		return convertSecondsToTimeStamp(minutes * 60L);
	}

	public static long convertMinutesToTimeStamp(final int minutes, final long timeStampMillis) {
		return convertSecondsToTimeStamp(minutes * 60L, timeStampMillis);
	}

	public static long convertHoursToTimeStamp(final int hours) {
		return convertMinutesToTimeStamp(hours * 60);
	}

	public static long convertHoursToTimeStamp(final int hours, final long timeStampMillis) {
		return convertMinutesToTimeStamp(hours * 60, timeStampMillis);
	}

	public static long convertDaysToTimeStamp(final int days) {
		return convertHoursToTimeStamp(days * 24);
	}

	public static long convertDaysToTimeStamp(final int days, final long timeStampMillis) {
		return convertHoursToTimeStamp(days * 24, timeStampMillis);
	}

	public static long convertSecondsToMillis(final long seconds) {
		// For example 5 seconds gives 5000 ms.
		return seconds * 1000;
	}

	protected long calcMessageSendDelay() {
		// 2 to the power of the repeat count times 5000 ms; a count of 2 gives 4 × 5000 = 20000
		// ms.
		final double d = Math.pow(2, lastCommandRetryCount) * AbstractCommandManager.convertSecondsToMillis(antispamDelay);
		return (long) d;
	}

	public int getVersion() {
		return version;
	}

	/**
	 * Returns true when the response status is not expected, telling the caller not to handle it;
	 * returns false when it is expected or when the reflective call fails.
	 */
	protected boolean preProcessResponse(final Enum<? extends Enum<?>> genericValidCommandsEnum, final String responseStatus,
			final int messageId) {
		Logger.d("preProcessResponse() command: " + genericValidCommandsEnum.name() + " in " + genericValidCommandsEnum.getDeclaringClass());
		String processedCommand = "NONE";
		boolean responseNotHandledByCaller = false;

		boolean expectedResponse;
		try {
			// TODO How can we do this without reflection?
			final Method m = genericValidCommandsEnum.getClass().getMethod("isExpectedResponse", new Class<?>[] { String.class });
			expectedResponse = ((Boolean) m.invoke(genericValidCommandsEnum, responseStatus)).booleanValue();
			Logger.d("preProcessResponse() isExpectedResponse " + expectedResponse);
		} catch (final Exception e) {
			Logger.e("preProcessResponse() exception invoking isExpectedResponse !!!" + e.getMessage());
			return false;
		}

		if (!expectedResponse) {
			responseNotHandledByCaller = true;
			// The delay grows with the repeat count; once the count passes 3 nothing is reposted,
			// yet the method still returns true.
			if (this.lastCommandRetryCount <= maxRetriesBeforeFailure) {
				client.postMessageDelayed(messageId, this.calcMessageSendDelay());
				Logger.e("preProcessResponse() -- Response from server is not an expected response.  Command: " + processedCommand + " Response Status: " + responseStatus);
			}
		}
		return responseNotHandledByCaller;
	}

	/**
	 * Lets callers check whether sendCommand will accept commands.
	 */
	public managerState getManagerStartState() {
		return managerStartState;
	}
}
