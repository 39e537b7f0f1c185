/*
 * Holds the custom permission name string as a constant.
 */
package com.solnelio.android.inputmethod;

public final class Manifest
{
	public static final class permission
	{
		public static final String PRIVATE_COMMANDS = "com.solnelio.android.inputmethod.PRIVATE_COMMANDS";
	}
}
