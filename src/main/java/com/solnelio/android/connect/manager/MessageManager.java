/*
 * Fetches server messages and keeps those meant for the settings screen in systemMessages,
 * persisted encrypted in private preferences and pruned after 90 days. getNextMessage asks for the
 * next message; its reply becomes lastMessage and is acknowledged, and when the ack reply arrives
 * each mode of lastMessage is acted on: SETTINGS stores it, TOAST sends its subject to the host,
 * NOTIFICATION posts a system notification. getMessage and refreshMessages fetch stored messages
 * again by id and update them in place. systemMessages is reloaded from preferences after each
 * command is sent and on every reply, and written back after get and ack replies, so preferences
 * are the state shared between calls.
 */
package com.solnelio.android.connect.manager;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.solnelio.android.connect.ConnectClient;
import com.solnelio.android.connect.R;
import com.solnelio.android.connect.util.Command;
import com.solnelio.android.connect.util.ConnectNotification;
import com.solnelio.android.connect.util.Data;
import com.solnelio.android.connect.util.EncryptUtils;
import com.solnelio.android.connect.util.Logger;
import com.solnelio.android.connect.util.Response;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class MessageManager extends AbstractCommandManager {
	public static final String COMMAND_FAMILY = "messaging";

	/**
	 * Activity actions that doNotify uses as notification targets; INTENT_MESSAGE is the default.
	 */
	public static final String INTENT_MESSAGE = "com.solnelio.android.connect.settings.MessagesActivity";
	private static final String INTENT_PRIVACY = "com.solnelio.android.connect.settings.ConnectPreferenceActivity";
	public static final String INTENT_UPGRADE = "com.solnelio.android.inputmethod.SwypeSettings";
	
	/**
	 * Target values sent by the server; doNotify maps UPGRADE and PRIVACY to their screens, URL to
	 * a view of the message's url, and anything else to the message screen.
	 */
	private static final String MESSAGE_TARGET_NONE = "NONE";
	private static final String MESSAGE_TARGET_PRIVACY = "PRIVACY";
	private static final String MESSAGE_TARGET_MESSAGE = "MESSAGE";
	private static final String MESSAGE_TARGET_UPGRADE = "UPGRADE";
	private static final String MESSAGE_TARGET_URL = "URL";
	
	/**
	 * Values of a reply's "mode" array, acted on in processAckMessageResponse.
	 */
	public static final String MESSAGE_MODE_SETTINGS = "SETTINGS";
	public static final String MESSAGE_MODE_TOAST = "TOAST";
	public static final String MESSAGE_MODE_NOTIFICATION = "NOTIFICATION";

	/**
	 * Ninety days, or 7,776,000 seconds; loadSystemMessages multiplies it by 1000 as a long.
	 */
	private static final long MESSAGE_EXPIRATION_SECONDS = 60 * 60 * 24 * 90;

	/**
	 * Every command accepts only SUCCESS as an expected reply status.
	 */
	public enum ValidCommands {
		getNext("getNext", new String[]{"SUCCESS"}), 
		get("get", new String[]{"SUCCESS"}),
		ack("ack", new String[]{"SUCCESS"});
		
		private String name;
		private List<String> expectedResponses;
		
		private ValidCommands(String name, String[] expectedResponse) {
			this.name = name;
			this.expectedResponses = Arrays.asList(expectedResponse);
		}
		public final String toString() {
			return name;
		}
		public final boolean isExpectedResponse(String responseName) {
			return expectedResponses.contains(responseName);
		}
	};
	
	/**
	 * Holds the latest getNext reply until its ack reply decides what to do with it.
	 */
	private Message lastMessage;
	/**
	 * Stored messages keyed by messageId, in insertion order, which refreshMessages follows.
	 */
	private Map<String, Message> systemMessages;
	private ConnectNotification notification;
	
	/**
	 * Serializable because the whole map is serialized into preferences; time is milliseconds as
	 * text, set when a message is first stored and used for pruning.
	 */
	public static class Message implements Serializable {
		private static final long serialVersionUID = 1L;
		
		public String       subject;
		public String       body;
		public String       target;
		public String[]     modes;
		public String       messageId;
		public String       time;
		public String		url;
		public String		language;

		public Message() {
		}
		
		public Message(String messageId, String subject, String body,
				String target, String[] modes, String time, String language, String url) {
			this.messageId = messageId;
			this.subject = subject;
			this.body = body;
			this.target = target;
			this.modes = modes;
			this.language = language;
			this.time = time;
			this.url = url;
		}
	}

	public MessageManager(ConnectClient client) {
		super(client);
		version = 3;
		commandFamily = COMMAND_FAMILY;
		alarmUniqueId = 13486701;
		
		systemMessages = new LinkedHashMap<String, Message>();
	}
	
	/**
	 * Only loads stored messages; no command is sent on start.
	 */
	public void start() {
		managerStartState = managerState.STARTED;
		loadPreferences();
	}

	public void destroy() {
		savePreferences();
		managerStartState = managerState.DISABLED;
	}
	
	/**
	 * The reply is handled in processMessageResponse, whose retry reads the messageId back from
	 * this command's parameters.
	 */
	public void getMessage(String msgId) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		
		params.put("language", client.getCurrentLocale());
		params.put("messageId", msgId);
		Command cmd = createCommand(ValidCommands.get.toString(), params);
		sendCommand(cmd);
		loadPreferences();
	}
	
	/**
	 * Duplicates are refused, so repeated calls while one is pending do not stack up.
	 */
	public void getNextMessage() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		
		params.put("language", client.getCurrentLocale());
		Command cmd = createCommand(ValidCommands.getNext.toString(), params);
		cmd.allowDuplicateOfCommand = false;
		sendCommand(cmd);
		loadPreferences();
	}

	public void ackMessage(String messageId) {
		if(messageId == null) {
			Logger.e("Attempting to acknowledge a null message");
		} else {
			HashMap<String, Object> params = new HashMap<String, Object>();
			
			params.put("messageId", messageId);
			Command cmd = createCommand(ValidCommands.ack.toString(), params);
			sendCommand(cmd);
			loadPreferences();
		}
	}
	
    /**
     * Sends one get command per stored message id, and only after start.
     */
    public void refreshMessages() {
    	if (!managerStartState.equals(managerState.STARTED)) {
    		return;
    	}

    	loadPreferences();
    	for (String msgId : systemMessages.keySet()) {
    		getMessage(msgId);
    	}
    }
	
	/**
	 * Reloading first makes the reply handlers work on the persisted copy.
	 */
	@Override 
	public void onResponse(Response response) {
		loadPreferences();
		
		if(response.command.equals(ValidCommands.get.toString())) {
			processMessageResponse(response);
		} else if(response.command.equals(ValidCommands.getNext.toString())) {
			processNextMessageResponse(response);
		} else if(response.command.equals(ValidCommands.ack.toString())) {
			processAckMessageResponse(response);
		} else {
			Logger.d("unknown command sent to SystemManager");
		}
	}
	
	@Override
	public void alarmNotification(String intentName, Bundle intentExtras) {
	}
	
	/**
	 * A rejected status returns before anything is saved or broadcast. An existing entry is
	 * updated but keeps its original time, so its 90-day age counts from first receipt; a new
	 * entry gets the current time.
	 */
	private void processMessageResponse(Response resp) {
		if(preProcessGetMessageByIDResponse(ValidCommands.get, resp.status, 45, (String)resp.initialCommand.parameters.get("messageId"))) return;

		if(resp.status.equals("SUCCESS")) {
			String       subject = (String)resp.parameters.get("subject");
			String       body = (String)resp.parameters.get("body");
			String       target = (String)resp.parameters.get("target");
			String       messageId = (String)resp.parameters.get("messageId");
			String		language = (String)resp.parameters.get("language");
	        String		thirdPartyURL = resp.thirdPartyURL;
			String[]     modes = null;
			
			Logger.d("    Message=[" + subject + "] messageId=[" + messageId + "]");
			
			// A missing "mode" leaves modes null; a JSONException leaves the array partly filled.
			try {
				JSONArray jsonArrayObj=(JSONArray)resp.parameters.get("mode");
				if (jsonArrayObj != null) {
					modes = new String[jsonArrayObj.length()];
					for(int i=0; i < jsonArrayObj.length(); i++) {
						modes[i] = jsonArrayObj.getString(i);
					}
				}
			} catch(JSONException e) {
				Logger.e(e.getMessage());
			}
			Message message = null;
			if (systemMessages.containsKey(messageId)) {
				message = systemMessages.get(messageId);
				message.subject = subject;
				message.body = body;
				message.target = target;
				message.modes = modes;
				message.language = language;
				message.url = thirdPartyURL;
			} else {
				message = new Message(messageId, subject, body, target, modes, new Long(getCurrentTime()).toString(), language, thirdPartyURL);
			}
			systemMessages.put(messageId, message);
			
			if(!client.isAutomationSuppressed()) {
				client.sendMessageToHost(ConnectClient.MESSAGE_HOST_RECEIVE_MESSAGE_SET, getMessagesAsBundle());
			}
		}

		savePreferences();
		broadcastReceivedMessage();
	}

	/**
	 * Maps each message id to its subject; returns an empty bundle when nothing is stored.
	 */
	public Bundle getMessagesAsBundle() {
		Bundle bnd = new Bundle();
		if (!systemMessages.isEmpty()) {
			for (String key : systemMessages.keySet()) {
				String msg = systemMessages.get(key).subject;
				bnd.putString(key, msg);
			}
		}
		return bnd;
	}
	
	/**
	 * Nothing is stored or shown here; the message is only acknowledged, unless automation is
	 * suppressed or it has no id, and the ack reply does the rest.
	 */
	private void processNextMessageResponse(Response resp) {
		Logger.d("Received Message Response from Server");
		if(preProcessResponse(ValidCommands.getNext, resp.status, 44)) return;

		if(resp.status.equals("SUCCESS")) {
			String       subject = (String)resp.parameters.get("subject");
			String       body = (String)resp.parameters.get("body");
			String       target = (String)resp.parameters.get("target");
			String       messageId = (String)resp.parameters.get("messageId");
			String		language = (String)resp.parameters.get("language");
	        String		thirdPartyURL = resp.thirdPartyURL;
	        
			lastMessage = new Message(messageId, subject, body, target, null, new Long(getCurrentTime()).toString(), language, thirdPartyURL);
			
			Logger.d("    Message=[" + subject + "] messageId=[" + messageId + "]url[" + thirdPartyURL + "]");

			try {
				JSONArray jsonArrayObj = (JSONArray) resp.parameters.get("mode");
				if (jsonArrayObj != null) {
					lastMessage.modes = new String[jsonArrayObj.length()];
					for (int i = 0; i < jsonArrayObj.length(); i++) {
						lastMessage.modes[i] = jsonArrayObj.getString(i);
					}
				} else {
					lastMessage.modes = null;
				}
			} catch (JSONException e) {
				Logger.e(e.getMessage());
			}

			if(!client.isAutomationSuppressed() && (lastMessage.messageId != null)) {
				ackMessage(lastMessage.messageId);
			}
			
		}
	}
	
	/**
	 * Checks the status against getNext's expected set, which is SUCCESS alone, like ack's. A
	 * message listing several modes gets each one acted on; unknown modes are ignored.
	 */
	private void processAckMessageResponse(Response response){
		if(preProcessResponse(ValidCommands.getNext, response.status, 44)) return;

		if(response.status.equals("SUCCESS") && lastMessage.modes != null) {
			for (int i = 0; i < lastMessage.modes.length; i++) {
				String mode = lastMessage.modes[i];
				if (mode.equals(MESSAGE_MODE_SETTINGS)) {
						systemMessages.put(lastMessage.messageId, lastMessage);
				} else if (mode.equals(MESSAGE_MODE_TOAST)) {
					client.sendMessageToHost(ConnectClient.MESSAGE_HOST_DISPLAY_MESSAGE, lastMessage.subject);
				} else if (mode.equals(MESSAGE_MODE_NOTIFICATION)) {
					Logger.d("processAckMessageResponse lastMessage.url" + lastMessage.url);
					doNotify(lastMessage.subject, lastMessage.target, lastMessage.url);
				}
			}
		}

		savePreferences();
		broadcastReceivedMessage();
	}

	/**
	 * Lets listeners know stored messages may have changed.
	 */
	private void broadcastReceivedMessage() {
		Intent intent = new Intent("com.solnelio.android.connect.ReceivedMessage");
		client.sendBroadcast(intent);
	}
	
	/**
	 * Replaces the whole map, so any change in memory that was not saved first is lost.
	 */
	public void loadPreferences() {
		SharedPreferences prefs = client.getPrivatePreferences();

		systemMessages = loadSystemMessages(prefs);
	}

    /**
     * Static so stored messages can be read without a manager; when decryption and deserialization
     * give nothing back, an empty map is returned.
     */
    @SuppressWarnings("unchecked")
    static public LinkedHashMap<String, Message> loadSystemMessages(SharedPreferences prefs) {
    	LinkedHashMap<String, Message> result = (LinkedHashMap<String, Message>)Data
				.unserializeObject(EncryptUtils.decryptString(prefs.getString(
						"MESSAGES_STORED", null)));
    	if (result == null) {
    		return new LinkedHashMap<String, Message>();
		}

		// Drop messages older than the expiration period and persist if any were removed
		boolean dirty = false;
		// Messages older than this cutoff are removed; for example, one stored 100 days ago goes
		// and one stored 10 days ago stays.
		Long expiration = System.currentTimeMillis() - MESSAGE_EXPIRATION_SECONDS * 1000;
		for (Iterator<Map.Entry<String, Message>> iterator = result.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String, Message> entry = iterator.next();
			Message message = entry.getValue();
			// A time that cannot be parsed stays at Long.MIN_VALUE, so that message is always
			// removed.
			Long timestamp = Long.MIN_VALUE;
			try {
				timestamp = new Long(message.time);
			} catch (Exception e) {
				Logger.d("loadSystemMessages() -- invalid timestamp " + e.getMessage());
			}
			if (timestamp < expiration) {
				Logger.d("loadSystemMessages() -- removing message " + entry.getKey());
				iterator.remove();
				dirty = true;
			}
		}
		// Writes back only when pruning changed something.
		if (dirty) {
			saveSystemMessages(prefs, result);
		}

    	return result;
    }
    
    /**
     * An empty map is never written, so clearing every message in memory leaves the stored copy in
     * place.
     */
    private void savePreferences() {
    	Logger.d("MessgeManager.savePreference()");
    	if (systemMessages == null || systemMessages.isEmpty()) {
    		return;
    	}
		SharedPreferences prefs = client.getPrivatePreferences();
		saveSystemMessages(prefs, systemMessages);
	}

    /**
     * Serializes and then encrypts the map; loadSystemMessages reverses both steps.
     */
    public static void saveSystemMessages(SharedPreferences prefs, Map<String, Message> messages) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("MESSAGES_STORED",
				EncryptUtils.encryptString(Data.serializeObject(messages)));
		editor.commit();
	}

	/**
	 * Returns true for any unexpected status, but posts a delayed retry only while
	 * lastCommandRetryCount is at most 3; the messageID travels in the retry's data under
	 * DEFAULT_KEY so the retry knows which message to fetch.
	 */
	private boolean preProcessGetMessageByIDResponse(ValidCommands command, String responseName, int retryMessage, String messageID) {
		boolean result = false;
		if(!command.isExpectedResponse(responseName)) {
			result = true;
			
			if(lastCommandRetryCount <= 3) {
				long delayMillis = calcMessageSendDelay();
				android.os.Message retry = client.getHandler().obtainMessage(retryMessage);
				Bundle data = new Bundle();
				data.putString(ConnectClient.DEFAULT_KEY, messageID);
				retry.setData(data);
				client.postMessageDelayed(retry, delayMillis);
				Logger.e("preProcessResponse() -- Response from server is not an expected response.  Command: " + command + " Response Status: " + responseName);
			}
		}
		
		return result;
	}
	
	private void doNotify(String title, String targetString, String thirdPartyUrl) {
		// Masking with 0x7fffffff keeps the id non-negative and makes it differ between
		// notifications posted at different milliseconds.
		int id = (int) (System.currentTimeMillis() & 0x7fffffff);
		String targetIntent = INTENT_MESSAGE;

		notification = new ConnectNotification(client, id);
		
		if(targetString != null){
			if(targetString.equals(MESSAGE_TARGET_UPGRADE)){
				targetIntent = INTENT_UPGRADE;
			} else if(targetString.equals(MESSAGE_TARGET_PRIVACY)){
				targetIntent = INTENT_PRIVACY;
			}
		}

		notification.setTitle(R.string.notification_default_title);
		notification.setText(title);
		notification.setFlagAutoCancel();
		// URL targets open thirdPartyUrl through a VIEW intent; every other target launches the
		// chosen activity.
		if (targetString != null && targetString.equals(MESSAGE_TARGET_URL)) {
	        Intent i = new Intent("android.intent.action.VIEW", Uri.parse(thirdPartyUrl));
	        PendingIntent onClickIntent = PendingIntent.getActivity(client.getApplicationContext(), 0, i, 0);
	        notification.setIntent(onClickIntent);
		} else {
			notification.createIntent(targetIntent);
		}
		notification.showAndCleanup();
	}
}
