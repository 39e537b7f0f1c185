package com.solnelio.android.connect.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Gives access to the shared settings used by the Connect library.
 */
public class PreferencesManager {
	
    /**
     * Only the instance getters use this context; the static getters take their own.
     */
    private Context ctx;

    /**
     * Creates a new Preferences Manager and hold a context to use for retrieving the SharedPreferences
     * @param c		The context to use for retrieving the SharedPreferences
     */
    public PreferencesManager(Context c) {
        this.ctx = c;
    }
    
    /**
	 * 	Returns the public preferences for Connect.
     *
	 * @return	The shared preferences used by Connect
	 */
	public SharedPreferences getPublicSettings() {
		return getPublicSettings(ctx);
	}
	
	/**
	 * 	Returns the private preferences for Connect.
     *
	 * @return	The shared preferences used by Connect
	 */
	public SharedPreferences getPrivateSettings() {
		return getPrivateSettings(ctx);
	}

	/**
	 * 	Gets the public preferences for the Connect library
	 * @param c		The context to get them from
	 * @return		SharedPreferences used by the Connect library
	 */
	public static SharedPreferences getPublicSettings(Context c) {
        // MODE_MULTI_PROCESS makes a later call reload the file when another process has changed
        // it.
        return c.getSharedPreferences(SWYPE_PUBLIC_PREFERENCES, Context.MODE_MULTI_PROCESS);
    }

    /**
	 * 	Gets the private preferences for the Connect library
	 * @param c		The context to get them from
	 * @return		SharedPreferences used by the Connect library
	 */
    public static SharedPreferences getPrivateSettings(Context c) {
    	// Both getters can be called statically, without building a manager.
    	return c.getSharedPreferences(SWYPE_PRIVATE_PREFERENCES, Context.MODE_MULTI_PROCESS);
    }
    
    /**
     * File names passed to getSharedPreferences.
     */
    private static final String SWYPE_PUBLIC_PREFERENCES = "ConnectPrefs";
    private static final String SWYPE_PRIVATE_PREFERENCES = "ConnectPrefs";
    
}
