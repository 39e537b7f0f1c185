/*
 * Runs a background thread that drains a queue of Command objects. It sends each one as an HTTP
 * request built from the command plus the current device id, session id and request key, and turns
 * the reply into a Response or a downloaded file. The worker polls about once a second, but only
 * while a broadcast receiver reports a usable network and no retry pause is active. Results,
 * download progress and I/O failures are posted to a MessageHandler, so each command's
 * AbstractCommandManager callback runs on the handler's thread, not on the worker. Server statuses
 * decide whether a command goes to its callback, is resent later through the same handler, or
 * makes the client register the device or create a session. start() must run before use, and
 * destroy() ends the loop, after which the worker drops its handler and client.
 */
package com.solnelio.android.connect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;

import com.solnelio.android.connect.manager.AbstractCommandManager;
import com.solnelio.android.connect.manager.DeviceManager;
import com.solnelio.android.connect.manager.SessionManager;
import com.solnelio.android.connect.security.RequestKey;
import com.solnelio.android.connect.util.Command;
import com.solnelio.android.connect.util.Logger;
import com.solnelio.android.connect.util.Response;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectManager extends Thread {
	static final String ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

	public static final String SUCCESS = "SUCCESS";
	public static final String FAILURE = "FAILURE";
	public static final String DELAY_REQUEST = "DELAY_REQUEST";
	public static final String INVALID_DEVICE = "INVALID_DEVICE";
	public static final String INVALID_TRANSACTION = "INVALID_TRANSACTION";
	public static final String INVALID_SESSION = "INVALID_SESSION";
	public static final String SYSTEM_ERROR = "SYSTEM_ERROR";
	public static final String INVALID_REQUEST = "INVALID_REQUEST";
	public static final String INVALID_BUILD = "INVALID_BUILD";
	public static final String INVALID_LICENSE = "INVALID_LICENSE";
	public static final String INVALID_LANGUAGE = "INVALID_LANGUAGE";
	public static final String INVALID_COMMAND = "INVALID_COMMAND";
	public static final String INVALID_COMMAND_FAMILY = "INVALID_COMMAND_FAMILY";
	public static final String INVALID_ARGUMENT = "INVALID_ARGUMENT";
	public static final String INVALID_MESSAGE = "INVALID_MESSAGE";
	public static final String VALIDATE_DEVICE = "VALIDATE_DEVICE";
	public static final String EMPTY = "";


	/**
	 * Message codes dispatched by handleMessage. MESSAGE_LAST must equal the highest code, because
	 * MessageHandler.stop() removes codes 0 through MESSAGE_LAST and the assert in handleMessage
	 * checks against it.
	 */
	private static final int MESSAGE_DELAY_COMMAND = 0;
	private static final int MESSAGE_DELAY_PROCESS = 1;
	private static final int MESSAGE_HANDLE_CALLBACK = 2;
	private static final int MESSAGE_HANDLE_IOEXCEPTION = 3;
	private static final int MESSAGE_LAST = 3;

	/**
	 * A value of 5 * 60 gives 300 seconds, but start() overwrites it from the client's
	 * DEFAULT_DELAY configuration. Because it is static, the last started instance sets it for all
	 * instances.
	 */
	private static int DEFAULT_DELAY_SECONDS = 5 * 60;
	/**
	 * 60 * 24 * 3600 = 5,184,000 seconds. It caps only response.delayedFor; the 900-second
	 * internal limit below decides whether a DELAY_REQUEST is retried here or handed to the
	 * callback.
	 */
	private static int MAX_DELAY_SECONDS = 60 * 24 * 3600 ;
	private static int MAX_DELAY_SECONDS_INTERNAL = 60 * 15;

	/**
	 * Milliseconds the worker sleeps between queue polls.
	 */
	private static int DELAY_BETWEEN_CONNECTIONS = 1000;


	private String serverURL;
	/**
	 * Fetched lazily from the client when null, and set back to null when the server reports them
	 * invalid, which forces a fresh fetch or a new registration or session request.
	 */
	private volatile String deviceId;
	private volatile String sessionId;
	/**
	 * Obtained once from RequestKey and sent as "key" in every request body.
	 */
	private String requestKey;
	private volatile boolean isRunning;
	private volatile boolean quit;

	private ConnectClient client;
	/**
	 * Created in start() and set to null in cleanup() once the worker loop ends.
	 */
	private volatile MessageHandler  mHandler;

	/**
	 * Commands stay queued until processCommand removes them, so a failed send leaves the same
	 * head command to be retried.
	 */
	private volatile LinkedBlockingQueue<Command> commandQueue = new LinkedBlockingQueue<Command>();

	/**
	 * Keeps processCommand from starting a second request while one is still in progress.
	 */
	private boolean processingCommand = false;

	/**
	 * Written by the connectivity receiver and read by the worker loop and the download loop.
	 * delayQueueProcessing is set after a failed send and cleared by MESSAGE_DELAY_PROCESS or by
	 * the next successful send.
	 */
	private volatile boolean hasConnectivity = false;
	private volatile boolean delayQueueProcessing = false;
	private boolean hasWifi = false;
	private boolean hasMobile = false;
	private boolean isMobileRoaming = false;
	private String encoding = "UTF-8";

	ConnectClient.ResponseListener responseListener;



	/**
	 * Holds the manager only weakly, so pending delayed messages do not keep it reachable. The
	 * no-argument Handler constructor binds it to the Looper of the thread that calls start().
	 */
	private static class MessageHandler extends Handler {
		private final WeakReference<ConnectManager> mgrRef;

		public MessageHandler(ConnectManager mgr) {
			mgrRef = new WeakReference<ConnectManager>(mgr);
		}

		/**
		 * remove all messages we may have sent as cleanup
		 */
		public void stop(){
			// The reference is cleared first, so any message that still arrives is dropped, since
			// get() then returns null.
			mgrRef.clear(); 

			for (int i = 0 ; i <= MESSAGE_LAST ;i++) { 
				removeMessages(i);
			}

		}

		
		@Override
		public void handleMessage(Message msg) {
			// make sure there are no cases where a message of an unknown type is left in the queue
			assert(msg.what <= MESSAGE_LAST);


			ConnectManager mgr = mgrRef.get();
			if (mgr != null) {
				mgr.handleMessage(this, msg);
			}	 
		}

		public void sendMessageDelayedSeconds(Message msg, int seconds) {
			// Converts to milliseconds; for example, 300 seconds becomes a 300,000 ms delay.
			sendMessageDelayed(msg, seconds * 1000);
		}

		public void sendMessageDelayedMinutes(Message msg, int minutes) {
			sendMessageDelayed(msg, minutes * 60 * 1000);
		}

	}

	public ConnectManager(ConnectClient client) {
		this.client = client;
	}

	@Override
	public void start() {
		// Repeated calls do nothing while running. A Java Thread can be started only once, so an
		// instance cannot be started again after destroy().
		if (!isRunning) {
			serverURL = client.getConfigurationValue("URL");
			DEFAULT_DELAY_SECONDS = client.getConfigurationIntValue("DEFAULT_DELAY");
			isRunning = true;
			quit = false;
			this.setPriority(Thread.MIN_PRIORITY);
			// The handler and the first connectivity check are set up before super.start(), so the
			// first loop iteration already sees both.
			mHandler = new MessageHandler(this);
			checkAvailableNetworkConnections();
			IntentFilter intentFilter = new IntentFilter(ACTION);
			intentFilter.addAction("com.solnelio.android.connect.RefreshConnectData");
			// The receiver recomputes connectivity on system connectivity changes and on the
			// RefreshConnectData broadcast.
			client.registerReceiver(mConnectivityCheckReceiver, intentFilter);
			super.start();

		}

	}

	@Override
	public void run() {
		while (!quit) {

			// At most one command is attempted per iteration; a failed send sets
			// delayQueueProcessing, which pauses polling until the delay message clears it.
			if (hasConnectivity && !delayQueueProcessing) {



				processNextCommand(mHandler);

			}


			// An interrupt only ends the sleep early; the loop then rechecks quit.
			try {
				sleep(DELAY_BETWEEN_CONNECTIONS);
			} catch (InterruptedException e) {

			}
		}

		// Runs on the worker thread after destroy() sets quit, which happens within about one poll
		// interval.
		cleanup();
	}

	public void destroy() {

		// The receiver was registered only if start() ran, so it is unregistered only in that
		// case.
		if (isRunning) {
			client.unregisterReceiver(mConnectivityCheckReceiver);

		}

		isRunning = false;
		quit = true;
	}

	private void cleanup() {
		if (mHandler != null) {
			mHandler.stop();
		}

		client = null;
		mHandler = null;
	}

	/**
	 * Runs on the handler's thread, separate from the worker thread that produced the message.
	 */
	protected void handleMessage(MessageHandler h, Message msg) {

		switch (msg.what) {

		case MESSAGE_DELAY_COMMAND:
			if (msg.obj instanceof Command) {
				// Delayed resends re-enter through sendCommand, so the duplicate check applies
				// again when the command is re-queued.
				sendCommand((Command)msg.obj);
			}


			break;

		case MESSAGE_DELAY_PROCESS:
			// Ends the retry pause set by processCommand, letting run() poll the queue again.
			delayQueueProcessing = false;
			break;


		case MESSAGE_HANDLE_CALLBACK:
			if (msg.obj instanceof Response) {

				Response response = (Response)msg.obj;
				Command command = response.initialCommand;
				AbstractCommandManager callback = command.callbackManager;

				// Cleared before the call, so each command's final callback runs at most once; a
				// later response for the same command finds it null and is only logged.
				command.callbackManager = null;

				if (callback != null) {

					if (response.fileLocation != null) {
						// Rebuilds the File from the stored path before handing it to
						// onFileResponse.
						response.file = new File(response.fileLocation);
						callback.onFileResponse(response);
					} else {
						callback.onResponse(response);
					}

				} else {
					Logger.e("MESSAGE_HANDLE_CALLBACK callback manager is missing!!!"
							+ " command: " + response.initialCommand.commandFamily + "." + response.initialCommand.command);
				}

				//Notify the response listener
				if (responseListener != null) {
					// The listener sees every final response after its callback, but never
					// progress messages or I/O failures.
					responseListener.onResponse(response);
				}

			} else if (msg.obj instanceof Command) {

				// Download progress: arg1 is the bytes read so far (-1 when space ran short) and
				// arg2 is the expected length. The callback stays set for later messages.
				Command command = (Command)msg.obj;
				AbstractCommandManager callback = command.callbackManager;
				if (callback != null) {
					callback.onDownloadStatusResponse(command, msg.arg1, msg.arg2);
				}
			}

			break;

		case MESSAGE_HANDLE_IOEXCEPTION:
			if (msg.obj instanceof Command) {

				Command command = (Command)msg.obj;
				AbstractCommandManager callback = command.callbackManager;
				// Cleared here as well, so an I/O failure ends the command's callbacks just as a
				// final response does.
				command.callbackManager = null;

				if (callback != null) {
					callback.onIOExceptionResponse(command);
				}
			}

			break;

		default:
			break;
		}


	}



	/**
	 * Synchronized with queue selection in processNextCommand, so the check and the add happen
	 * together. Duplicates are judged by family and command name only.
	 */
	public synchronized void sendCommand(Command obj) {

		if (obj.allowDuplicateOfCommand || !isCommandInQueue(obj.commandFamily, obj.command)) {
			commandQueue.add(obj);
		}
	}

	protected void processNextCommand(MessageHandler handle) {
		processNextCommand(handle, 0);
	}

	/**
	 * position picks the nth queued command. A command whose prerequisites are missing is skipped
	 * by recursing with position + 1: in a queue [A, B, C] where A lacks a session, B is tried
	 * next. The recursion stops when position reaches the queue size and no command is found.
	 */
	protected void processNextCommand(MessageHandler handle, int position) {

		Command command = null;

		if (hasConnectivity) {

			synchronized (this) {
				if (position == 0) {
					command = commandQueue.peek();
				} else if (position < commandQueue.size()) {

					// Walks the iterator until dex reaches position, leaving that element in
					// command.
					Iterator<Command> iter = commandQueue.iterator();
					int dex = 0;
					while (iter.hasNext()) {
						command = iter.next();

						if (dex == position) {
							break;
						}
						dex++;
					}

				}
			}


			if (command != null) {


				//Check Device Id
				if (deviceId == null) {
					// Asks the client for a stored device id before judging device prerequisites.
					deviceId = client.getDeviceId_2();
				}

				boolean missingPrereq = false;
				
				if (command.requireDevice && (deviceId == null) ) {
					
					if (deviceId == null) {
						
						// Registration is requested only if no register command is already queued,
						// so skipping the same command on every poll does not flood the queue.
						if (!isCommandInQueue("device",
												DeviceManager.ValidCommands.register.toString())) {

						Logger.d("ProcessCommand()  deviceId is null, no queued register device command found -- sending register request");
						
						// request device registration
						client.postMessage(ConnectClient.MESSAGE_COMMAND_DEVICE_REGISTER);
						}

						missingPrereq = true;
					}
				}

				// A needDevice command waits for a device id without asking for registration.
				// Because of the else-if, the session check is skipped in that case.
				if (command.needDevice && (deviceId == null) ) {
					
					missingPrereq = true;
					
				} else if (command.requireSession) {
					if (sessionId == null) {
						sessionId = client.getSessionId();
						if (sessionId == null) {
							if (!isCommandInQueue("session",
									SessionManager.ValidCommands.create.toString())) {
								Logger.d("ProcessCommand()  sessionId is null, no queued create session command found -- sending session create request");
								// request session creation
								client.postMessage(ConnectClient.MESSAGE_COMMAND_SESSION_CREATE);
							}
							missingPrereq = true;
						}
					}	
				}

				
				// The key is fetched once and reused for the life of this manager.
				if (requestKey == null) {
					requestKey = RequestKey.getKey();
				}
				

			
				if (!missingPrereq) {
					
					processCommand(handle, command);
				} else {
					
					processNextCommand(handle, position + 1);
				}
					
					
					
			}
		}
	}

	private boolean hasSufficientSpace(int expectedFileSize) {
		// With a block size of 4096 and 1000 available blocks there are 4,096,000 bytes free, so
		// an expected 5,000,000-byte file fails the check. An unknown length of -1 always passes.
		StatFs stats = new StatFs(client.getCacheDir().getPath());
		long blockSize = stats.getBlockSize();
		long availBlocks = stats.getAvailableBlocks();
		
		boolean result = expectedFileSize < (availBlocks * blockSize);
				
		return result;
	}

	private void processCommand(MessageHandler handle,  Command command) {
		boolean hasIOException = false;
		boolean httpError = false;
		boolean error = false;

		if (!processingCommand) {
			processingCommand = true;
			HttpURLConnection serverConn = null;

			try {

				// Only opens the connection object; no network traffic happens yet. If this
				// throws, serverConn stays null for the receive step.
				serverConn = connectToUrl(command);

				// try to force the system not to send a keep alive
				System.setProperty("http.keepAlive", "false");

				JSONObject message = generateBody(command);

				String encodedMessage = message.toString();
				// Content-Length below uses the byte count, not the string length; "é" is one char
				// but two UTF-8 bytes.
				byte[] data = encodedMessage.getBytes(encoding);

				Logger.d("SwypeConnect", "SEND: Command-" + command.commandFamily + "/" + command.command + " message-" +  encodedMessage );

				serverConn.setAllowUserInteraction(false);
				serverConn.setDoInput(true);
				serverConn.setDoOutput(true);
				serverConn.setUseCaches(false);
				serverConn.setRequestMethod(command.method);

				// The body is written only for commands with hasBody; writing to the output stream
				// is what sends the request.
				if (command.hasBody) {
					serverConn.setRequestProperty("Content-Type", "text/json");
					serverConn.setRequestProperty("Content-Length", Integer.toString(data.length));

					OutputStream outputStream = serverConn.getOutputStream();
					outputStream.write(data);

					outputStream.close();

				}


				serverConn.connect();

				Logger.d("ConnectManager sendingBody()  URL: [" + serverConn.getURL() + "]");
				Logger.d("ConnectManager sendingBody()  Family: [" + command.commandFamily + "] Command: [" + command.command + "]");
				Logger.d("ConnectManager sendingBody() --- " + encodedMessage);

			} catch (JSONException e) {
				// Send failures only mark hasIOException; the receive step still runs and turns
				// that flag into error.
				Logger.d("ConnectManager.processCommand() - send - JSONException " + e.getMessage());
				statusMessage("JSON Exception: " + e.toString());
				hasIOException = true;
			} catch (ProtocolException e) {
				Logger.d("ConnectManager.processCommand() - send - ProtocolException " + e.getMessage());
				statusMessage("Protocol Exception: " + e.toString());
				hasIOException = true;
			} catch (IOException e) {

				Logger.d("ConnectManager.processCommand() - send - IOException " + e.getMessage());
				statusMessage("IO Exception: " + e.toString());
				hasIOException = true;

			}


			//Do Recieve

			try {
				// getResponseCode waits for the server's reply. If connectToUrl threw, serverConn
				// is null and the NullPointerException path marks error.
				Logger.d("serverConn.getResponseCode(" + serverConn.getResponseCode() + ")");
				// 406 and 403 set httpError, which later removes the command and reports it
				// instead of retrying.
				if ((serverConn.getResponseCode() == 406) || (serverConn.getResponseCode() == 403)) {
					// handled bad versions
					// handle forbidden...
					httpError = true;
				}

				if (serverConn.getResponseCode() != 200 || hasIOException) {
					// header must be 200 and the request must have been sent

					error = true;
				}
			} catch (IOException e) {

				Logger.e("IOException trying to get response code" + e.getMessage());
				error = true;
			} catch (NullPointerException e) {
				Logger.e("IOException trying to get response code" + e.getMessage());
				error = true;
			}
			
			if (!error) {
				File destinationFile = null;

				try {

					// getContentLength returns -1 when the server sends no length.
					int totalLength = serverConn.getContentLength();




					// The JSON branch needs a positive length and a content type containing
					// "json"; the body is parsed from its first line only.
					if (totalLength > 0 && serverConn.getContentType().contains("json") ) {

						InputStream is = null;
						BufferedReader br = null;
						String inputLine;
						String result = "";

						is = serverConn.getInputStream();	
						br = new BufferedReader(new InputStreamReader(is, encoding), 1024);

						inputLine = br.readLine();	
						is.close();
						br.close();


						result = result + inputLine;

						Logger.d("SwypeConnect", "BACK: " + result);



						processResult(handle, command, new JSONObject(result));


					} else if ((totalLength > 0 || totalLength == -1) && hasSufficientSpace(totalLength) ) {

						// File branch, for a non-JSON reply of positive length, or any reply of
						// unknown length, when the cache directory has room.
						boolean trackProgress = command.notifyDownloadStatus;
						int totalRead = 0;
						boolean eof = false;
						int intermediateTotal = 0;
						// A 50,000-byte download reports progress every 500 bytes. For a length
						// under 100, or -1, the counter is 0 and every byte triggers a report.
						int checkPointCounter = totalLength / 100;

						Logger.d("Downloading file now. total size is: [" + totalLength +"]");


						BufferedInputStream in = new BufferedInputStream(serverConn.getInputStream());

						destinationFile = File.createTempFile("temp", ".download", client.getCacheDir()) ;

						BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(destinationFile));
						try {

			

						int data;

						while (!eof) {

							// Reads one byte at a time through the buffered stream, counting bytes
							// both in total and since the last progress report.
							data = in.read();
							if (data == -1) {
								eof = true;
							} else {
								out.write(data);
								totalRead++;
								intermediateTotal++;
							}

							// Progress is also reported at end of file, so the last message
							// carries the final byte count.
							if (trackProgress && 
									(intermediateTotal >= checkPointCounter || eof == true)) {

								processDownloadStatusResult(command, totalRead, totalLength);
								intermediateTotal = 0;

							}

							// If the receiver reports connectivity gone, the download is aborted;
							// the IOException marks both error and httpError.
							if (!isOnline()) {
								throw new IOException("Connection lost");
							}
						}

						} finally {
							// The output file is closed even when the loop throws; the input
							// stream is closed only on the normal path.
							out.close();
						}
						in.close();
					
						processFileResult(handle, command, destinationFile);

					} else {

						// Error for a zero or negative length other than -1. Otherwise this branch
						// is reached when space ran short, and a -1 progress message tells the
						// callback.
						if ((totalLength <= 0 && totalLength != -1) || hasSufficientSpace(totalLength)) {
							error = true;
						} else if (command.notifyDownloadStatus) {
							processDownloadStatusResult(command, -1, totalLength);
						}


					}


				} catch (JSONException e) {
					Logger.d("ConnectManager.processCommand() - recieve - JSONException " + e.getMessage());
					statusMessage("JSON Exception: " + e.toString());
					error = true;
				}  catch (IOException e) {
					Logger.d("ConnectManager.processCommand() - recieve - IOException " + e.getMessage());
					statusMessage("IO Exception: " + e.toString());
					error = true;
					// A receive-side IOException also sets httpError, so the command is dropped
					// and reported unless handleIOException is set.
					httpError = true;
				}  catch (Exception e) {
					Logger.d("ConnectManager.processCommand() - recieve - Exception " + e.getMessage());
					statusMessage("Exception: " + e.toString());
					error = true;
				}

				if (error) {
					// Removes a partial download when the receive step failed.
					if (destinationFile != null) {
						destinationFile.delete();
					}

				}
			}

			if (serverConn != null) {

				serverConn.disconnect();

			}

			// Three outcomes follow: success removes the command; an HTTP error without
			// handleIOException removes and reports it; anything else keeps it queued and pauses
			// polling for DEFAULT_DELAY_SECONDS.
			processingCommand = false;
			if (!error) {

				//Success 

				delayQueueProcessing = false;
				// Removal happens after processResult, which may already have scheduled a delayed
				// resend that re-queues the command later.
				synchronized (this) {
					commandQueue.remove(command);
                                  
				}
			} else if (httpError && !command.handleIOException) {

				// If there was an httpError, then remove this command from queue
				// and report it. Do not retry.
				synchronized (this) {
					// Removed before the failure is reported, so the command is not retried by the
					// polling loop.
					commandQueue.remove(command);
				}
				processIOException(command);



			} else {

				// Otherwise keep retrying every DEFAULT delay.

				Logger.d("Connection Error with Connect Servers, retrying in: " + DEFAULT_DELAY_SECONDS + " seconds");
				// The command stays at its queue position, and run() skips polling until
				// MESSAGE_DELAY_PROCESS arrives.
				delayQueueProcessing = true;
				handle.sendMessageDelayedSeconds(handle.obtainMessage(MESSAGE_DELAY_PROCESS), DEFAULT_DELAY_SECONDS);



			}

		}
	}



	private JSONObject generateBody (Command command) throws JSONException {

		JSONObject jsonObject = new JSONObject();

		// deviceId and sessionId are added only when the command requires them, and may be null at
		// this point.
		if (command.requireDevice)  {
			jsonObject.put("deviceId", deviceId);
		}

		if (command.requireSession)  {
			jsonObject.put("sessionId", sessionId);
		}


		// Parameters are added after these fixed fields, so a parameter with the same name
		// replaces the fixed value.
		jsonObject.put("key", requestKey);

		if (command.transactionId != null) {
			jsonObject.put("transactionId", command.transactionId);
		}

		String debugResponse = client.getDebugResponse();
		if ((debugResponse != null) && (debugResponse.length() > 0)) {
			Logger.d("adding debug response request: " + debugResponse);
			// The debug entry is written into command.parameters, so it stays on the command for
			// any later resend.
			command.parameters.put("debug", debugResponse);
		}

		for (String key : command.parameters.keySet()) {
			Object value = command.parameters.get(key);
			if (value instanceof String) {
				// Strings are copied as is; Long, Integer and Boolean become strings, so 42 is
				// sent as "42" and true as "true".
				jsonObject.put(key, value);
			} else if (value instanceof Long || value instanceof Integer || value instanceof Boolean) {
				jsonObject.put(key, String.valueOf(value));
			} else if (value instanceof HashMap) {

				// A HashMap is copied into a nested JSON object, with each entry read as a String.
				JSONObject map = new JSONObject();
				for ( String keyIntern : ((HashMap<String, String>) value).keySet()) {
					String valueIntern = ((HashMap<String, String>) value).get(keyIntern);
					map.put(keyIntern, valueIntern);
				}

				jsonObject.put(key, map);
			} else if (value instanceof JSONObject) {
				jsonObject.put(key, value);
			} else if (value instanceof JSONArray) {
				jsonObject.put(key, value);
			} else {
				// Values of any other type are logged and left out of the body.
				Logger.d("Error: unusable key type key=" + key + " value=" + value);
			}
		}

		return jsonObject;
	}

	/**
	 * Builds a SUCCESS response that carries the downloaded file's path. handleMessage turns it
	 * back into a File and calls onFileResponse.
	 */
	private void processFileResult(MessageHandler handle, Command command, File file) {
		Response response = new Response();
		response.command = command.command;
		response.commandFamily = command.commandFamily;
		response.deviceId = command.deviceId;
		response.transactionId = command.transactionId;
		response.status = SUCCESS;
		response.initialCommand = command;
		response.fileLocation = file.getAbsolutePath();
		response.file = file;

		Message msg = handle.obtainMessage(MESSAGE_HANDLE_CALLBACK);
		msg.obj = response;

		handle.sendMessage(msg);

		statusMessage("Downloaded File: \n" + file.getAbsolutePath() + "\nSize: " + file.length());
	}

	/**
	 * Uses mHandler, not a passed-in handler; each call posts one progress message per checkpoint.
	 */
	private void processDownloadStatusResult(Command command, int totalRead, int expectedFileSize) {

		Message msg = mHandler.obtainMessage(MESSAGE_HANDLE_CALLBACK);
		msg.obj = command;
		msg.arg1 = totalRead;
		msg.arg2 = expectedFileSize;

		mHandler.sendMessage(msg);

	}

	/**
	 * Moves the known fields from the reply into a Response and removes them from json, so only
	 * the command-specific keys end up in response.parameters. It then chooses, by status, between
	 * a callback, a delayed resend or a client request.
	 */
	private void processResult(MessageHandler handle, Command command,
			JSONObject json) {

		String status = null;
		Response response = new Response();
		Boolean errorCallback =  false;
		boolean resendScheduled = false;


		try {

			if (json.has("status")) {
				status = (String) json.get("status");
				json.remove("status");

			}

			response.status = status;
			response.command = command.command;
			response.commandFamily = command.commandFamily;

			if (json.has("deviceId")) {
				response.deviceId = json.getString("deviceId");
				json.remove("deviceId");
			}

			if (json.has("sessionId")) {
				response.sessionId = json.getString("sessionId");
				json.remove("sessionId");
			}

			if (json.has("transactionId")) {
				response.transactionId = json.getString("transactionId");
				json.remove("transactionId");
			}

			if (json.has("url")) {
				response.thirdPartyURL = json.getString("url");
				json.remove("url");
			}

			if (json.has("key")) {
				json.remove("key");
			}

			// A device-family command receives INVALID_DEVICE through its callback. Any other
			// command clears deviceId and asks the client to re-register unless automation is
			// suppressed; that command then falls to the retry branch below.
			if (INVALID_DEVICE.equals(status)) {

				if (command.commandFamily.equals("device")) {

					//The client needs to process this now so dont request another one

					errorCallback = true;
				} else {


					//set device id to null so we can register
					deviceId = null;

					//The command isnt the device manager so we can request a new device id

					// notify that the device id is invalid
					client.postMessage(ConnectClient.MESSAGE_DEVICE_INVALID);
					
					if(!client.isAutomationSuppressed())
						client.postMessage(ConnectClient.MESSAGE_COMMAND_DEVICE_REGISTER);
				}
			}

			else if (INVALID_SESSION.equals(status)) {

				// notify that the session id is invalid, then request a new session
				sessionId = null;
				// Clearing sessionId makes processNextCommand fetch a session again. The command
				// itself falls to the retry branch.
				client.postMessage(ConnectClient.MESSAGE_SESSION_INVALID);
				client.postMessage(ConnectClient.MESSAGE_COMMAND_SESSION_CREATE);

			} else if (INVALID_TRANSACTION.equals(status)) {

				//Set the transaction id to null so it doesnt try to get processed again

				response.transactionId = null;
				// The transaction id is removed from the response before it goes to the callback.
				errorCallback = true;
			}

			else if (SYSTEM_ERROR.equals(status)
					|| INVALID_REQUEST.equals(status)
					|| INVALID_COMMAND.equals(status)
					|| INVALID_COMMAND_FAMILY.equals(status)) {


				// These statuses resend after DEFAULT_DELAY_SECONDS, and because resendScheduled
				// is set they do not use up retryCount.
				Message msg = handle.obtainMessage(MESSAGE_DELAY_COMMAND);
				msg.obj = command;

				handle.sendMessageDelayedSeconds(msg, DEFAULT_DELAY_SECONDS);
				resendScheduled = true;

			} else if (DELAY_REQUEST.equals(status)) {

				// delayFor is in seconds. For example, 600 is under 900, so the command is resent
				// after 600 seconds; 1200 goes to the callback instead.
				if (json.has("delayFor")) {
					response.delayedFor = json.getInt("delayFor");
				} else {
					response.delayedFor = DEFAULT_DELAY_SECONDS;
				}

				// Taken before the cap, so the resend delay uses the server's uncapped value.
				command.delayedFor = response.delayedFor;


				if (response.delayedFor > MAX_DELAY_SECONDS) {
					response.delayedFor = MAX_DELAY_SECONDS;
				}

				if (response.delayedFor < MAX_DELAY_SECONDS_INTERNAL) {
					Message msg = handle.obtainMessage(MESSAGE_DELAY_COMMAND);
					msg.obj = command;

					handle.sendMessageDelayedSeconds(msg, command.delayedFor);
					resendScheduled = true;

				} else {

					errorCallback = true;
				}

			} else if (VALIDATE_DEVICE.equals(status)) {

				// Hands the response to the client's own handler as a device-validate command; no
				// callback runs for this command here.
				Handler cmdHandler = client.getHandler();
				// device validation requested
				Message msg = cmdHandler.obtainMessage(ConnectClient.MESSAGE_COMMAND_DEVICE_VALIDATE);
				
				if (json.has("propertiesToValidate")) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("propertiesToValidate", json.getString("propertiesToValidate"));
					response.parameters = map;
				}

				msg.obj = response;
				cmdHandler.sendMessage(msg);

				
			} else if (SUCCESS.equals(status)
					|| FAILURE.equals(status)
					|| INVALID_ARGUMENT.equals(status)
					|| INVALID_BUILD.equals(status)
					|| INVALID_LICENSE.equals(status)
					|| INVALID_LANGUAGE.equals(status)
					|| INVALID_MESSAGE.equals(status)
					|| EMPTY.equals(status)) {
				// errorCallback only means "deliver to the callback"; it is set for SUCCESS as
				// well as for the failure statuses listed here.
				errorCallback = true;
			} else {

				Logger.e("ConnectManager.ProcessResult() UNKNOWN COMMAND: " + status);


			}


			// Whatever keys remain after the removals above become the response parameters.
			HashMap<String, Object> map = new HashMap<String, Object>();
			Iterator<String> i = json.keys();
			while(i.hasNext()) {
				String key = i.next();
				map.put(key, json.get(key));
			}



			response.parameters = map;


		} catch (JSONException e) {
			Logger.d("ConnectManager.processResult() - JSONException " + e.getMessage());
			statusMessage("JSON exception: " + e.toString());
		} catch (Exception e) {
			Logger.d("ConnectManager.processResult() - Exception " + e.getMessage());
			statusMessage("Exception: " + e.toString());
		}
		// status is null when the reply had no status field.
		statusMessage(status);

		if (errorCallback) {
			response.initialCommand = command;
			Message msg = handle.obtainMessage(MESSAGE_HANDLE_CALLBACK);
			msg.obj = response;
			handle.sendMessage(msg);
		} else {

			// This is a post-decrement, so a resend happens while the count was 0 or more before
			// decrementing. A count of 2 allows three resends, and a negative count allows none.
			// Every status that leaves errorCallback false without scheduling its own resend
			// lands here, including unknown and missing statuses.
			if (!resendScheduled && command.retryCount-- >= 0) {
				Message msg = handle.obtainMessage(MESSAGE_DELAY_COMMAND);

				msg.obj = command;

				handle.sendMessageDelayedSeconds(msg, DEFAULT_DELAY_SECONDS);
			}

		}
	}

	/**
	 * Posts the failed command so handleMessage calls onIOExceptionResponse on the handler's
	 * thread.
	 */
	private void processIOException(Command command) {

		Message msg = mHandler.obtainMessage(MESSAGE_HANDLE_IOEXCEPTION);
		msg.obj = command;

		mHandler.sendMessage(msg);


	}


	/**
	 * Builds the request URL and opens an HttpURLConnection without connecting it.
	 */
	private HttpURLConnection connectToUrl (Command command) throws IOException {

		HttpURLConnection serverConn;

		String url = null;

		// A thirdPartyURL is used only when it is longer than 5 characters; otherwise the server
		// path is built.
		if (command.thirdPartyURL != null && command.thirdPartyURL.length() > 5) {
			url = command.thirdPartyURL;
		} else {
			// Family, version and command are appended directly to serverURL, giving for example
			// <serverURL>device/1/register; no separator is added after serverURL.
			url = new StringBuilder(serverURL)
			.append(command.commandFamily)
			.append("/")
			.append(command.version)
			.append("/")
			.append(command.command)
			.toString();
		}

		URL urlRequest = new URL(url);


		// Both branches return the object that openConnection created, typed as HttpURLConnection.
		if (urlRequest.getProtocol().equals("https")) {
			serverConn = (HttpsURLConnection)urlRequest.openConnection();
		} else {

			serverConn = (HttpURLConnection)urlRequest.openConnection();

		}

		return serverConn;

	}
	
	/**
	 * Resets every network flag, then tests Wi-Fi first and falls back to mobile or WiMAX.
	 */
	private void checkAvailableNetworkConnections() {

		boolean wifiUp = false;
		boolean mobileUp = false;

		hasConnectivity = false;
		hasWifi = false;
		hasMobile = false;
		isMobileRoaming = false;


		ConnectivityManager cm = (ConnectivityManager)client.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (isUp(networkInfo)) {
			wifiUp = true;
			hasWifi = true;
		} else {
			networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (isUp(networkInfo) || isUp(cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX))) {
				mobileUp = true;
				hasMobile = true;
				// Roaming is read from the mobile NetworkInfo, even when only WiMAX is up.
				if (isRoaming(networkInfo)) {
					isMobileRoaming = true;
				}

			}
		}

		if (wifiUp) {
			hasConnectivity = true;
		} else if (mobileUp && client.isDataConnectionPermitted()) {
			// Mobile or WiMAX counts as connectivity only if the client permits data connections;
			// Wi-Fi always counts.
			hasConnectivity = true;
		}

	}

	/**
	 * Read by the download loop to abort a transfer when the receiver reports the network gone.
	 */
	public boolean isOnline() {
		return hasConnectivity;
	}

	private boolean isUp(NetworkInfo info) {

		return (info != null && info.getState() == NetworkInfo.State.CONNECTED);
	}

	private boolean isRoaming(NetworkInfo info) {


		return (info != null && info.isRoaming());
	}

	private final BroadcastReceiver mConnectivityCheckReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
			boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
			NetworkInfo currentNetworkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			NetworkInfo otherNetworkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);

			Logger.i("mConnectivityCheckReceiver.onReceive(), Reason :" + reason + ", FailOver :" + isFailover
					+ ", Current Network Info : " + currentNetworkInfo + ", OtherNetwork Info :" + otherNetworkInfo);

			// Each broadcast recomputes the flags from the system's current state; the intent
			// extras are only logged.
			checkAvailableNetworkConnections();
		}
	};

	public void registerResponseListener(
			ConnectClient.ResponseListener responseListener) {
		this.responseListener = responseListener;
	}


	/**
	 * client is null after cleanup(), so late status messages are dropped.
	 */
	private void statusMessage(String message) {

		if (client != null)  {
			client.sendStatus(message);
		}
	}

    /**
     * Matches on family and command name only; parameters are ignored.
     */
    private boolean isCommandInQueue(String commandFamily, String command) {
    	boolean commandInQueue = false;

    	//check the command queue for the same command family and command
    	for (Command cmd:commandQueue) {
    		if ((cmd.commandFamily.equals(commandFamily)) && (cmd.command.equals(command))) {
    			commandInQueue = true;
    			break;
    		}
    	}
    	return commandInQueue;
    }


}
