/*
 * Holds shared string constants for logging and preferences, plus a lazily cached Android SDK
 * level.
 */
package com.solnelio.android.connect;

import android.os.Build;

public class ConfigSetting {
	
	public static final String LOGTAG = "SwypeConnect";
	public static final String LOGTAG_COMMUNICATION = "SwypeConnect";
	public static final String LOGTAG_REPORTING = "SwypeConnect";
	public static final String CONNECT_VERSION = "3.0";

	public static final String CONNECT_BACKUP_NAMESPACE = "SwypeConnect";
	public static final String CONNECT_PREFERENCES = "ConnectPrefs";
	
	public static final int getAndroidVersion() {
		// -1 marks "not yet read"; the first call parses Build.VERSION.SDK and later calls reuse
		// the cached value.
		if (g_android_version == -1) {
			g_android_version = Integer.parseInt(Build.VERSION.SDK);
		}
		
		return g_android_version; 
	}
	
	static private int g_android_version = -1; 
}
