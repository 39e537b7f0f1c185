/*
 * Shows a preference screen of license and version details, and opens one of two dialogs when
 * particular entries are tapped. onCreate inflates the preference XML. Each onResume refreshes the
 * summaries of the status, type and id entries from the "ConnectPrefs" shared preferences,
 * LicenseManager and DeviceManager, so values changed elsewhere show when the screen returns. Taps
 * on "pref_terms_use" or "pref_connect_version" go through showDialog to onCreateDialog, which
 * builds either a terms dialog from a raw HTML resource or a version message box.
 */
package com.solnelio.android.connect.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.webkit.WebView;

import com.solnelio.android.connect.R;
import com.solnelio.android.connect.manager.DeviceManager;
import com.solnelio.android.connect.manager.LicenseManager;

import java.io.IOException;
import java.io.InputStream;

public class ConnectVersionActivity extends PreferenceActivity{
	private static final int VERSION_DIALOG = 1;
	private static final int TERMSOFUSE_DIALOG = 2;

	public ConnectVersionActivity()
	{
		super();
	}

	/** Called when the activity is first created. */

	@Override

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.connectlicensepreferences);
	}
	@Override
    public void onRestart()
    {
        super.onRestart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        updatePreferences();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

	private void updatePreferences()
	{
		// findPreference returns null for a key missing from connectlicensepreferences, so all
		// three keys used here must exist in that XML or setSummary throws a NullPointerException.
		Preference number = findPreference("pref_license_status");
		number.setSummary(getConnectStatus());

		Preference type = findPreference("pref_license_type");
		type.setSummary(getConnectLicenseType());

		Preference swyperid = findPreference("pref_swyper_id");

		swyperid.setSummary(getConnectSwyperId());

	}

	private void loadSettings()
	{
	}

	private void saveSettings()
	{
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		boolean result = false;
		// Every preference that can be clicked on this screen needs a non-null key, because the
		// key is compared with equals before anything else.
		String name = preference.getKey();
		if(name.equals("pref_terms_use"))
		{
			showDialog(TERMSOFUSE_DIALOG);
			result = true;
		}
		else if(name.equals("pref_connect_version"))
		{
			showDialog(VERSION_DIALOG);
			result = true;
		}
		else{
			// Any other key falls through to the default handling, and its return value is passed
			// on unchanged.
			result = super.onPreferenceTreeClick(preferenceScreen, preference);
		}
		return result;
	}

	/**
	 * The id picks the builder, and unknown ids give null. Dialogs opened with showDialog are
	 * cached per id by the activity, so each dialog's content is built once and then reused.
	 */
	protected Dialog onCreateDialog(int id, Bundle args) {
	    Dialog dialog;
	    switch(id) {
		    case VERSION_DIALOG: {
	            dialog = new AlertDialog.Builder(this)
			        .setTitle("Connect Version")
	               .setMessage(getConnectVersion())
	                .setPositiveButton(android.R.string.cancel,
	                        new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int whichButton) {
	                                dialog.cancel();
	                            }
	                        }).create();
	            break;
	        }
		    case TERMSOFUSE_DIALOG: {
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	WebView termsView = new WebView(this);
		    	try {
		    		// load the terms of use page from the raw resources
		    		InputStream stream = getResources().openRawResource(R.raw.terms_use);
		    		try {
		    		// The buffer is sized from available(). When that reports 0, no view is set,
		    		// and the dialog shows only its title and OK button.
		    		int available = stream.available();
		    		if (available > 0) {
		    			byte[] data = new byte[available];
		    			stream.read(data);
		    			// The bytes are decoded with the platform default charset before the
		    			// WebView is given them as UTF-8 HTML.
		    			termsView.loadData(new String(data), "text/html", "utf-8");
		    			builder.setView(termsView);
		    		}
		    		} finally {
		    			stream.close();
		    		}
		    	} catch (IOException e) {
		    	}
		    	// The dialog is built whether or not the terms view was attached. A failure while
		    	// reading or closing the stream is ignored above and still reaches this point.
		    	dialog = builder.setTitle(R.string.pref_connect_privacy)
		    		.setPositiveButton(android.R.string.ok,
		    				new DialogInterface.OnClickListener() {
		    					public void onClick(DialogInterface dialog, int whichButton) {
		    						dialog.cancel();
		    					}
		    				}).create();
		    	break;
		    }
		    default:
		    	dialog = null;
	    }

	    return dialog;
	}
	private String getConnectVersion()
	{
		// The version shown is a fixed literal; nothing here reads it from the package.
		String version = "3.0";

		return version;
	}

	private String getConnectStatus()
	{
		SharedPreferences prefs = getSharedPreferences("ConnectPrefs", MODE_PRIVATE);

        // The unlicensed text is the default. It stays when the status is not "LOCKED" and
        // isLicenseValid returns neither 1 nor 2.
        String connectstatus = getString(R.string.connect_licence_unlicensed); //assume this
        String status = prefs.getString("LICENSE_STATUS", "");

        int licenseAvailable = LicenseManager.isLicenseValid(prefs);

        // A "LOCKED" status wins over the validity check. For example, status "LOCKED" with
        // licenseAvailable 1 still shows the terminated text.
        if(status.equals("LOCKED"))
		{
			connectstatus = getString(R.string.connect_licence_terminated);
		}
		else if (licenseAvailable == 2)
        {
            // A result of 2 gives the same text as the default.
            connectstatus = getString(R.string.connect_licence_unlicensed);

		}
		else if(licenseAvailable == 1)
		{
			connectstatus = getString(R.string.connect_licence_licenced);
		}

		return connectstatus;
	}

	private String getConnectLicenseType()
	{
		String connectType = getString(R.string.connect_license_type_commercial);

		// Boolean.parseBoolean is true only for the text "true" in any case. A null, empty or
		// other saved value keeps the commercial type.
		if(Boolean.parseBoolean(DeviceManager.getSavedProperty(getApplicationContext(), "DEVICE_LENGTH")))
		{
			connectType = getString(R.string.connect_license_type_beta);
		}
		return connectType;
	}

	private String getConnectSwyperId()
	{
		return DeviceManager.getSavedSwyperId(getApplicationContext());
	}
}
