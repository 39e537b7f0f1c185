/*
 * Declares a contract for collecting device properties as a string map and comparing them.
 */
package com.solnelio.android.connect;

import java.util.HashMap;

public interface BuildProps {
	public HashMap<String, String>  getDeviceProperties();
	public String[]       compareDeviceProperties(HashMap<String, String> propsToCompare, String[] propsToCompareTo, boolean defaultsAllowed);
}
