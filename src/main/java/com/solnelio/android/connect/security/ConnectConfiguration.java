package com.solnelio.android.connect.security;

import android.util.Log;

import com.solnelio.android.connect.ConnectClient;
import com.solnelio.android.connect.R;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The Connect client's settings: the server address (URL, ending in "/"; from the string resource
 * defaultConnectServerUrl), the resend delay after errors (DEFAULT_DELAY), the log level (LOGGING),
 * the wait before the first start on a device (INITIAL_LOADTIME) and how often reports are sent and
 * the server is polled (REPORTING_FREQUENCY, POLLING_FREQUENCY); times in seconds.
 */
public class ConnectConfiguration {
	private final HashMap<String, String> values = new HashMap<String, String>();

	public ConnectConfiguration(ConnectClient client) {
		values.put("URL", client.getString(R.string.defaultConnectServerUrl));
		values.put("DEFAULT_DELAY", "300");
		values.put("LOGGING", Integer.toString(Log.ERROR));
		values.put("INITIAL_LOADTIME", "60");
		values.put("REPORTING_FREQUENCY", "345600");
		values.put("POLLING_FREQUENCY", "86400");
	}

	/**
	 * The defaults, with the "NAME=value" lines of settingsOverride in their place.
	 */
	public ConnectConfiguration(ConnectClient client, String settingsOverride) {
		this(client);
		if (settingsOverride != null) {
			Properties override = new Properties();
			try {
				override.load(new StringReader(settingsOverride));
			} catch (IOException e) {
			}
			for (String name : override.stringPropertyNames()) {
				values.put(name, override.getProperty(name).trim());
			}
		}
	}

	public String getProperty(String name) {
		return values.get(name);
	}

	public int getIntProperty(String name) {
		try {
			return Integer.parseInt(values.get(name));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Replaces the values that are given; null and "0" mean unset and keep the current value.
	 */
	public void overrideValues(HashMap<String, String> overrides) {
		for (Map.Entry<String, String> entry : overrides.entrySet()) {
			if (entry.getValue() != null && !"0".equals(entry.getValue())) {
				values.put(entry.getKey(), entry.getValue());
			}
		}
	}

	public void destroy() {
		values.clear();
	}
}
