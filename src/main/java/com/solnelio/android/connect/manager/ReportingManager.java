package com.solnelio.android.connect.manager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;

import com.solnelio.android.connect.ConnectClient;
import com.solnelio.android.connect.util.Command;
import com.solnelio.android.connect.util.EncryptUtils;
import com.solnelio.android.connect.util.Logger;
import com.solnelio.android.connect.util.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ReportingManager is responsible for scheduling times for sending reports and handling received responses from reporting commands.
 *
 */
public class ReportingManager extends AbstractCommandManager {
		
	/**
	 * Indicates if the metrics being sent get validated against acceptable values 
	 */
	protected boolean validateMetricsSent = false;
	
	/**
	 * The valid commands this Manager can send and receive
	 */
	public enum ValidCommands{ usage("usage"), tracking("tracking");
		private String name;
		private ValidCommands(String cText){
			name = cText;
		}
		/**
		 * Returns the String representation for this enum
		 */
		public final String toString(){
            return name;
        }
	}
	
	/**
	 * The time interval to determine how often to run the reports (every 4 days in seconds)
	 */
	protected static int REPORTING_USAGE_INTERVAL = 345600;
		
	public static final String COMMAND_FAMILY = "report";

	public ReportingManager(ConnectClient ctx){
		super(ctx);
		version = 2;
		commandFamily = COMMAND_FAMILY;
		alarmUniqueId = 55123233;
	}
	
	@Override
	public void start(){
		// Report keys are the getCurrentTime() value at which each report was stored. This drops
		// reports stored before now minus REPORTING_DATA_EXPIRATION, and any key that is not a
		// number.
		cleanStoredReports(getCurrentTime() - convertSecondsToMillis(REPORTING_DATA_EXPIRATION));
		managerStartState = managerState.STARTING;
		// This replaces the static default, so every instance shares it. It must be set before
		// determineUsageNextRun reads it.
		REPORTING_USAGE_INTERVAL = client.getConfigurationIntValue("REPORTING_FREQUENCY");
		determineUsageNextRun();
		managerStartState = managerState.STARTED;
		client.managerStartComplete(ReportingManager.class.toString());
	}
	
	@Override
	public void destroy(){
		
	}

	@Override
	public void onResponse(Response r) {
		// The cycle runs tracking, then usage. The tracking response refreshes the allowed metrics
		// and calls sendReports. The usage response cleans the store and reschedules.
		if (ValidCommands.tracking.toString().equals(r.command)) processTrackingResponse(r);
		else if (ValidCommands.usage.toString().equals(r.command)) processUsageResponse(r);
		else Logger.d("Unknown Command");
	}
	
	@Override
	public void alarmNotification(String alarm, Bundle extras) {
		if (alarm != null) {
			if (alarm.equals(REPORTING_GENERIC)) {
				sendReportTracking();
			}
			
		}
	}
	
	/**
	 * Retrieve the SharedPreferences that holds reports
	 * @return SharedPreferences that store reports
	 */
	private SharedPreferences getReportingStorage(){
		return client.getApplicationContext().getSharedPreferences("Reports", Context.MODE_MULTI_PROCESS);
	}
	
	/**
	 * Determine what to do with reporting, either schedule sending or schedule retrieval of reporting preferences
	 */
	protected void determineUsageNextRun(){
		// With no stored last run, now is used, so the first send falls one interval later. A
		// stored 0 makes the send due at once.
		lastRun = client.getPrivatePreferences().getLong(REPORTING_LAST_RUN, getCurrentTime());
		nextRun = convertSecondsToTimeStamp(REPORTING_USAGE_INTERVAL, lastRun);
		if(nextRun <= getCurrentTime()){
			//Run checkin for usage
			sendReportTracking();
		}else{
			PendingIntent pi = generateIntent(ReportingManager.class, REPORTING_GENERIC);
			setAlarmAt(nextRun, pi, false);
		}
	}
	
	/**
	 * Schedule to send reports right now
	 */
	public void sendReportingNow(){
		Editor editor = client.getPrivatePreferences().edit();
		// Zeroing the last run makes determineUsageNextRun send immediately. The pending alarm is
		// cancelled first so it does not also fire.
		editor.putLong(REPORTING_LAST_RUN, 0);
		editor.commit();
		
		PendingIntent pi = generateIntent(ReportingManager.class, REPORTING_GENERIC);
		removeLongTermTimer(pi);
		determineUsageNextRun();
	}
	
	/**
	 * Send a tracking command
	 */
	protected void sendReportTracking() {
		Command c = createCommand(ValidCommands.tracking.toString());
		sendCommand(c);
	}
	
	/**
	 * Return all stored reports in the correct format to be sent to the server
	 * @return All stored reports and ready for sending to the server
	 */
	private String getStoredReports(){
		SharedPreferences stats = getReportingStorage();
		StringBuilder bldr = new StringBuilder();
		Map.Entry<String, ?> entry;
		// StringTokenizer skips empty tokens, so a trailing separator left after an entry that
		// fails to decrypt adds no empty batch.
		for(Iterator<?> it = stats.getAll().entrySet().iterator();it.hasNext();){
			entry = (Map.Entry<String, ?>) it.next();
			String p = EncryptUtils.decryptString((String) entry.getValue());
			if(p != null){
				bldr.append(p);				
				if(it.hasNext()){
					bldr.append(STAT_BATCH_SEPARATOR);
				}
			}
			
		}
		return bldr.toString();
	}
	
	/**
	 * Clean the reports store and remove reports older than the timestamp passed in
	 * @param oldTime The timestamp to remove old entries by
	 */
	private void cleanStoredReports(long oldTime){
		SharedPreferences stats = getReportingStorage();
		Editor editor = stats.edit();
		Map<String, ?> map = stats.getAll();
		for(Iterator<?> it = map.entrySet().iterator();it.hasNext();){
			Map.Entry<String, ?> entry = (Map.Entry<String, ?>) it.next();
			String key = entry.getKey();
			try{
				long time = Long.parseLong(key);
				// Equal times are kept; only strictly older keys go. Unparsable keys are always
				// removed.
				if(oldTime > time){
					editor.remove(key);
				}
			}catch(NumberFormatException e){
				editor.remove(key);
			}
		}
		editor.commit();
	}
	
	/**
	 * Create usage report with stored reports
	 */
	protected void sendReports(){
		String data = getStoredReports();
		// This is the cut for the cleanup after a successful upload. Reports keyed at or after it
		// survive.
		lastReport = this.getCurrentTime();
		// When collection is not permitted, every stored report is dropped unsent and the run
		// counts as done.
		if(!client.isDataCollectionPermitted()){
			cleanStoredReports(lastReport);
			Editor editor = client.getPrivatePreferences().edit();
			editor.putLong(REPORTING_LAST_RUN, getCurrentTime());
			editor.commit();
		}else{
			JSONArray jsonData = null;
			if(data != null && data.length() != 0){
				jsonData = processStatsBatch(data);
			}else{
				Editor editor = client.getPrivatePreferences().edit();
				editor.putLong(REPORTING_LAST_RUN, getCurrentTime());
				editor.commit();
			}
			// After a send, rescheduling waits for processUsageResponse.
			if(jsonData != null){
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("data", jsonData);
				sendCommand(createCommand(ValidCommands.usage.toString(), params));
				return;
			}
		}
		determineUsageNextRun();
	}
	
	/**
	 * Process the stored reports into a JSONArray
	 * @param data The stored reports
	 * @return A JSONArray containing all reports from the passed in data string
	 */
	protected JSONArray processStatsBatch(String data) {
		// StringTokenizer treats its delimiter string as a set of characters. A '#' or '$'
		// anywhere in stored text therefore also splits batches.
		StringTokenizer batchTokenizer = new StringTokenizer(data, STAT_BATCH_SEPARATOR);
		String batch, metric, pointName, pointPair, pointValue, individualPoint;
		JSONArray array = new JSONArray();
		try{
			while(batchTokenizer.hasMoreTokens()) {
				batch = batchTokenizer.nextToken();
				StringTokenizer tokenizer = new StringTokenizer(batch, STAT_INIV_POINT_SEPARATOR);
				while (tokenizer.hasMoreTokens()) {
					individualPoint = tokenizer.nextToken();
					if (individualPoint.contains(STAT_POINT_SEPARATOR) ) {
						JSONObject report = new JSONObject();
						
						// For "a%Time:5*x:abc" this yields {metric:"a", timestamp:5.0, x:"abc"}.
						// Points without '%' are skipped.
						metric = individualPoint.substring(0, individualPoint.indexOf(STAT_POINT_SEPARATOR));
						report.put(REPORT_KEY_NAME, metric);
					
						String iPoint = individualPoint.substring(metric.length() + 1, individualPoint.length());
						StringTokenizer sT = new StringTokenizer(iPoint, STAT_INDIV_SEPARATOR);
						while(sT.hasMoreTokens()){
							pointPair = sT.nextToken();
							if(pointPair.indexOf(STAT_LABEL_SEPARATOR) < 0){
								continue;
							}
							pointName = pointPair.substring(0, pointPair.indexOf(STAT_LABEL_SEPARATOR));
							pointValue = pointPair.substring( pointPair.indexOf(STAT_LABEL_SEPARATOR) + 1, pointPair.length());
							Object formatted = pointValue;
							if (pointName.equals(REPORT_TIME_TO_REPLACE)) {
								pointName = REPORT_TIME_NAME;//Timestamp
							}
							
							// Any value that Float.valueOf accepts is sent as a Float; other
							// values stay strings.
							try{
								Float temp = Float.valueOf(pointValue);
								if(!pointValue.equals(pointValue.length())){
									formatted = temp;
								}
							}catch(NumberFormatException e){}
							
							// With validation on, only names from the last tracking response are
							// kept. "metric" and the filled-in timestamp are always kept.
							if(validateMetricsSent){
								if(metricsAllowed != null && metricsAllowed.contains(pointName)){
									report.put(pointName, formatted);
								}
							}else{
								report.put(pointName, formatted);
							}
						}
						
						if (!report.has(REPORT_TIME_NAME) || report.get(REPORT_TIME_NAME)==null){
							Logger.d("Metric " + metric + " is missing a timestamp, adding one (invalid) so that we can store the metric");
							// This is System.currentTimeMillis(), not getCurrentTime().
							report.put(REPORT_TIME_NAME, System.currentTimeMillis());
						}
						array.put(report);
					}
				}
			}
		}catch(JSONException e){
			// A JSONException stops parsing, but objects already added are still returned.
			Logger.e("Error processing string to JSON: "+e.getMessage());
		}
		
		return array;
	}
	
	/**
	 * Handle the incoming response from tracking command
	 * @param r The response received
	 */
	protected void processTrackingResponse(Response r) {
		// Without a metrics array, the previous list and flag are kept. Once set, validation stays
		// on for this instance.
		if(r.parameters.containsKey("metrics") && r.parameters.get("metrics") instanceof JSONArray){
			JSONArray metrics = (JSONArray) r.parameters.get("metrics");
			metricsAllowed = new ArrayList<String>();
			for(int i=0;i<metrics.length();i++){
				try{
					metricsAllowed.add(metrics.getString(i));
				}catch(JSONException e){
					// An element that cannot be read as a string is skipped; the rest are kept.
					Logger.e("Error found while parsing tracking responses for reporting: "+e.getMessage());
				}
			}
			if(metricsAllowed != null){
				validateMetricsSent = true;
			}
		}
		sendReports();		
	}

	/**
	 * Handle the incoming response from usage command
	 * @param r The response received
	 */
	protected void processUsageResponse(Response r) {
		Editor editor = client.getPrivatePreferences().edit();
		// Reports are removed only on SUCCESS. The last run is updated either way, so a failed
		// upload waits a full interval before retrying.
		if(r.status.equals("SUCCESS")){
			cleanStoredReports(lastReport);
		}
		editor.putLong(REPORTING_LAST_RUN, getCurrentTime());
		editor.commit();
		determineUsageNextRun();
	}
	
	/**
	 * Add a raw metric report to be sent
	 * @param report The raw metric string sent from payload
	 */
	public void addStatsFromString(String report){
		assert(report != null);
		// Two reports stored at the same time value share a key, so the later one replaces the
		// earlier.
		String key = Long.toString(getCurrentTime());
		report = EncryptUtils.encryptString(report);
		getReportingStorage().edit().putString(key, report).commit();
	}
	
	protected long nextRun;
	protected long lastRun;
	private long lastReport = 0;
	protected List<String> metricsAllowed;
	
	protected final String REPORTING_LAST_RUN = "REPORTING_LAST_RUN";
	protected final static String REPORT_KEY_NAME = "metric";
	protected final static String REPORT_TIME_NAME = "timestamp";
	protected final static String REPORT_TIME_TO_REPLACE = "Time";
	protected final static String STAT_POINT_SEPARATOR = "%";
	protected final static String STAT_INIV_POINT_SEPARATOR = "|";
	protected final static String STAT_INDIV_SEPARATOR = "*";
	protected final static String STAT_LABEL_SEPARATOR = ":";
	protected final static String STAT_BATCH_SEPARATOR = "#$#";
	protected static final int REPORTING_DATA_EXPIRATION = 7776000;//Age after which stored reports are removed
	public static final String REPORTING_GENERIC = "REPORTING_GENERIC";
}
