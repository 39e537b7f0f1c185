package com.solnelio.android.connect.manager;

import android.os.Bundle;

import com.solnelio.android.connect.ConnectClient;
import com.solnelio.android.connect.util.Command;
import com.solnelio.android.connect.util.Logger;
import com.solnelio.android.connect.util.Response;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Handles the "system" command family; ping is its only command.
 */
public class SystemManager extends AbstractCommandManager {
	
	public static final String COMMAND_FAMILY = "system";

	/**
	 * The valid commands this Manager can send and receive
	 */
	public enum ValidCommands{ ping("ping", new String[]{"SUCCESS"});
		private String name;
		private List<String> expectedResponses;
		private ValidCommands(String cText, String[] responses){
			name = cText;
			expectedResponses = Arrays.asList(responses);
		}
		/**
		 * Returns the String representation for this enum
		 */
		public final String toString(){
            return name;
        }
		
		/**
		 * Returns whether the response is expected
		 * @param response The status of the response
		 * @return true if the response is expected for this command, false if not
		 */
		public final boolean isExpectedResponse(String response){
			return expectedResponses.contains(response);
		}
	}
	
	public SystemManager(ConnectClient ctx){
		super(ctx);
		version = 2;
		commandFamily = COMMAND_FAMILY;
		alarmUniqueId = 417169231;
	}
	
	@Override
	public void start() {
		// Nothing to prepare, so start goes straight to STARTED and reports completion.
		managerStartState = managerState.STARTED;
		client.managerStartComplete(SystemManager.class.toString());
	}

	@Override
	public void destroy() {
		
	}

	@Override
	public void onResponse(Response r) {
		// Responses for any command other than ping are only logged.
		if(r.command.equals(ValidCommands.ping.toString())){
			processPingResponse(r);
		}else{
			Logger.d("unknown command sent to SystemManager");
		}
	}

	@Override
	public void alarmNotification(String name, Bundle extras) {
		
	}

	/**
	 * Send a ping command to Swype Connect to ensure connectivity to the service
	 */
	public void sendPing(){
		HashMap<String, Object> params = new HashMap<String, Object>();
		// Sent as the current epoch milliseconds in string form.
		params.put("timestamp", String.valueOf(System.currentTimeMillis()));
		Command command = createCommand(ValidCommands.ping.toString(), params);
		// Ping requires neither a device nor a session, so it checks connectivity on its own.
		command.requireDevice = false;
		command.requireSession = false;
		sendCommand(command);
	}
	
	private void processPingResponse(Response r){
		Logger.d("Received Ping Response from Server");
		// The response status is not checked here; every ping response posts the same message.
		client.postMessage(ConnectClient.MESSAGE_RECEIVE_PING);
	}
	
}
