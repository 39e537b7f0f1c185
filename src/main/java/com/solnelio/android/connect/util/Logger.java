/*
 * Static logging facade over android.util.Log that filters entries by one shared minimum level and
 * fills in a default tag. configure stores the level and tag in static fields, and every
 * d/v/w/i/e/a overload funnels into log, which checks the level before printing. The Throwable
 * overloads pass null onward, so only their message is logged.
 */
package com.solnelio.android.connect.util;

import android.util.Log;

public class Logger {
	/**
	 * This is below Log.VERBOSE (2), so passing it to configure lets every level through.
	 */
	public static final int ALL = 1;

	/**
	 * Until configure changes it, only ERROR and ASSERT entries print.
	 */
	private static int loggerAllowedLevel = Log.ERROR;
	private static String loggerDefaultTag;

	public static void configure(String defaultTag, int loggerAllowedLevel){
		Logger.loggerDefaultTag = defaultTag;
		Logger.loggerAllowedLevel = loggerAllowedLevel;
		// Logged at INFO under the new settings, so with configure("App", Log.WARN) this
		// confirmation is filtered out because INFO 4 is below WARN 5.
		i("updating logging to level: " + Logger.loggerAllowedLevel + " with default tag: " + Logger.loggerDefaultTag);
	}

	/**
	 * Changes only the tag and leaves the level threshold as it was.
	 */
	public static void configure(String defaultTag){
		Logger.loggerDefaultTag = defaultTag;
		i("setting default tag: " + Logger.loggerDefaultTag);
	}

	// Entries that carry a throwable are not printed.
	protected static void log(int level, String tag, String message, Throwable tr){
		// Android levels rise from VERBOSE 2 to ASSERT 7, so with the threshold at WARN (5), e (6)
		// prints and d (3) does not.
		if(level >= loggerAllowedLevel && tr == null){
			android.util.Log.println(level, tag, message);
		}
	}

	public static void d(String message){
		log(Log.DEBUG, Logger.loggerDefaultTag, message, null);
	}

	public static void d(String tag, String message){
		log(Log.DEBUG, tag, message, null);
	}

	/**
	 * tr is not forwarded, so the message prints as a plain DEBUG entry with no stack trace; the
	 * other Throwable overloads behave the same way.
	 */
	public static void d(String message, Throwable tr){
		log(Log.DEBUG, Logger.loggerDefaultTag, message, null);
	}

	public static void v(String message){
		log(Log.VERBOSE, Logger.loggerDefaultTag, message, null);
	}

	public static void v(String tag, String message){
		log(Log.VERBOSE, tag, message, null);
	}

	public static void v(String message, Throwable tr){
		log(Log.VERBOSE, Logger.loggerDefaultTag, message, null);
	}

	public static void w(String message){
		log(Log.WARN, Logger.loggerDefaultTag, message, null);
	}

	public static void w(String tag, String message){
		log(Log.WARN, tag, message, null);
	}

	public static void w(String message, Throwable tr){
		log(Log.WARN, Logger.loggerDefaultTag, message, null);
	}

	public static void i(String message){
		log(Log.INFO, Logger.loggerDefaultTag, message, null);
	}

	public static void i(String tag, String message){
		log(Log.INFO, tag, message, null);
	}

	public static void i(String message, Throwable tr){
		log(Log.INFO, Logger.loggerDefaultTag, message, null);
	}

	public static void e(String message){
		log(Log.ERROR, Logger.loggerDefaultTag, message, null);
	}

	public static void e(String tag, String message){
		log(Log.ERROR, tag, message, null);
	}

	public static void e(String message, Throwable tr){
		log(Log.ERROR, Logger.loggerDefaultTag, message, null);
	}

	public static void a(String message){
		log(Log.ASSERT, Logger.loggerDefaultTag, message, null);
	}

	public static void a(String tag, String message){
		log(Log.ASSERT, tag, message, null);
	}

	public static void a(String message, Throwable tr){
		log(Log.ASSERT, Logger.loggerDefaultTag, message, null);
	}
}
