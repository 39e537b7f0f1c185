/*
 * Gathers a fixed set of device and client properties into a map and reports which of them differ
 * from a map stored earlier. Most values are static fields of android.os.Build read by reflection.
 * The rest come from system services, the OS release, the default time zone, or the ConnectClient
 * held through a weak reference. getDeviceProperties calls getDeviceProperty once per name in
 * DEVICE_PROPERTIES, and compareDeviceProperties builds that map fresh and checks it key by key
 * against the caller's map.
 */
package com.solnelio.android.connect.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.solnelio.android.connect.ConnectClient;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Build info
 */
public class BuildProperties {

	public static final String SWYPE_VERSION = "SWYPE_VERSION";
	public static final String SWIB = "SWIB";
	/**
	 * This array decides which keys getDeviceProperties fills and which keys
	 * compareDeviceProperties checks by default. A name added here that getDeviceProperty does not
	 * match maps to null.
	 */
	public static final String[] DEVICE_PROPERTIES = { 
		"ID", "PRODUCT", "DEVICE", "BOARD", "MANUFACTURER", "BRAND", "MODEL", "SWYPE_OEM_NAME", "SWYPE_PROJECT_NAME", "IMEI", 
		"SERIAL", "ANDROID_ID", "OS_VERSION", SWYPE_VERSION, "SCREENTYPE", "LANGUAGES", "DEVICE_ID", "BOOTLOADER", "CPU_ABI", 
		"CPU_ABI2", "DISPLAY", "FINGERPRINT", "HARDWARE", "RADIO", "TAGS", "TYPE", "TIMEZONE", SWIB, "SWYPER_ID", "LANGUAGES_DL", 
		"SWYPE_PRIVACY_ENABLED", "SWYPE_BUILD_TYPE", "TRIAL"};


	/**
	 * Looks up the Build field by name at run time, so a field missing on the running platform
	 * gives null rather than a link error. Any exception is swallowed and also gives null,
	 * including the one thrown when toString is called on a null field value.
	 */
	protected static String getCompatibilityDeviceProperty(String propertyName) {
		String retVal = null;
		try {
			Field f = Build.class.getDeclaredField(propertyName);
			f.setAccessible(true);
			retVal = f.get(Build.class).toString();
		} catch (Exception ignore) {
		}
		return retVal;
	}
	
	/**
	 * The client is held weakly, so this helper does not keep it alive. Most client-backed
	 * properties check get() and yield null once it is gone.
	 */
	private WeakReference<ConnectClient> context;

	
	public BuildProperties(ConnectClient connectClient) {
		this.context = new WeakReference<ConnectClient>(connectClient);
	}

	/**
	 * Maps one property name to its current value through a chain of exact string matches. Names
	 * that match no branch return null.
	 */
	protected String getDeviceProperty(String propertyName) {
		String value = null;
		if (propertyName.equals("ID")) {
			value = getCompatibilityDeviceProperty(propertyName);
		} else if (propertyName.equals("PRODUCT")) {
			value = getCompatibilityDeviceProperty(propertyName);
		} else if (propertyName.equals("DEVICE")) {
			value = getCompatibilityDeviceProperty(propertyName);
		} else if (propertyName.equals("BOARD")) {
			value = getCompatibilityDeviceProperty(propertyName);
		} else if (propertyName.equals("MANUFACTURER")) {
			value = getCompatibilityDeviceProperty(propertyName);
		} else if (propertyName.equals("BRAND")) {
			value = getCompatibilityDeviceProperty(propertyName);
		} else if (propertyName.equals("MODEL")) {
			value = getCompatibilityDeviceProperty(propertyName);
		} else if (propertyName.equals("BOOTLOADER")) {
			value = getCompatibilityDeviceProperty(propertyName);
		} else if (propertyName.equals("CPU_ABI")) {
			value = getCompatibilityDeviceProperty(propertyName);
		} else if (propertyName.equals("CPU_ABI2")) {
			value = getCompatibilityDeviceProperty(propertyName);
		} else if (propertyName.equals("DISPLAY")) {
			value = getCompatibilityDeviceProperty(propertyName);
		} else if (propertyName.equals("FINGERPRINT")) {
			value = getCompatibilityDeviceProperty(propertyName);
		} else if (propertyName.equals("HARDWARE")) {
			value = getCompatibilityDeviceProperty(propertyName);
		} else if (propertyName.equals("RADIO")) {
			value = getCompatibilityDeviceProperty(propertyName);
		} else if (propertyName.equals("TAGS")) {
			value = getCompatibilityDeviceProperty(propertyName);
		} else if (propertyName.equals("TYPE")) {
			value = getCompatibilityDeviceProperty(propertyName);
		} else if (propertyName.equals("IMEI")) {
			if (context.get() != null) {
				// "phone" is the service name for TelephonyManager.
				value = ((TelephonyManager)context.get().getApplicationContext().getSystemService("phone")).getDeviceId();
			}
		} else if (propertyName.equals("SERIAL")) {
			value = getCompatibilityDeviceProperty(propertyName);
		} else if (propertyName.equals("ANDROID_ID")) {
			value = "android_id";
		} else if (propertyName.equals(SWYPE_VERSION)) {
			if (context.get() != null) {
				value = context.get().getSwypeVersion();
			}
		} else if (propertyName.equals("OS_VERSION")) {
			value = Build.VERSION.RELEASE;
		} else if (propertyName.equals("SCREENTYPE")) {
			if (context.get() != null) {
				Display display = ((WindowManager)context.get().getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				// These are the default display's current pixel dimensions.
				// ScreenType.fromDimension turns them into a type whose name becomes the value.
				int w = display.getWidth();
				int h = display.getHeight();
				ScreenType type = ScreenType.fromDimension(w, h);
				value = type.getName();
			}
		} else if (propertyName.equals("LANGUAGES")) {
			if (context.get() != null) {
				value = context.get().getLanguagesAvailable();
			}
		} else if (propertyName.equals(SWIB)) {
			if (context.get() != null) {
				value = context.get().getSwib();
			}
		} else if (propertyName.equals("DEVICE_ID")) {
			// Values stored in encrypted preferences are read with null as the default. They also
			// come back null when the client has been collected.
			value = getEncryptedPreference("DEVICE_ID", null);
		} else if (propertyName.equals("TRIAL")) {
			value = context.get().getTrialStatus()?"True":"False";
		} else if (propertyName.equals("TIMEZONE")) {
			// This gives the default time zone's ID string, for example "America/New_York".
			value = Calendar.getInstance().getTimeZone().getID();
		} else if (propertyName.equals("SWYPER_ID")) {
			value = getEncryptedPreference("SWYPER_ID",  null);
		} else if (propertyName.equals("LANGUAGES_DL")) {
			value = getEncryptedPreference("LANGUAGES_DL",  null);
		} else if (propertyName.equals("SWYPE_PRIVACY_ENABLED")) {
			value = null;
		} else if (propertyName.equals("SWYPE_BUILD_TYPE")) {
			value = null;
		}
		return value;
	}

	/**
	 * Delegates to the client while it is still reachable, otherwise returns defaultValue
	 * unchanged.
	 */
	private String getEncryptedPreference(String key, String defaultValue) {
		ConnectClient client = context.get();
		String value = null;
		if (client != null) {
			value = client.getEncryptedPreference(key, defaultValue);
		} else {
			value = defaultValue;
		}
		return value;
	}

	/**
	 * Builds a new map on each call. Every name in DEVICE_PROPERTIES appears as a key, and its
	 * value may be null.
	 */
	public HashMap<String, String> getDeviceProperties() {
		HashMap<String, String> propertiesMap = new HashMap<String, String>();
		for (String propName : DEVICE_PROPERTIES) {
			propertiesMap.put(propName, getDeviceProperty(propName));
		}
		return propertiesMap;
	}
	
	/**
	 * 
	 * @param currentProperties comparison properties 
	 * @param propertyList if null or empty compare all the properties against key
	 * @return return the list of properties that differ.
	 */
	public String[] compareDeviceProperties(HashMap<String, String> currentProperties, String[] propertyList, boolean forceImeiChange) {
		ArrayList<String> propertiesDiff = new ArrayList<String>();
		// A null or empty list falls back to comparing every property in DEVICE_PROPERTIES.
		if(propertyList == null || propertyList.length == 0) {
			propertyList = DEVICE_PROPERTIES;
		}
		// All properties are read from the device, even when only a few keys are compared.
		HashMap<String, String> deviceProperties = getDeviceProperties();
		// A null stored map yields an empty result.
		if (currentProperties != null) {
			int propertyListSize = propertyList.length;
			for(int index = 0; index < propertyListSize; ++index) {
				String key = propertyList[index];
				// When the device has no value, the key counts as changed only if the stored map
				// holds a non-null value. For IMEI with forceImeiChange true, this case is
				// skipped. Example: with stored IMEI "123" and a device IMEI of null, false
				// reports IMEI and true does not.
				if(deviceProperties.get(key) == null) {
					if((!key.equals("IMEI")) || (key.equals("IMEI") && !forceImeiChange)) {
						if(currentProperties.get(key) != null) {
							propertiesDiff.add(key);
						}
					}
				} else if (!currentProperties.containsKey(key) || !deviceProperties.get(key).equals(currentProperties.get(key))) {
					// When the device has a value, the key counts as changed if the stored map
					// lacks it or holds a different string. For example, a device MODEL of "X2"
					// against a stored "X1" adds MODEL.
					propertiesDiff.add(key);
				}
			}
		}
		// Keys come out in the order of propertyList.
		return propertiesDiff.toArray(new String[propertiesDiff.size()]);
	}
}
