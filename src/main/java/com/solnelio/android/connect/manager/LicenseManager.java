/*
 * Runs the license exchange with the server as three commands in order: request, then fetch of the
 * license file, then ack carrying the file's checksum. Server replies come in through onResponse
 * and onFileResponse, which route them by command name to the process methods; these post client
 * messages and either send the next command or start over through requestLicense. Expiration and
 * check threshold are held in milliseconds, persisted in the client's private preferences, and
 * drive setAlarmForLicense, which either requests at once or schedules an alarm at expiration
 * minus threshold. isGettingLicense keeps a second request from starting while one is under way.
 */
package com.solnelio.android.connect.manager;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.solnelio.android.connect.ConnectClient;
import com.solnelio.android.connect.util.Command;
import com.solnelio.android.connect.util.EncryptUtils;
import com.solnelio.android.connect.util.Logger;
import com.solnelio.android.connect.util.Response;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class LicenseManager extends AbstractCommandManager {
	public static final String COMMAND_FAMILY = "license";
	
	/**
	 * Results of isLicenseValid, derived only from the persisted expiration.
	 */
	public static final int LICENSE_STATE_UNKNOWN = 0;
	public static final int LICENSE_STATE_VALID = 1;
	public static final int LICENSE_STATE_INVALID = 2;
	public static final String LICENSE_STATUS_DISABLED = "LOCKED";
	
	protected final int FETCH_DELAY = 5;
	protected final int RETRY_DELAY = 15; // Minutes
	
	/**
	 * Alarm intent names: setAlarmForLicense schedules REQUEST_LICENSE and the rate limit in
	 * requestLicense schedules LICENSE_RETRY; alarmNotification treats both the same way.
	 */
	public static String REQUEST_LICENSE = "REQUEST_LICENSE";
	public static String LICENSE_RETRY = "LICENSE_RETRY";
	public static String LICENSE_FETCH = "LICENSE_FETCH";
	
	/**
	 * Time the last fetch reply arrived; -1 means none recorded, which lets requestLicense skip
	 * its 15-minute limit.
	 */
	protected long lastFetch;
	/**
	 * Long.MIN_VALUE marks expiration and threshold as unknown; while either is unknown no license
	 * alarm is set.
	 */
	private long licenseExpiration;
	private long licenseCheckThreshold;
	private File licenseFile;
	/**
	 * Checksum of the received license file, sent as the "checksum" parameter of the ack command.
	 */
	private String licenseFileChecksum;
	private String licenseStatus;
	/**
	 * True from the moment a request is sent until an ack reply arrives or a step fails and clears
	 * it; requestLicense returns at once while it is set.
	 */
	private boolean isGettingLicense;
	
	/**
	 * Each constant carries its wire name and the reply statuses that isExpectedResponse accepts;
	 * fetch accepts none.
	 */
	public enum ValidCommands {
		request("request", new String[]{"SUCCESS"}),
		fetch("fetch", new String[]{}),
		ack("ack", new String[]{"SUCCESS", "FAILURE"});	

		private String name;
		private List<String> expectedResponses;
		
		private ValidCommands(String name) {
			this.name = name;
		}

		public final String toString() {
			return name;
		}
		        
        private ValidCommands(String name, String[] expectedResponse) {
			this.name = name;
			this.expectedResponses = Arrays.asList(expectedResponse);
		}
		public final boolean isExpectedResponse(String responseName) {
			return expectedResponses.contains(responseName);
		}
	};
	

	/**
	 * Starts with every value unknown, so start() decides from persisted preferences.
	 */
	public LicenseManager(ConnectClient client) {
		super(client);
		lastFetch = -1;
		licenseExpiration = Long.MIN_VALUE;
		licenseCheckThreshold = Long.MIN_VALUE;
		isGettingLicense = false;
		
		version = 1;
		commandFamily = COMMAND_FAMILY;
		alarmUniqueId = 43243413;
	}

	/**
	 * When either persisted value is unknown, only the two host messages are sent and no alarm is
	 * set; otherwise setAlarmForLicense may send a request at once.
	 */
	public void start() {
		this.managerStartState = managerState.STARTING;
		isGettingLicense = false;
		loadPreferences();
		
		if(licenseExpiration == Long.MIN_VALUE || licenseCheckThreshold == Long.MIN_VALUE) {
			client.sendMessageToHost(76); 
			client.sendMessageToHost(75);
		} else {
			setAlarmForLicense();
		}
		this.managerStartState = managerState.STARTED;
		client.managerStartComplete(LicenseManager.class.toString());
	}
	
	/**
	 * Resets the values in memory only; preferences keep the old ones until the next save.
	 */
	public void destroy() {
		if (licenseFile != null)
			licenseFile.delete();
		licenseExpiration = Long.MIN_VALUE;
		licenseCheckThreshold = Long.MIN_VALUE;		
	}
	
	/**
	 * Replies with DELAY_REQUEST status are not dispatched, but preferences are still saved for
	 * every reply.
	 */
	@Override 
	public void onResponse(Response response) {
		transactionId = response.transactionId;
		if(!response.status.equals("DELAY_REQUEST")) {
			if(ValidCommands.request.toString().equals(response.command)) {
				processRequestLicenseResponse(response);
			} else if(ValidCommands.ack.toString().equals(response.command)) {
				processRequestLicenseAckResponse(response);
			} else if(ValidCommands.fetch.toString().equals(response.command)) {
				lastFetch = getCurrentTime();
				processLicenseFileFetchResponse(response);
			}
		}
		savePreferences();
	}
	
	/**
	 * The license file itself arrives here, separate from the fetch status reply; nothing is
	 * saved.
	 */
	@Override
	public void onFileResponse(Response response) {
		if(ValidCommands.fetch.toString().equals(response.command)) {
			lastFetch = getCurrentTime();
			processLicenseFileResponse(response);
		}
	}
	
	/**
	 * Clearing lastFetch first makes requestLicense bypass its rate limit, so an alarm always
	 * leads to a new request unless one is under way.
	 */
	@Override
	public void alarmNotification(String intentName, Bundle intentExtras) {
		if(intentName.equals(REQUEST_LICENSE) || intentName.equals(LICENSE_RETRY)){
			lastFetch = -1;
			requestLicense(false);
		}
	}
	
	/**
	 * force only clears lastFetch, so it still yields to a request already under way.
	 */
	public synchronized void requestLicense(boolean force){
		if(isGettingLicense) {
			Logger.d("We are in the process of getting a new license.  Let's not interfere.");
			return;
		}
		
		if(force)
			lastFetch = -1;

		// Any old license file is deleted before the rate limit is checked, even when no new
		// request follows.
		if (licenseFile != null)
			licenseFile.delete();
		
		// Limit license check attempts to every 15 minutes
		if(!client.isAutomationSuppressed() && lastFetch != -1 && (getCurrentTime() < convertMinutesToTimeStamp(RETRY_DELAY, lastFetch))) {
			// For example, a fetch reply recorded five minutes ago schedules a retry alarm 15
			// minutes out instead of a new request.
			setAlarmInMinutes(RETRY_DELAY, generateIntent(LicenseManager.class, LICENSE_RETRY), true);
		} else {
			isGettingLicense = true;
			lastFetch = -1;
			licenseFileChecksum = "";
			
			// Resetting expiration here means the request command built next always carries
			// Long.MIN_VALUE as licenseExpiration.
			licenseExpiration = Long.MIN_VALUE;
			licenseCheckThreshold = Long.MIN_VALUE;
			licenseFile = null;
			
			Command cmd = createCommand(ValidCommands.request);
			sendCommand(cmd);
			client.postMessage(16);
		}
	}
	
	/**
	 * A rejected reply clears isGettingLicense so a later requestLicense can run; on SUCCESS the
	 * reply's transactionId is kept because fetch and ack both need it.
	 */
	private void processRequestLicenseResponse(Response response){
		if(preProcessResponse(ValidCommands.request, response.status, 41)) {
			isGettingLicense = false;
			return;
		}
		
		if(response.status.equals("SUCCESS")) {
			client.postMessage(17);

			transactionId = response.transactionId;
			if(!client.isAutomationSuppressed()) {
				fetchLicense();
			}
			
			licenseCheckThreshold = Long.MIN_VALUE;
			licenseExpiration = Long.MIN_VALUE;
		}
	}
	
	/**
	 * Without a transactionId the sequence starts over; isGettingLicense is cleared first, because
	 * requestLicense would otherwise return without doing anything.
	 */
	public void fetchLicense() {
		if(transactionId == null) {
			Logger.e("SwypeConnect", "fetchLicense() Missing transactionId!!!");
			lastFetch = -1;
			isGettingLicense = false;
			requestLicense(false);
		} else {
			Command cmd = createCommand(ValidCommands.fetch);
			sendCommand(cmd);
			client.postMessage(18);
		}
	}
	
	/**
	 * Only the status is checked here; the file arrives separately through onFileResponse.
	 */
	private void processLicenseFileFetchResponse(Response response){
		preProcessResponse(ValidCommands.fetch, response.status, 41);
	}
	
	/**
	 * The checksum is computed from the file's bytes on disk and kept for ackLicenseFile; the ack
	 * itself is not sent from here.
	 */
	private void processLicenseFileResponse(Response response){
		licenseFile = response.file;
		licenseFileChecksum = EncryptUtils.md5(EncryptUtils.getBytesOfFile(licenseFile.getAbsolutePath()));
		
		client.postMessage(19);
		client.sendMessageToHost(77, 
						response.file.getAbsolutePath());
	}
	
	/**
	 * Like fetchLicense, a missing identifier restarts the sequence instead of sending an ack.
	 */
	public void ackLicenseFile() {
		if(transactionId == null || licenseFileChecksum == null) {
			Logger.e("SwypeConnect", "ackLicenseFile() Missing transactionId or licenseFileChecksum!!!");
			isGettingLicense = false;
			requestLicense(false);
		} else {
			Command cmd = createCommand(ValidCommands.ack);
			sendCommand(cmd);
			client.postMessage(20);
		}
	}
	
	/**
	 * The flag is cleared before anything else, so the FAILURE branch below can start a new
	 * request.
	 */
	protected void processRequestLicenseAckResponse(Response response){
		isGettingLicense = false;
		
		if(preProcessResponse(ValidCommands.ack, response.status, 41)) return;
		
		// On SUCCESS the alarm is rescheduled from whatever expiration and threshold are held at
		// this point.
		if(response.status.equals("SUCCESS")) {
			setAlarmForLicense();
			client.postMessage(21);
			client.sendMessageToHost(78);
			
			client.sendMessageToHost(76); 
			client.sendMessageToHost(75); 
		} else {
			// Any other status deletes the file, but only FAILURE starts a new request.
			if (licenseFile != null) { // no need to keep this around
				licenseFile.delete();
			}
			if(response.status.equals("FAILURE")) {
				lastFetch = -1;
				requestLicense(false);
			}
		}
	}
	
	/**
	 * Keys match savePreferences; absent values fall back to the unknown markers.
	 */
	private void loadPreferences() {
		SharedPreferences prefs = client.getPrivatePreferences();
		transactionId = prefs.getString("LICENSE_TRANSID", null);
		
		licenseExpiration = prefs.getLong("LICENSE_LICENSE_EXPIRATION", Long.MIN_VALUE);
		licenseCheckThreshold = prefs.getLong("LICENSE_CHECK_THRESHOLD", Long.MIN_VALUE);
		licenseStatus = prefs.getString("LICENSE_STATUS", null);
	}
	
	private void savePreferences() {
		SharedPreferences prefs = client.getPrivatePreferences();
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("LICENSE_TRANSID", transactionId);
		editor.putLong("LICENSE_CHECK_THRESHOLD", licenseCheckThreshold);
		editor.putLong("LICENSE_LICENSE_EXPIRATION", licenseExpiration);
		editor.putString("LICENSE_STATUS", licenseStatus);
		editor.commit();
	}

	/**
	 * Static so callers can check validity from preferences without a manager; for example, an
	 * expiration one hour ahead of the current time gives LICENSE_STATE_VALID, and one an hour
	 * behind gives LICENSE_STATE_INVALID.
	 */
	public static int isLicenseValid(SharedPreferences prefs) {
		long licenseExpiration = prefs.getLong("LICENSE_LICENSE_EXPIRATION", Long.MIN_VALUE);
		Log.d("SwypeConnect", "isLicenseValid exp=" + licenseExpiration);
		
		if(licenseExpiration == Long.MIN_VALUE) {
			return LICENSE_STATE_UNKNOWN;
		} else if(licenseExpiration > getCurrentTime()) {
			return LICENSE_STATE_VALID;
		} else {
			return LICENSE_STATE_INVALID;
		}
	}
	
	/**
	 * Every command refuses duplicates; fetch and ack also carry the transactionId from the
	 * request reply.
	 */
	private Command createCommand(ValidCommands cmd) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		Command retVal = null;
		
		switch(cmd) {
			case request:
				params.put("licenseExpiration", licenseExpiration);
				retVal = createCommand(ValidCommands.request.toString(), params);
				retVal.allowDuplicateOfCommand = false;
				break;

			case fetch:
				retVal = createCommand(ValidCommands.fetch.toString(), params);
				retVal.allowDuplicateOfCommand = false;
				retVal.transactionId = transactionId;
				break;
				
			case ack:
				params.put("checksum", licenseFileChecksum);
				retVal = createCommand(ValidCommands.ack.toString(), params);
				retVal.allowDuplicateOfCommand = false;
				retVal.transactionId = transactionId;
				break;
				
			default:
				retVal = createCommand(ValidCommands.request);
				break;
		}

		return retVal;
	}
	
	/**
	 * A zero value forces a renewal; with both values known the result is true once now passes
	 * expiration minus threshold. For example, expiration 1,000,000 ms and threshold 100,000 ms
	 * give true after 900,000 ms; an unknown value gives false.
	 */
	private boolean isLicenseExpirationThresholdReached() {
		boolean result = false;
		
		if(licenseExpiration == 0 || licenseCheckThreshold == 0) {
			result = true;
		} else if((licenseExpiration != Long.MIN_VALUE) && licenseCheckThreshold != Long.MIN_VALUE){
			if(getCurrentTime() > (licenseExpiration -licenseCheckThreshold)) {
				result = true;
			}
		}
				
		return result;
	}
	
	/**
	 * Takes seconds as text and stores milliseconds; text that cannot be parsed makes the value
	 * unknown, so the following setAlarmForLicense returns without scheduling anything.
	 */
	public void setLicenseExpiration(String licenseExpiration) {
		try{
			this.licenseExpiration = convertSecondsToMillis(Long.valueOf(licenseExpiration));
		} catch(NumberFormatException e){
			this.licenseExpiration = Long.MIN_VALUE;
		}
		savePreferences();
		setAlarmForLicense();
	}
	
	public void setLicenseCheckThreshold(String licenseCheckThreshold) {
		try{
			this.licenseCheckThreshold = convertSecondsToMillis(Long.valueOf(licenseCheckThreshold));
		} catch(NumberFormatException e){
			this.licenseCheckThreshold = Long.MIN_VALUE;
		}
		savePreferences();
		setAlarmForLicense();
	}
	
	/**
	 * Only stored and persisted; nothing in this class reads it back except the preference load.
	 */
	public void setLicenseStatus(String licenseStatus) {
		this.licenseStatus = licenseStatus;
		savePreferences();
	}
	
	/**
	 * Replaces the checksum the next ack sends, without sending anything.
	 */
	public void ackLicenseFileChecksum(String checksum) {
		this.licenseFileChecksum = checksum;
	}
	
	/**
	 * Does nothing while either value is unknown or automation is suppressed; otherwise it
	 * requests at once or sets an alarm at expiration minus threshold.
	 */
	private void setAlarmForLicense() {
		if((licenseExpiration == Long.MIN_VALUE || licenseCheckThreshold == Long.MIN_VALUE) || client.isAutomationSuppressed()) return;

		if(isLicenseExpirationThresholdReached()) {
			requestLicense(false);
		} else {
			setAlarmAt((licenseExpiration - licenseCheckThreshold), 
					generateIntent(LicenseManager.class, REQUEST_LICENSE), true);
		}
	}
}
