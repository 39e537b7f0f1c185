/*
 * Activity with no layout that handles one request selected by intent extras, sets a result code
 * and finishes. An install request writes the supplied bytes into the native data directory. A
 * check request reports whether a named file exists there. A version request starts the core
 * briefly and returns the package version name and SwypeConnect availability. Only the version
 * request returns a result intent, and any request that does not succeed yields RESULT_CANCELED.
 */
package com.solnelio.android.inputmethod;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;

import com.solnelio.android.jni.SwypeCore;
import com.solnelio.android.service.SwypeConnect;

import java.io.File;
import java.io.IOException;

public class SwypeDataManagement extends Activity {
	
	/**
	 * The extras are tested in the order install, check, version, so only the first one present is
	 * handled.
	 */
	private static final String INTENT_PARAM_INSTALL_FILE_NAME = "INSTALL_FILE_NAME";
	private static final String INTENT_PARAM_INSTALL_FILE_CONTENT  = "INTENT_PARAM_INSTALL_FILE_CONTENT";
	private static final String INTENT_PARAM_CHECK_FILE_NAME = "CHECK_FILE_NAME";
	private static final String INTENT_PARAM_GET_VERSION = "GET_VERSION";
	
	private static final String INTENT_RESPONSE_VERSION = "INTENT_RESPONSE_VERSION";
	private static final String INTENT_RESPONSE_CONNECT = "INTENT_RESPONSE_CONNECT";
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		boolean isSuccess = false;
		Intent resultIntent = null;
		
		if (getIntent().hasExtra(INTENT_PARAM_INSTALL_FILE_NAME)) {
			String fileName = getIntent().getStringExtra(INTENT_PARAM_INSTALL_FILE_NAME);
			byte[] fileContent = getIntent().getByteArrayExtra(INTENT_PARAM_INSTALL_FILE_CONTENT);
			// A missing content array, or a name that resolves outside the directory (for example
			// "../x"), leaves isSuccess false.
			if (fileContent != null && isInsideDir(SwypeApplication.NATIVE_DATA_FILE_DIR, fileName)) {
				SwypeApplication application = (SwypeApplication)getApplication();
				File swypeDir = new File(SwypeApplication.NATIVE_DATA_FILE_DIR);
				if (!swypeDir.exists()) {
					// mkdir creates only the last directory level. The outcome depends solely on
					// writeDataToFile.
					swypeDir.mkdir();
				}				
				isSuccess = application.writeDataToFile(SwypeApplication.NATIVE_DATA_FILE_DIR,
						fileName, fileContent);
			}
		} else if (getIntent().hasExtra(INTENT_PARAM_CHECK_FILE_NAME)) {
			String fileName = getIntent().getStringExtra(INTENT_PARAM_CHECK_FILE_NAME);			
			if (isInsideDir(SwypeApplication.NATIVE_DATA_FILE_DIR, fileName)) {
				File datafile = new File(SwypeApplication.NATIVE_DATA_FILE_DIR, fileName);
				if (datafile.exists()) {
					isSuccess = true;
				}
			}
		} else if (getIntent().hasExtra(INTENT_PARAM_GET_VERSION)) {
			ScreenDefinition sd = ScreenDefinition.getCurrentScreenDefinition(this, 0);
			SwypeApplication application = (SwypeApplication)getApplication();
			SwypeCore swypeCore = application.getSwypeCore();
			// The core is created with the current orientation and screen type name and is
			// destroyed after the package lookup. The request reports success even when that
			// lookup fails, and in that case RESULT_OK is sent without extras.
			swypeCore.onCreate(sd.getOrientation(), sd.getType().getName());
			try {
				//Get the application's version
				PackageInfo packageInfo =
						getPackageManager().getPackageInfo(getPackageName(), 0);
		
				// Get the version and connect state.
				resultIntent = new Intent();
				resultIntent.putExtra(INTENT_RESPONSE_VERSION, packageInfo.versionName);
				resultIntent.putExtra(INTENT_RESPONSE_CONNECT, SwypeConnect.isAvailable(getApplicationContext()));
			} catch (Exception e) {
				Log.e("Swype", "Error loading package data: " + e.getMessage());
			}
			swypeCore.onDestroy();
			isSuccess = true;
		}
		
		if (isSuccess) {
			if (resultIntent != null) {
				setResult(RESULT_OK, resultIntent);
			} else {
				setResult(RESULT_OK);
			}
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}		
	
	/**
	 * Canonical paths resolve ".." and symbolic links before the comparison. The trailing
	 * separator stops a sibling such as "/d/s2" from passing for "/d/s". Example: dir "/d/s" with
	 * "../x" resolves to "/d/x", which lacks the prefix "/d/s/", so the result is false. A null
	 * name or an IOException also returns false.
	 */
	private static boolean isInsideDir(String dir, String fileName) {
		if (fileName == null) {
			return false;
		}
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(dir, fileName).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
}
