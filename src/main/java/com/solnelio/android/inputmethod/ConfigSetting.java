package com.solnelio.android.inputmethod;

import android.os.Build;

public class ConfigSetting
{
	// Set this to true to put the user phonebook into the UserDB
	public final static boolean ADD_PHONEBOOK_TO_USER_DB = true;
	public final static boolean DEBUG_MOUSE_DATA_STAT = false;
	public static boolean DEBUG_DRAW_BOUNDING_RECT = false;
	public static boolean MULTI_TOUCH_SUPPORT = true;

	public static final String LOGTAG = "Swype";
	/**
	 * Mutable, and it starts with no voice provider until something assigns it.
	 */
	public static int VOICE_DICTATION_PROVIDER = Data.VOICE_PROVIDER_NONE;

	public static final boolean HAS_NAVIGATION_BAR_DEFAULT = false;

	public final static boolean PLAY_KEYTAP_SOUND = true;

	public final static boolean USE_BITMAP_FOR_CHOICE_WINDOW = true;

	// Running Android version. See getAndroidVersion() below.
	private static int g_android_version = -1;

	// Get android version integer value, read once and cached.
	public static final int getAndroidVersion()
	{
		if (g_android_version == -1)
		{
			// Not synchronized. Two threads may both parse, but both store the same value.
			// parseInt throws NumberFormatException on a non-numeric string.
			g_android_version = Integer.parseInt(Build.VERSION.SDK);
		}

		return g_android_version;
	}
}
