/*
 * Receives a broadcast and only writes a debug log line tagged "Swype". It reads neither the
 * context nor the intent.
 */
package com.solnelio.android.inputmethod;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SwypeDataInitializer extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.d("Swype", "SwypeDataInitializer.onReceive");
		
	}
}
