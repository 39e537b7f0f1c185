package com.solnelio.android.connect.security;

import com.solnelio.android.connect.ConfigSetting;

/**
 * The key that names this client to the Connect server; ConnectManager sends it as "key" in every
 * request.
 */
public class RequestKey {
	public static String getKey() {
		return "SolnelioConnect/" + ConfigSetting.CONNECT_VERSION;
	}
}
