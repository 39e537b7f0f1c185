package com.solnelio.android.connect.manager;

import android.content.Context;
import android.os.Bundle;

import com.solnelio.android.connect.ConnectClient;
import com.solnelio.android.connect.ConnectClient.DeviceState;
import com.solnelio.android.connect.ConnectManager;
import com.solnelio.android.connect.util.Command;
import com.solnelio.android.connect.util.Data;
import com.solnelio.android.connect.util.Logger;
import com.solnelio.android.connect.util.Response;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Handles the "device" command family: registers the device with the server, which answers with the
 * device id (and the user's swyper id) that later commands carry, and tells the server when the
 * device's properties change. The ids and the registered properties are kept encrypted in the
 * private preferences.
 */
public class DeviceManager extends AbstractCommandManager {
	public static final String COMMAND_FAMILY = "device";

	private static final String DEVICE_ID = "DEVICE_ID";
	private static final String SWYPER_ID = "SWYPER_ID";
	private static final String DEVICE_PROPERTIES = "DEVICE_PROPERTIES";

	public enum ValidCommands {
		register("register", new String[]{"SUCCESS"}),
		ack("ack", new String[]{"SUCCESS"}),
		update("update", new String[]{"SUCCESS"}),
		validate("validate", new String[]{"SUCCESS"});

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

	private volatile String deviceId;

	public DeviceManager(ConnectClient client) {
		super(client);
		version = 1;
		commandFamily = COMMAND_FAMILY;
	}

	/**
	 * Registers the device unless it already has an id; done once the device has one.
	 */
	@Override
	public void start() {
		managerStartState = managerState.STARTING;
		loadPreferences();
		if (deviceId == null) {
			registerDevice();
		} else {
			started();
		}
	}

	private void started() {
		client.setDeviceIdState(DeviceState.VALID);
		if (managerStartState == managerState.STARTING) {
			managerStartState = managerState.STARTED;
			client.managerStartComplete(DeviceManager.class.toString());
		}
	}

	/**
	 * After the other managers started: tells the server if the device changed since it was
	 * registered.
	 */
	public void postStart() {
		@SuppressWarnings("unchecked")
		HashMap<String, String> registered = (HashMap<String, String>) Data.unserializeObject(
				client.getEncryptedPreference(DEVICE_PROPERTIES, null));
		if (registered != null && client.compareDeviceProperties(registered, null, true).length > 0) {
			updateDeviceRegistration();
		}
	}

	@Override
	public void destroy() {
	}

	@Override
	public void alarmNotification(String eventId, Bundle extras) {
	}

	/**
	 * Asks the server for a new device id; the old one is dropped, so commands wait for the new one.
	 */
	public void registerDevice() {
		deviceId = null;
		client.setDeviceIdState(DeviceState.PROCESSING);
		Command command = createCommand(ValidCommands.register, client.getDeviceProperties());
		command.requireDevice = false;
		command.allowDuplicateOfCommand = false;
		sendCommand(command);
		client.postMessage(ConnectClient.MESSAGE_SEND_DEVICE_REGISTRATION);
	}

	public void registerDeviceAck() {
		sendCommand(createCommand(ValidCommands.ack, null));
		client.postMessage(ConnectClient.MESSAGE_SEND_DEVICE_REGISTRATION_ACK);
	}

	public void updateDeviceRegistration() {
		Command command = createCommand(ValidCommands.update, client.getDeviceProperties());
		command.allowDuplicateOfCommand = false;
		sendCommand(command);
		client.postMessage(ConnectClient.MESSAGE_SEND_DEVICE_UPDATE);
	}

	private Command createCommand(ValidCommands which, HashMap<String, String> properties) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		if (properties != null) {
			params.put("deviceProperties", properties);
		}
		// device commands go before any session is opened
		Command command = createCommand(which.toString(), params);
		command.requireSession = false;
		return command;
	}

	@Override
	public void onResponse(Response response) {
		if (ConnectManager.INVALID_DEVICE.equals(response.status) && !ValidCommands.register.toString().equals(response.command)) {
			// the server no longer knows this device
			registerDevice();
		} else if (response.parameters.containsKey("propertiesToValidate")) {
			// VALIDATE_DEVICE: the server asks for the current values of the named properties
			HashMap<String, String> all = client.getDeviceProperties();
			HashMap<String, String> asked = new HashMap<String, String>();
			for (String name : ((String) response.parameters.get("propertiesToValidate")).split(",")) {
				asked.put(name.trim(), all.get(name.trim()));
			}
			sendCommand(createCommand(ValidCommands.validate, asked));
			client.postMessage(ConnectClient.MESSAGE_SEND_DEVICE_VERIFICATION);
		} else if (ValidCommands.register.toString().equals(response.command)) {
			processRegisterResponse(response);
		} else if (ValidCommands.ack.toString().equals(response.command)) {
			if (!preProcessResponse(ValidCommands.ack, response.status, ConnectClient.MESSAGE_COMMAND_DEVICE_ACK)) {
				client.postMessage(ConnectClient.MESSAGE_RECEIVE_DEVICE_REGISTRATION_ACK);
				started();
			}
		} else if (ValidCommands.update.toString().equals(response.command)) {
			if (!preProcessResponse(ValidCommands.update, response.status, ConnectClient.MESSAGE_COMMAND_DEVICE_UPDATE)) {
				saveRegisteredProperties();
				client.postMessage(ConnectClient.MESSAGE_RECEIVE_DEVICE_UPDATE);
			}
		} else if (ValidCommands.validate.toString().equals(response.command)) {
			client.postMessage(ConnectClient.MESSAGE_RECEIVE_DEVICE_VERIFICATION);
		} else {
			Logger.d("unknown command sent to DeviceManager");
		}
	}

	private void processRegisterResponse(Response response) {
		if (preProcessResponse(ValidCommands.register, response.status, ConnectClient.MESSAGE_COMMAND_DEVICE_REGISTER)) {
			client.setDeviceIdState(DeviceState.INVALID);
			return;
		}
		if (response.deviceId == null) {
			return;
		}
		client.saveEncryptedPreference(DEVICE_ID, response.deviceId);
		if (response.parameters.get("swyperId") instanceof String) {
			client.saveEncryptedPreference(SWYPER_ID, (String) response.parameters.get("swyperId"));
		}
		saveRegisteredProperties();
		deviceId = response.deviceId;
		client.postMessage(ConnectClient.MESSAGE_RECEIVE_DEVICE_REGISTRATION);
		client.postMessage(ConnectClient.MESSAGE_COMMAND_DEVICE_ACK);
	}

	private void saveRegisteredProperties() {
		client.saveEncryptedPreference(DEVICE_PROPERTIES, Data.serializeObject(client.getDeviceProperties()));
	}

	/** The device id, or null while the device is not registered. Read on ConnectManager's thread. */
	public String getDeviceId() {
		return deviceId;
	}

	public void loadPreferences() {
		deviceId = client.getEncryptedPreference(DEVICE_ID, null);
	}

	/** A value this client stored encrypted in the Connect preferences, or null. */
	public static String getSavedProperty(Context context, String name) {
		return ConnectClient.getEncryptedPreference(context, name, null);
	}

	public static String getSavedSwyperId(Context context) {
		return getSavedProperty(context, SWYPER_ID);
	}
}
