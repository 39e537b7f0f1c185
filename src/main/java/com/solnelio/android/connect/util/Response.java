package com.solnelio.android.connect.util;

import java.io.File;
import java.util.HashMap;

/**
 * The server's answer to one Command: the envelope fields ConnectManager takes out of the reply,
 * the other fields in parameters, or the downloaded file.
 */
public class Response {
	public String status;
	public String command;
	public String commandFamily;
	public String deviceId;
	public String sessionId;
	public String transactionId;
	public String thirdPartyURL;
	public String fileLocation;
	public File file;
	public Command initialCommand;
	public int delayedFor;
	public HashMap<String, Object> parameters = new HashMap<String, Object>();
}
