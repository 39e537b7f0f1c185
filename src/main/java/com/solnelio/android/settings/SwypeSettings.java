/*
 * Hosts the keyboard's main settings list and keeps it in step with the native core and the
 * upgrade service. The core is started when the activity is created or restarted, and it is torn
 * down on stop. setupPreferences reads core settings to decide which entries stay, and it runs
 * again on every resume, on each progress broadcast, on each connectivity change and after an
 * upgrade action. Clicks on the picker, upgrade and install entries go through onPreferenceClick,
 * which may first show one of two alert dialogs. Pressing back asks the input method, through the
 * application handler, to show itself again when the keyboard opened this screen.
 */
package com.solnelio.android.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.solnelio.android.connect.R;
import com.solnelio.android.inputmethod.ScreenDefinition;
import com.solnelio.android.inputmethod.SwypeApplication;
import com.solnelio.android.inputmethod.SwypeInputMethod;
import com.solnelio.android.jni.SwypeCore;
import com.solnelio.android.service.SwypeConnect;
import com.solnelio.android.widget.Themes;

public class SwypeSettings extends PreferenceActivity implements
		Preference.OnPreferenceClickListener, SwypeConnect.ConnectionListener
{
    public static boolean DEBUG = false;
    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog, so the two values must
     * stay distinct.
     */
    final int THIRD_PARTY_DIALOG = 1;
    final int NEED_CELLULAR_DATA = 2;
    /**
     * The extra's presence, not its value, marks a launch from the keyboard, because
     * setupPreferences reads it with hasExtra.
     */
    public static final String INTENT_KEY_IS_LAUNCHED_BY_IME = "launched_by_ime";
    private boolean isLaunchedByIME;
    private boolean showSelectIMEPreference;
    private boolean showLangOptionsPreference;
    private boolean hideUDBManagerForIMELangs;
    private boolean connectRemoved;
    /**
     * Set from checkInternetStatus on resume and from onConnectionChanged. It decides whether the
     * no-data dialog is shown and whether a running download appears as a progress bar.
     */
    private boolean hasInternet = false;
    

    /**
     * Static, so the last download percentage outlives each activity instance. It is set from
     * broadcasts and reset to 0 once an install is ready.
     */
    private static int progress = 0;
	/**
	 * Guards startSwypeCore so core.onCreate runs once per start cycle; stopSwypeCore clears it.
	 */
	private boolean isCoreStarted = false;
	
	@Override
	public void startActivity(Intent intent)
	{
	    if (DEBUG)
	        Log.d("Swype", "SwypeSettings.startActivity()");
		super.startActivity(intent);
	}
	
	private SwypeApplication app;
	@Override
	protected void onCreate(Bundle bundle) 
	{
	    if (DEBUG)
	        Log.d("Swype", "SwypeSettings.onCreate(): bundle: " + bundle);
		app = (SwypeApplication)getApplication();
		// Built here because onResume registers mMessageReceiver with it.
		filter = new IntentFilter("com.solnelio.android.inputmethod.SwypeSettings");
        filter.addAction("com.solnelio.android.connect.Refresh");
		// The core is started before the theme is applied and before super.onCreate, because
		// Themes.setActivityTheme takes the core and setupPreferences reads its settings.
		startSwypeCore();
		Themes.setActivityTheme(this, core);

		super.onCreate(bundle);
		setupPreferences();
	}
	
	@Override
	public void onStart()
	{
	    if (DEBUG)
	        Log.d("Swype", "SwypeSettings.onStart()");
		super.onStart();
		app.checkLocaleChange();
	}
	
	@Override
	public void onResume()
	{
		if (DEBUG)
		    Log.d("Swype", "SwypeSettings.onResume()");
		super.onResume();
		// Receivers are registered here and unregistered in onPause, so broadcasts only rebuild
		// the list while the screen is in the foreground.
		registerReceiver(mMessageReceiver, filter);
		registerReceiver(mConnectivityReceiver, SwypeConnect.ConnectivityCheckReceiver.filter);
		// Read again on every resume, because connectivity changes are not received while paused.
		hasInternet = SwypeConnect.checkInternetStatus(this);
		setupPreferences();
		
		// When setting 78 is on, the user dictionary entry is disabled if the core's message
		// language contains "chinese" or "japanese", ignoring case. For example, "Japanese"
		// lowercases to "japanese", matches, and disables the entry. With no core or no language
		// the entry stays enabled.
		Preference userDBPref = findPreference("settings_dictionary");
		if (hideUDBManagerForIMELangs && (null != userDBPref))
		{
			String messageLanguage;
			boolean enabled = true;
			if (null != core && 
				null != (messageLanguage = core.getMessageLanguage()))
			{
				messageLanguage = messageLanguage.toLowerCase();
				final String[] csjLangs = {"chinese", "japanese" };
				for (String lang : csjLangs)
					if (-1 != messageLanguage.indexOf(lang))
					{
						enabled = false;
						break;
					}
			}

			userDBPref.setEnabled(enabled);
		}
	}
	
	@Override
	protected void onRestart()
	{
	    if (DEBUG)
	        Log.d("Swype", "SwypeSettings.onRestart()");
		super.onRestart();
		
		// Rebuilds the core that onStop destroyed. onStart and onResume follow, so the core is
		// ready again before setupPreferences reads it.
		startSwypeCore();
	}
	
	@Override
	protected void onStop()
	{
	    if (DEBUG)
	        Log.d("Swype", "SwypeSettings.onStop()");
		super.onStop();
		
		// Pairs with onRestart: the core is destroyed and dropped each time the activity stops
		// being visible.
		stopSwypeCore();
	}
	
	@Override
	protected void onPause()
	{
		if (DEBUG)
		    Log.d("Swype", "SwypeSettings.onPause()");
		unregisterReceiver(mMessageReceiver);
		unregisterReceiver(mConnectivityReceiver);
		super.onPause();
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Keys come from R.xml.settings, except connectInstall, which configureConnectPreference
		// gives the upgrade entry once an install is ready.
		String key = preference.getKey();
		if ("inputmethod".equals(key)) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
			if (imm != null) {
				imm.showInputMethodPicker();
			}
		} else {
			// Checked in order. If unknown sources is off, THIRD_PARTY_DIALOG is shown. Otherwise,
			// with no internet and mobile data not permitted, NEED_CELLULAR_DATA is shown.
			// Otherwise the download starts.
			if ("connectUpgrade".equals(key)) {
				//check unknown sources setting
				if (Settings.Secure.getInt(getContentResolver(),
						Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 0) {
		            showDialog(THIRD_PARTY_DIALOG);
				}
			
				else if(!hasInternet && !SwypeConnect.isDataConnectionPermitted(getApplicationContext())) {
					showDialog(NEED_CELLULAR_DATA);
				}
				else {
					handleConnectUpgradeNotification(preference, true);
				}
			} else if("connectInstall".equals(key)) {
				// The install goes ahead only when SwypeConnect says it can install; otherwise the
				// click is consumed and nothing happens.
				if (SwypeConnect.canInstallUpgrade(getApplicationContext()) == true) {
					handleConnectUpgradeNotification(preference, false);
				}
			}
			
		}
		// Every click is reported as handled.
		return true;
	}
    
	@Override
	public void onBackPressed() {
	    sendImeShow();
	    super.onBackPressed();
	}
	
	/**
	 * Sends only when the keyboard launched this screen. If the application's handler is null,
	 * nothing is sent.
	 */
	private void sendImeShow() {
	    if (isLaunchedByIME) {
	        Handler handler = ((SwypeApplication)getApplication()).getHandler();
	        if (handler != null)
	            handler.sendEmptyMessage(SwypeInputMethod.MESSAGE_REQUEST_SHOW_SELF);
	    }
	}
    
	/**
	 * Fetches the core from the application if it was dropped, then starts it with the current
	 * screen's orientation and type name, once per start cycle.
	 */
	private void startSwypeCore() {
		if (core == null) 
		{
			core = ((SwypeApplication)getApplication()).getSwypeCore();
		}
		if (!isCoreStarted)
		{
			ScreenDefinition curDef = ScreenDefinition.getCurrentScreenDefinition(this, 0);
			core.onCreate(curDef.getOrientation(), curDef.getType().getName());
			isCoreStarted = true;
		}
	}
	
	private void stopSwypeCore() {
		if (core != null )
		{
			core.onDestroy();
			core = null;
		}
		isCoreStarted = false;
	}
	
	@Override
	public void onNewIntent(Intent intent) {
	    if (DEBUG)
	        Log.d("Swype", "SwypeSettings.onNewIntent()");
		// Only stores the intent. setupPreferences reads the launched_by_ime flag from it again on
		// the next resume.
		setIntent(intent);
	}
	/**
	 * Rebuilds the whole list from R.xml.settings on each call, so repeated calls don't pile up
	 * entries; core must be non-null. Entries are then removed: the picker when setting 82 is off,
	 * language_select when language options are hidden, and the upgrade entry unless Connect is
	 * present and started.
	 */
	private void setupPreferences() {
		isLaunchedByIME = getIntent().hasExtra(INTENT_KEY_IS_LAUNCHED_BY_IME);
		if (DEBUG)
		    Log.d("Swype", "SwypeSettings.setupPreferences(): launched from ime: " + isLaunchedByIME );
		showSelectIMEPreference = core.getSettingBool(82);
		hideUDBManagerForIMELangs = core.getSettingBool(78);
		// Language options always show when this screen is opened outside the keyboard; from the
		// keyboard they follow setting 83.
		showLangOptionsPreference = !isLaunchedByIME || core.getSettingBool(83);
		// Reset before the rebuild, because the freshly inflated list holds the upgrade entry
		// again.
		connectRemoved = false;
		PreferenceScreen oldPreferenceScreen = getPreferenceScreen();
		if (oldPreferenceScreen != null && oldPreferenceScreen.getPreferenceCount() > 0) {
	        oldPreferenceScreen.removeAll();
	    }
		addPreferencesFromResource(R.xml.settings);
		// The listener is attached before the removal checks below, so the inputmethod entry must
		// exist in the resource.
		findPreference("inputmethod").setOnPreferenceClickListener(this);
		Preference connectPreference = findPreference("connectUpgrade");
		Preference delete = findPreference("inputmethod");
		if (!showSelectIMEPreference && delete != null)
		    getPreferenceScreen().removePreference(delete);
		delete = findPreference("language_select");
		if (!showLangOptionsPreference && delete != null)
		    getPreferenceScreen().removePreference(delete);
		if ( connectPreference != null )
		{
			connectPreference.setOnPreferenceClickListener(this);
			if (app.isConnect() && app.getConnect().isConnectStarted()) 
			{
				configureConnectPreference(connectPreference);				
			}
			else {
				getPreferenceScreen().removePreference(connectPreference);
				connectRemoved = true;
			}
		}		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog alert = null;
		switch(id) 
		{
			case THIRD_PARTY_DIALOG:
				alert = new AlertDialog.Builder(this).create();
				alert.setTitle(R.string.settings_connect_third_party_message_title);
				String textToSet = getResources().getString(R.string.settings_connect_third_party_message_content);
				alert.setMessage(textToSet);
				
				textToSet = getResources().getString(android.R.string.ok);
				alert.setButton(AlertDialog.BUTTON_POSITIVE, textToSet, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// OK opens the system application settings screen; cancel only closes the
						// dialog.
						Intent settingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_SETTINGS);
						startActivity(settingsIntent);
					}
				});
				
				textToSet = getResources().getString(android.R.string.cancel);
				alert.setButton(AlertDialog.BUTTON_NEGATIVE, textToSet, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}); 					
				break;

			case NEED_CELLULAR_DATA:
				alert = new AlertDialog.Builder(this).create();
				alert.setTitle(R.string.settings_connect_nowifi_message_title);
				textToSet = getResources().getString(R.string.settings_connect_nowifi_message_content);
				alert.setMessage(textToSet);
				
				textToSet = getResources().getString(android.R.string.ok);
				alert.setButton(AlertDialog.BUTTON_POSITIVE, textToSet, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// OK opens the Connect preference activity by its action string; cancel
						// only closes the dialog.
						Intent settingsIntent = new Intent("com.solnelio.android.connect.settings.ConnectPreferenceActivity");
						startActivity(settingsIntent);
					}
				});
				
				textToSet = getResources().getString(android.R.string.cancel);
				alert.setButton(AlertDialog.BUTTON_NEGATIVE, textToSet, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});		
				break;

			default:
				break;
		}
		return alert;
	}
	
	/**
	 * Checks unknown sources again, because the install path reaches here without the click-time
	 * check; when it is off, only the settings screen opens. Otherwise download true starts a
	 * download and false starts an install, and the list is rebuilt to show the new state.
	 */
	private void handleConnectUpgradeNotification(Preference preference, boolean download) {
		if (Settings.Secure.getInt(getContentResolver(),
				Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 0) {
			Intent intent = new Intent();
			intent.setAction(android.provider.Settings.ACTION_APPLICATION_SETTINGS);
			startActivity(intent);
		} else {					
			SwypeConnect connect =  ((SwypeApplication)getApplication()).getConnect();
			if (download && connect != null) {
				connect.downloadUpgrade();
			} else if(connect != null ){
				connect.installUpgrade();
			}
			setupPreferences();
		}
	}
	@Override
	public void onConnectionChanged(boolean connected) {
		// The stored status changes how a running download is shown, so the list is rebuilt.
		hasInternet = connected;
		setupPreferences();
	}
	/**
	 * Shapes the upgrade entry from the Connect state, checked in this order: downloading,
	 * installing, install ready, download ready, otherwise removed. While downloading with
	 * internet, a disabled ProgressBarPreference showing progress out of 100 replaces the entry.
	 * Without internet, the entry gets a summary saying internet is required.
	 */
	private void configureConnectPreference(Preference preference) {
		Preference newPref = preference;
		boolean add = false;
		SwypeConnect connect= ((SwypeApplication)getApplication()).getConnect();

		if (connect.isUpgradeDownloading()) {			
			if (hasInternet)
			{
				getPreferenceScreen().removePreference(preference);
				ProgressBarPreference progressPref = new ProgressBarPreference(this);
				progressPref.setProgress(progress);
				progressPref.setMax(100);
				newPref = progressPref;
			}
			else
			{
				preference.setSummary(R.string.settings_connect_internet_required_install);
			}
			// Key, title and disabled state apply to whichever entry was chosen above before it is
			// added to the screen.
			newPref.setKey("connectUpgrade");
			newPref.setTitle(R.string.settings_connect_upgrade_started);
			newPref.setEnabled(false);
			getPreferenceScreen().addPreference(newPref);
		} else if (connect.isUpgradeInstalling()) {
			preference.setEnabled(false);
			preference.setTitle(R.string.settings_connect_install_started);
			preference.setSummary(null);
			add = true;
		} else if (connect.isUpgradeInstallReady()) {
			// The download is finished, so the stored percentage restarts at 0. The new key sends
			// later clicks down the install branch of onPreferenceClick.
			progress = 0;
			preference.setKey("connectInstall");
			preference.setTitle(R.string.settings_connect_install);
			// The summary depends on whether canInstallUpgrade allows the install yet.
			if (!SwypeConnect.canInstallUpgrade(getApplicationContext()))
				preference.setSummary(R.string.settings_connect_install_insertsd_desc);
			else 
				preference.setSummary(R.string.settings_connect_install_desc);
			preference.setEnabled(true);
			add = true;
		}
		else if (connect.isUpgradeDownloadReady()) {
			preference.setEnabled(true);
		} else {
			if (!connectRemoved && preference != null) {
				getPreferenceScreen().removePreference(preference);
				connectRemoved = true;
			}
		}

		if (add && connectRemoved) 
			getPreferenceScreen().addPreference(newPref);
	}

	/**
	 * Receives the progress and refresh broadcasts matched by filter, only while resumed.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	      @Override
	      public void onReceive(Context context, Intent intent) {
	          // Extract data included in the Intent
	    	  progress  = intent.getIntExtra("Progress", progress);  
	    	  // A missing extra keeps the last value; the list is rebuilt to show the new value.
	    	  setupPreferences();
	    	  
	      }
	  };  

	private IntentFilter filter;
	private SwypeCore core;
    /**
     * Given this activity for both arguments, and registered in onResume with the receiver's own
     * filter.
     */
    private final SwypeConnect.ConnectivityCheckReceiver mConnectivityReceiver = new SwypeConnect.ConnectivityCheckReceiver(this, this);
}
