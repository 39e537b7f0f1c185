/*
 * Builds one list of app identifiers from a bundled string-array resource plus a comma-separated
 * setting read from SwypeCore, then answers per-app questions by exact lookup in that list. The
 * constructor does all the loading, so later changes to the setting are not seen by an existing
 * instance.
 */
package com.solnelio.android.inputmethod;

import android.content.Context;

import com.solnelio.android.jni.SwypeCore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BlackListManager
{
	private Context app;
	private List<String> blackListArray;
	private static final String[] EMPTY_BOB_BLACKLIST = new String[0];

	public BlackListManager(Context context)
	{
		app = context.getApplicationContext();
		blackListArray = new ArrayList<String>();

       	// Resource entries come first, then the core's entries; duplicates across both are kept.
       	blackListArray.addAll(Arrays.asList(app.getResources().getStringArray(R.array.TransparentWingsBlacklist)));
	    blackListArray.addAll(Arrays.asList(getBOBBlacklist(context)));
	}

	public String[] getBOBBlacklist(Context context)
	{
		String[] defaultBlacklist = EMPTY_BOB_BLACKLIST;
		SwypeCore swypeCore = ((SwypeApplication) context.getApplicationContext()).getSwypeCore();

		if (swypeCore != null)
		{
			// Splitting does not trim, so a setting "a, b" yields "a" and " b", and " b" will not
			// match "b".
			return swypeCore.getSetting(Config.TRANSPARENT_WING_BLACKLIST_CONFIG, "").split(",");
		}

		return defaultBlacklist;

	}

	public boolean allowTransparentWings(String whichApp)
	{
		boolean allow = true;

		if (blackListArray != null)
		{
			if (blackListArray.indexOf(whichApp) >= 0)
			{
				allow = false;
			}
		}

		return allow;
	}

	public boolean doUseInsets(String whichApp)
	{
		boolean doUse = true;

		if (blackListArray != null)
		{
			// Same list and test as allowTransparentWings, so both methods always give the same
			// answer for a given app.
			if (blackListArray.indexOf(whichApp) >= 0)
			{
				doUse = false;
			}
		}

		return doUse;
	}
}
