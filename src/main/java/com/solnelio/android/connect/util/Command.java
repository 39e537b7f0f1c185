package com.solnelio.android.connect.util;

import com.solnelio.android.connect.manager.AbstractCommandManager;

import java.util.HashMap;

/**
 * One request to the Connect server, queued by ConnectManager and sent to
 * serverURL + commandFamily + "/" + version + "/" + command (or to thirdPartyURL).
 * The defaults are those of an ordinary command: a POST with a JSON body that carries the device
 * and session ids, kept in the queue and retried after network errors.
 */
public class Command {
	public static final String GET = "GET";

	public String commandFamily;
	public String command;
	public int version;
	public String transactionId;
	public String deviceId;
	public String thirdPartyURL;
	public String method = "POST";
	public HashMap<String, Object> parameters = new HashMap<String, Object>();
	public AbstractCommandManager callbackManager;

	/** Seconds of the last DELAY_REQUEST for this command. */
	public int delayedFor;
	/** Resends left after a reply that no manager handles. */
	public int retryCount = AbstractCommandManager.maxRetriesBeforeFailure;

	public boolean allowDuplicateOfCommand = true;
	/** Wait for a device id, and ask for a registration while none is known. */
	public boolean requireDevice = true;
	/** Wait for a session id, and ask for a session while none is open. */
	public boolean requireSession = true;
	/** Wait for a device id without asking for a registration. */
	public boolean needDevice = false;
	public boolean hasBody = true;
	/** True: ConnectManager keeps the command queued after an HTTP error; false: the manager is told. */
	public boolean handleIOException = true;
	public boolean notifyDownloadStatus = false;
}
