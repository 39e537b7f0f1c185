/*
 * Wraps InputConnection.setSelection so an out-of-range selection is logged and reported as false
 * instead of throwing to the caller.
 */
package com.solnelio.android.inputmethod;

import android.util.Log;
import android.view.inputmethod.InputConnection;

public class InputConnectionAdaptor
{

	public static boolean setSelection(InputConnection iconn, int startIndex, int endIndex)
	{
		// Consume thrown IndexOutOfBoundsException 
		boolean retVal = false;
		try
		{
			retVal = iconn.setSelection(startIndex, endIndex);
		}
		catch (IndexOutOfBoundsException e)
		{
			Log.d(ConfigSetting.LOGTAG, "Swype set an invalid selection (" + startIndex + ","+ endIndex +")");
		}
		// False means either the connection refused or the range was invalid; callers cannot tell
		// which.
		return retVal;
	}
}
